/*
 * Exposes SQL transpiler operations as Tapir HTTP POST endpoints. Four unauthenticated routes
 * under "transpiler" take the same inputs: a dialect name and a format flag as path segments, and
 * the SQL as a plain-text body. Each builds a TranspilerRequest and passes it to one method of a
 * shared service, then turns the result into a Future of Either. A fifth, authenticated route
 * formats SQL directly through SQLUtils. The routes list gathers all five for the server.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model.{SessionData, TranspilerRequest}
import ai.garmevik.api.services.SqlTranspilerService
import ai.garmevik.sql.SQLUtils
import ai.garmevik.transpiler.JSQLTranspiler
import com.manticore.jsqlformatter.JSQLFormatter.OutputFormat
import sttp.tapir.*
import sttp.tapir.server.ServerEndpoint

import scala.concurrent.Future
import scala.util.Try

class SqlTranspilerRoutes extends SlkRoute {

  /**
   * One service instance is created per routes object and used by all four unauthenticated routes.
   */
  val service = new SqlTranspilerService

  /**
   * Shared base for the four unauthenticated routes. Each one extends it, so transpile is reached
   * at transpiler/transpile/{dialect}/{format}, below any prefix unsecureEndpoint adds.
   */
  val endpoint: Endpoint[Unit, Unit, ErrorInfo, Unit, Any] =
    unsecureEndpoint
      .in("transpiler")
      .description("Transpiler query operations to duckdb dialect")
      .withTag("SQL Transpiler")
  val transpile: ServerEndpoint.Full[Unit, Unit, (String, Boolean, String), ErrorInfo, Out, Any, Future] =
    endpoint.post
      .in("transpile")
      .in(
        path[String]("dialect")
          .description(JSQLTranspiler.Dialect.values().map(_.name()).mkString(", "))
      )
      .in(
        path[Boolean]("format")
          .description("Should the output be formatted or not. Default is true.")
      )
      .description("Transpile")
      .in(plainBody[String])
      .out(plainBody[String])
      .serverLogic { case (dialectName, format, query) =>
        // valueOf accepts only an exact enum constant name and throws IllegalArgumentException for
        // any other string. This happens before the service is called.
        val dialect = JSQLTranspiler.Dialect.valueOf(dialectName)
        val request = TranspilerRequest(dialect, query, format)
        service.transpile(request).toFutureEither
      }

  /**
   * Takes the same inputs as transpile but calls resolveStar on the built request.
   */
  val resolve: ServerEndpoint.Full[Unit, Unit, (String, Boolean, String), ErrorInfo, Out, Any, Future] =
    endpoint.post
      .in("resolve")
      .in(
        path[String]("dialect")
          .description(JSQLTranspiler.Dialect.values().map(_.name()).mkString(", "))
      )
      .in(
        path[Boolean]("format")
          .description("Should the output be formatted or not. Default is true.")
      )
      .description("Transpile")
      .in(plainBody[String])
      .out(plainBody[String])
      .serverLogic { case (dialectName, format, query) =>
        val dialect = JSQLTranspiler.Dialect.valueOf(dialectName)
        val request = TranspilerRequest(dialect, query, format)
        service.resolveStar(request).toFutureEither
      }

  /**
   * Takes the same inputs as transpile but calls pipedSQL on the built request.
   */
  val pipedSql: ServerEndpoint.Full[Unit, Unit, (String, Boolean, String), ErrorInfo, Out, Any, Future] =
    endpoint.post
      .in("pipedsql")
      .in(
        path[String]("dialect")
          .description(JSQLTranspiler.Dialect.values().map(_.name()).mkString(", "))
      )
      .in(
        path[Boolean]("format")
          .description("Should the output be formatted or not. Default is true.")
      )
      .description("Transpile")
      .in(plainBody[String])
      .out(plainBody[String])
      .serverLogic { case (dialectName, format, query) =>
        val dialect = JSQLTranspiler.Dialect.valueOf(dialectName)
        val request = TranspilerRequest(dialect, query, format)
        service.pipedSQL(request).toFutureEither
      }

  /**
   * Takes the same inputs as transpile but calls lineage on the built request.
   */
  val lineage: ServerEndpoint.Full[Unit, Unit, (String, Boolean, String), ErrorInfo, Out, Any, Future] =
    endpoint.post
      .in("lineage")
      .in(
        path[String]("dialect")
          .description(JSQLTranspiler.Dialect.values().map(_.name()).mkString(", "))
      )
      .in(
        path[Boolean]("format")
          .description("Should the output be formatted or not. Default is true.")
      )
      .description("Lineage")
      .in(plainBody[String])
      .out(plainBody[String])
      .serverLogic { case (dialectName, format, query) =>
        val dialect = JSQLTranspiler.Dialect.valueOf(dialectName)
        val request = TranspilerRequest(dialect, query, format)
        service.lineage(request).toFutureEither
      }

  /**
   * Its security input is a String that resolves to SessionData. The logic ignores the session
   * (the underscore) and uses only the body.
   */
  val format: ServerEndpoint.Full[String, SessionData, String, ErrorInfo, Out, Any, Future] =
    secureEndpoint
      .in("transpiler")
      .in("format")
      .post
      .description("Format SQL")
      .in(plainBody[String])
      .out(plainBody[String])
      .serverLogic(_ =>
        rawSql => {
          // Wrapping the call in Try lets a formatting exception become the failure case of
          // toFutureEither instead of being thrown out of the logic.
          Try(SQLUtils.format(rawSql, OutputFormat.PLAIN)).toFutureEither
        }
      )

  val routes: Seq[ServerEndpoint[Any, Future]] = List(transpile, format, resolve, pipedSql, lineage)
}
