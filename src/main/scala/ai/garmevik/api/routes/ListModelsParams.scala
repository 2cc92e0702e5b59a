/*
 * Pairs a provider name with an optional API key and string-to-string connection options.
 */
package ai.garmevik.api.routes

case class ListModelsParams(
  provider: String,
  apiKey: Option[String],
  connectionOptions: Map[String, String]
)
