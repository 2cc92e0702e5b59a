/*
 * Holds a domain name together with a list of table names.
 */
package ai.garmevik.api.services

case class SchemaInput(domain: String, tables: List[String])
