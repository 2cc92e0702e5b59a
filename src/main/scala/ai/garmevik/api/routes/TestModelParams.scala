/*
 * Same shape as ListModelsParams, but adds a model name and requires the API key.
 */
package ai.garmevik.api.routes

case class TestModelParams(
  provider: String,
  model: String,
  apiKey: String,
  connectionOptions: Map[String, String]
)
