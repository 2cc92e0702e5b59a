// Stand-in for the core library (ai.garmevik.job.metrics): the outcome of one expectation run
// against a table (the expectation's name and parameters, the SQL run, the count it returned,
// success, and the error if it failed).
package ai.garmevik.job.metrics

case class ExpectationReport(
  name: String,
  params: String,
  sql: Option[String],
  count: Option[Long],
  exception: Option[String],
  success: Boolean
)
