/*
 * JSON request body for the SQL execution and validation endpoints.
 */
package ai.garmevik.api.routes

case class QueryParams(
  connection: Option[String],
  domain: Option[String],
  table: Option[String],
  jobid: Option[String],
  pageSize: Option[Int],
  pageNumber: Option[Int],
  query: String
)
