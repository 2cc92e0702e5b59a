/*
 * JSON body for sql-explain requests, with one schema statement per dependent table.
 */
package ai.garmevik.api.services.ask

case class SqlExplainInput(
  user_model_name: String,
  api_key: String,
  sql_query: String,
  create_table_statements: List[String],
  options: Option[Map[String, String]]
)
