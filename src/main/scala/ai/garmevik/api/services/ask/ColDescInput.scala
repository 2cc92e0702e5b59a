/*
 * JSON body for column-description requests: a single CREATE TABLE statement plus the sample data.
 */
package ai.garmevik.api.services.ask

case class ColDescInput(
  user_model_name: String,
  api_key: String,
  create_table_statements: String,
  sample_data: String,
  options: Option[Map[String, String]]
)
