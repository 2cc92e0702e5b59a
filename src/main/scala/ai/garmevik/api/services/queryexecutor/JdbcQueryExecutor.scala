/*
 * Runs an SQL template through JDBC with doobie against the audit connection and returns each row
 * as a JSON object. prepareQuery picks a row-to-JSON expression for the engine, wraps the template
 * in a CTE over the request's table and binds text parameters as string arguments.
 * executeAndGetResult runs the query on the audit transactor, parses each string row and
 * lowercases its keys.
 */
package ai.garmevik.api.services.queryexecutor

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{QueryExecutionRequest, SlkSqlTemplate}
import ai.garmevik.config.Settings
import cats.effect.unsafe.implicits.global
import com.fasterxml.jackson.databind.JsonNode
import doobie.implicits._
import doobie.util.fragment.{Elem, Fragment}
import doobie.util.Put

import scala.util.{Failure, Success, Try}

object JdbcQueryExecutor extends QueryExecutor[doobie.Query0[String]] {

  override def prepareQuery(template: SlkSqlTemplate, request: QueryExecutionRequest)(implicit
    settings: Settings
  ): doobie.Query0[String] = {
    val connection = settings.appConfig.audit.getConnection()
    settings.appConfig.audit.getDatabase()
    // Snowflake builds the row with object_construct(*). BigQuery is refused on this path with
    // UnsupportedOperationException, and any other engine uses TO_JSON over the row alias t.
    val jsonSyntax = connection.getJdbcEngineName().toString.toLowerCase() match {
      case "snowflake" => "object_construct(*)"
      case "bigquery" =>
        throw new UnsupportedOperationException(
          s"Unsupported JDBC engine: ${connection.getJdbcEngineName()}"
        )
      case _ => " TO_JSON(t)"
    }
    // Unlike the BigQuery executor, this writes the table name without quotes.
    val query =
      s"""
                       |with data as (
                       | ${template.sql.replaceAll(SlkSqlTemplate.mandatoryFromRegex.regex, s"FROM ${request.table}")}
                       |)
                       |SELECT $jsonSyntax FROM data t
                       |""".stripMargin
    val (queryWithPlaceholders, texts) = textParameters(request.params, query)
    val queryPrepared = substituteVars(request.params, queryWithPlaceholders)
    // Each text becomes a string argument in placeholder order, and query[String] reads the single
    // JSON column of each row.
    Fragment(queryPrepared, texts.map(Elem.Arg(_, Put[String])), None).query[String]
  }

  override def executeAndGetResult(
    query: doobie.Query0[String]
  )(implicit settings: Settings): Seq[JsonNode] = {
    println(s"Executing query: $query")
    // unsafeRunSync blocks the calling thread until the transaction ends. Any error has its stack
    // trace printed and is rethrown.
    def exec(): Seq[JsonNode] = {
      Try {
        val res = query
          .to[List]
          .transact(
            SlkApiSettings
              .apiConfig
              .auditTransactor(settings.appConfig.audit)(settings)
          )
          .unsafeRunSync()
          .map { x =>
            SlkApiSettings.jsonMapper.readTree(x)
          }
        lowercaseKeys(res)
      } match {
        case Failure(e) =>
          e.printStackTrace()
          throw e
        case Success(value) => value
      }
    }
    // For DuckDB, every query takes this object's lock, so only one runs at a time; other engines
    // run concurrently.
    if (settings.appConfig.audit.getConnection().isDuckDb()) {
      // Serialize query execution against DuckDB
      this.synchronized {
        exec()
      }
    } else {
      exec()
    }
  }
}
