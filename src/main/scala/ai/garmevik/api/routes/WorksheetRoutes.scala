/*
 * Exposes worksheet storage and execution as tapir HTTP endpoints under the "worksheets" path.
 * Each endpoint is built on secureEndpoint, so its server logic first receives a session. Each
 * handler forwards the request data and the session's settings to a WorksheetService, then adapts
 * the result with toFutureEither. The routes field gathers all five endpoints in one place.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.WorksheetService
import com.fasterxml.jackson.databind.JsonNode
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._
import sttp.tapir.{query, stringBody, stringToPath}

/**
 * Request body shared by upsert and execute; only execute reads pageSize and pageNumber, and
 * upsert ignores them.
 */
case class WorksheetContent(
  name: String,
  content: String,
  pageSize: Option[Int] = None,
  pageNumber: Option[Int] = None
)

class WorksheetRoutes extends SlkRoute {
  val service = new WorksheetService

  val worksheetEndpoint =
    secureEndpoint
      .in("worksheets")
      .tags(List("worksheets"))

  /**
   * Declares no output, so a successful upsert returns an empty body.
   */
  val upsertEndpoint =
    worksheetEndpoint.post
      .in(jsonBody[WorksheetContent])
      .description("Create or update a worksheet with the given name and content")
      .serverLogic { session => worksheetContent =>
        service
          .upsert(
            worksheetContent.name,
            worksheetContent.content
          )(session.settings())
          .toFutureEither()
      }

  val listEndpoint =
    worksheetEndpoint.get
      .in(s"list")
      .description("List all worksheets")
      .out(jsonBody[List[String]])
      .serverLogic { session => _ =>
        service.list()(session.settings()).toFutureEither()
      }

  /**
   * The worksheet name comes from the worksheetName query parameter, not from the path.
   */
  val getEndpoint =
    worksheetEndpoint.get
      .in(query[String]("worksheetName"))
      .description("Get the content of a worksheet with the given name")
      .out(stringBody)
      .serverLogic { session => name =>
        // The content is sent back as plain text, not wrapped in JSON.
        service.get(name)(session.settings()).toFutureEither()
      }

  val deleteEndpoint =
    worksheetEndpoint.delete
      .in(query[String]("worksheetName"))
      .description("Delete the worksheet with the given name")
      .serverLogic { session => name =>
        service
          .delete(name)(session.settings())
          .toFutureEither()
      }

  val executeEndpoint =
    worksheetEndpoint.post
      .in(s"execute")
      .in(jsonBody[WorksheetContent])
      .description("Execute the content of a worksheet with the given name")
      .out(jsonBody[JsonNode])
      .serverLogic { session => worksheetContent =>
        // Without paging fields, pageSize defaults to 1000 and pageNumber to 1. The result becomes
        // a Jackson tree through the shared mapper, whatever type the service returns.
        service
          .execute(
            worksheetContent.name,
            worksheetContent.content,
            session.accountUserAndAccessToken(),
            worksheetContent.pageSize.getOrElse(1000),
            worksheetContent.pageNumber.getOrElse(1)
          )(session.settings())
          .map(x => SlkApiSettings.jsonMapper.valueToTree[JsonNode](x))
          .toFutureEither()
      }

  /**
   * The two POST endpoints take the same body and differ only by the "execute" path segment.
   */
  val routes = Seq(
    upsertEndpoint,
    getEndpoint,
    deleteEndpoint,
    listEndpoint,
    executeEndpoint
  )
}
