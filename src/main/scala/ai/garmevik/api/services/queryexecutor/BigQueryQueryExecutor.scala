/*
 * Runs an SQL template against BigQuery and returns each result row as a JSON object. prepareQuery
 * wraps the template in a CTE over the request's table and splices the interval into the SQL. It
 * then turns text parameters into positional ? marks bound as strings and inlines the other
 * parameters. executeAndGetResult builds a client from the audit connection's options, runs the
 * job and parses the single JSON column of each row; execute in QueryExecutor calls the two in
 * that order.
 */
package ai.garmevik.api.services.queryexecutor

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{QueryExecutionRequest, SlkSqlTemplate}
import ai.garmevik.config.Settings
import ai.garmevik.utils.GcpCredentials
import com.fasterxml.jackson.databind.JsonNode
import com.google.cloud.bigquery.{BigQuery, BigQueryOptions, QueryJobConfiguration, QueryParameterValue}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object BigQueryQueryExecutor extends QueryExecutor[QueryJobConfiguration] {

  override def prepareQuery(template: SlkSqlTemplate, request: QueryExecutionRequest)(implicit
    settings: Settings
  ): QueryJobConfiguration = {
    // The part matched by mandatoryFromRegex becomes FROM over the request's table in backquotes,
    // and TO_JSON_STRING(t) folds each row into one string column, which executeAndGetResult reads
    // as column 0.
    val query =
      s"""
         |WITH data AS (
         |  ${template.sql.replaceAll(SlkSqlTemplate.mandatoryFromRegex.regex, s"FROM `${request.table}`")}
         |)
         |SELECT TO_JSON_STRING(t) FROM data t
         |""".stripMargin
    val interval = request.params.get("interval")
    // The interval is written into the SQL as is (INTERVAL 7 DAY), so it must be a count and a date part.
    require(interval == null || interval.asText().matches("\\d+ [A-Za-z]+"), s"Invalid interval $interval")
    // This runs before the text pass so the interval is spliced in as SQL rather than bound: with
    // interval "7 DAY", every @interval becomes 7 DAY.
    val queryWithDynamicInterval =
      if (interval != null) query.replaceAll("@interval", interval.asText())
      else query
    // Removes interval from the caller's own params so that textParameters and substituteVars do
    // not also turn it into ? or quoted text; the cast throws if params is not a JSON object.
    request.params.asInstanceOf[com.fasterxml.jackson.databind.node.ObjectNode].remove("interval")
    val (queryWithPlaceholders, texts) = textParameters(request.params, queryWithDynamicInterval)
    val queryToExecute = substituteVars(request.params, queryWithPlaceholders)
    println(s"Prepared Query:\n$queryToExecute")
    println(s"With params:\n${request.params}")
    // Positional parameters are added in the order of the texts list, which matches the order of
    // the ? marks in the query.
    texts
      .foldLeft(QueryJobConfiguration.newBuilder(queryToExecute))((builder, text) => builder.addPositionalParameter(QueryParameterValue.string(text)))
      .build()
  }

  override def executeAndGetResult(query: QueryJobConfiguration)(implicit
    settings: Settings
  ): Seq[JsonNode] = {
    // projectId and location must both be present in the audit connection options; if either is
    // missing, an exception is thrown before any client is built.
    val projectId = settings.appConfig.audit
      .getConnection()
      .options
      .getOrElse("projectId", throw new Exception("projectId is required for BigQuery"))
    val location = settings.appConfig.audit
      .getConnection()
      .options
      .getOrElse("location", throw new Exception("location is required for BigQuery"))
    val credentials = GcpCredentials.credentials(
      settings.appConfig.audit.getConnection().options
    )
    lazy val bigqueryWithoutCredentials =
      BigQueryOptions.newBuilder().setProjectId(projectId).setLocation(location)
    // Without explicit credentials, the client uses the library's default credentials.
    val bigquery = credentials match {
      case Some(credentials) =>
        bigqueryWithoutCredentials.setCredentials(credentials).build()
      case None =>
        bigqueryWithoutCredentials.build()
    }
    val service: BigQuery = bigquery.getService
    val rows =
      // iterateAll pages through the whole result. A failure to start the query has its stack
      // trace printed and is rethrown unchanged.
      Try(service.query(query).iterateAll().iterator().asScala) match {
        case Success(results) => results
        case Failure(exception) =>
          exception.printStackTrace()
          throw exception
      }
    // Each first-column string is parsed as JSON, and lowercaseKeys then lowercases the top-level
    // names.
    val res = rows.map { row =>
      val firstColumnValue = row.get(0).getStringValue
      SlkApiSettings.jsonMapper.readTree(firstColumnValue)
    }.toSeq
    lowercaseKeys(res)
  }
}
