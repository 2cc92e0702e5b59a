/*
 * JSON body for sql-fix requests; sql_query already starts with the engine comment line.
 */
package ai.garmevik.api.services.ask

case class SqlFixInput(
  user_model_name: String,
  api_key: String,
  sql_query: String,
  error_message: String,
  create_table_statements: List[String],
  options: Option[Map[String, String]]
)
