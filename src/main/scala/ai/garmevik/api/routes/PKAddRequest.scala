/*
 * Immutable request payload naming a domain table's primary-key columns; the list allows keys
 * spanning several columns.
 */
package ai.garmevik.api.routes

case class PKAddRequest(domain: String, table: String, columns: List[String])
