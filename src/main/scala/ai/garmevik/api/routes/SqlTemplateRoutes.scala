/*
 * Exposes three secured HTTP endpoints for SQL templates under the shared "sql-template" path:
 * fetch one by engine and id, list by engine with an optional limit, and execute a batch of
 * requests. Each handler passes its decoded inputs to one shared service and converts the result
 * with toFutureEither.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.model.{QueryExecutionRequest, QueryExecutionResponse, SlkSqlTemplate}
import ai.garmevik.api.services.SqlTemplateService

class SqlTemplateRoutes extends SlkRoute {
  val service = new SqlTemplateService
  import sttp.tapir._
  import sttp.tapir.generic.auto._
  import sttp.tapir.json.jackson._

  /**
   * Base for every endpoint below, so all share its security, path prefix and tag.
   */
  val endpoint = secureEndpoint
    .in("sql-template")
    .description(
      "SQL template operations. Create, update, get, list, execute"
    )
    .withTag("SQL Templates")

  val get = endpoint.get
    .description("Get a Sql Template by id")
    .in(path[String]("engine"))
    .in(path[Long]("templateId"))
    .out(jsonBody[SlkSqlTemplate])
    .serverLogic { session => { case (engine, id) =>
      service.get(engine, id).toFutureEither
    }
    }

  val list = endpoint.get
    .description("List all Sql Templates with optional limit")
    .in(path[String]("engine"))
    .in(query[Option[Int]]("limit"))
    .out(jsonBody[Seq[SlkSqlTemplate]])
    .serverLogic { session => { case (engine, limit) =>
      service.list(engine, limit).toFutureEither
    }
    }

  /**
   * Implicit so the JSON body of the response sequence can find a schema for its elements.
   */
  implicit val queryExecutionResponseSchema = Schema.derived[QueryExecutionResponse]
  val execute = endpoint.post
    .description("Execute a Sql Template with params")
    .in(jsonBody[Seq[QueryExecutionRequest]])
    .out(jsonBody[Seq[QueryExecutionResponse]])
    .serverLogic { session => requests =>
      // Only this handler reads the session; its settings go to the service in a second parameter
      // list.
      val settings = session.settings()
      service.execute(requests)(settings).toFutureEither
    }

  val routes = Seq(
    get,
    list,
    execute
  )

}
