/*
 * Parsed sql-fix reply; sqlFix reformats corrected_query before returning it.
 */
package ai.garmevik.api.services.ask

case class SqlFixOutput(
  corrected_query: String,
  modifications: List[String]
)
