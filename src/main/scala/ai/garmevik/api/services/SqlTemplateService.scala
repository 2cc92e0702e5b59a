/*
 * Reads stored SQL templates by engine and id and runs batches of template execution requests. For
 * each request, execute picks the engine from the audit connection: under BigQuery, templates are
 * read under "bigquery" and run by the BigQuery executor. Otherwise they are read under "jdbc" and
 * run by the JDBC executor.
 */
package ai.garmevik.api.services

import ai.garmevik.api.model.{QueryExecutionRequest, QueryExecutionResponse, SlkSqlTemplate}
import ai.garmevik.api.services.queryexecutor.{BigQueryQueryExecutor, JdbcQueryExecutor}
import ai.garmevik.config.Settings
import com.typesafe.scalalogging.StrictLogging

import scala.util.Try

class SqlTemplateService extends StrictLogging {

  def get(engine: String, id: Long): Try[SlkSqlTemplate] = Try {
    SlkSqlTemplate.byId(engine, id)
  }

  def list(engine: String, limit: Option[Int]): Try[Seq[SlkSqlTemplate]] = Try {
    SlkSqlTemplate.getAll(engine, limit)
  }

  def execute(
    requests: Seq[QueryExecutionRequest]
  )(implicit settings: Settings): Try[Seq[QueryExecutionResponse]] = Try {
    // Requests run in order, and the first exception fails the whole batch, so earlier results are
    // lost.
    requests.map { request =>
      val result =
        if (settings.appConfig.audit.getConnection().isBigQuery()) {
          val template = SlkSqlTemplate.byId("bigquery", request.id)
          BigQueryQueryExecutor.execute(template, request)
        } else {
          val template = SlkSqlTemplate.byId("jdbc", request.id)
          JdbcQueryExecutor.execute(template, request)
        }
      request.toResponse(result)
    }
  }

}
