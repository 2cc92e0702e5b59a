/*
 * JSON body for table-desc requests, carrying the raw sample text.
 */
package ai.garmevik.api.services.ask

case class TableDescInput(
  user_model_name: String,
  api_key: String,
  sample: String,
  options: Option[Map[String, String]]
)
