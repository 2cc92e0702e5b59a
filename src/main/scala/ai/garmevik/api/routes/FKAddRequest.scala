/*
 * Immutable request payload linking one column of a domain's table to a column in another table.
 */
package ai.garmevik.api.routes

case class FKAddRequest(
  domain: String,
  table: String,
  column: String,
  foreignDomain: String,
  foreignTable: String,
  foreignColumn: String
)
