package ai.garmevik.api.services

/**
 * Runs, on the table domain.table of the project's connection, each expectation named in
 * expectations with the column it maps to as its first argument.
 */
case class RunExpectationsRequest(domain: String, table: String, expectations: Map[String, String])
