/*
 * Parsed table-desc reply holding the table's name and description.
 */
package ai.garmevik.api.services.ask

case class TableDescOutput(
  table_name: String,
  table_description: String
)
