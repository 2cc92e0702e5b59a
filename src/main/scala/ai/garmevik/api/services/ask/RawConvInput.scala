/*
 * JSON body for chat streaming and connection tests. Schema, project and session fields are
 * optional, and options default to None.
 */
package ai.garmevik.api.services.ask

case class RawConvInput(
  section: Option[String],
  domain: Option[String],
  table: Option[String],
  history: List[RawConvHistoryItem],
  prompt: String,
  content: Option[String],
  user_model_name: String,
  api_key: String,
  schema_string: Option[String],
  session_id: String,
  project_id: Option[String],
  session_data: Option[String], // serialized session data
  prompt_type: Option[String],
  options: Option[Map[String, String]] = None
)
