/*
 * Exposes the extraction feature as Tapir HTTP endpoints under the authenticated "extract" path,
 * each a thin adapter onto one ExtractService call. Every handler receives the session from
 * secureEndpoint, passes that session's settings as the service's second argument list, and
 * converts the service result with toFutureEither for Tapir's server logic. Endpoints cover
 * extracting schemas and data, listing and downloading the produced files, clearing them, and
 * managing named configurations. The routes sequence gathers all thirteen endpoints so a server
 * can mount them together.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.{ExtractParams, ExtractService}
import sttp.model.{Header, HeaderNames, MediaType}
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._

class ExtractRoutes(settings: SlkApiSettings) extends SlkRoute {
  /**
   * One service instance is shared by every endpoint of this route class; per-request context
   * comes only from the session settings passed to each call.
   */
  val service = new ExtractService()

  /**
   * Base for all endpoints here: it inherits authentication from secureEndpoint, so each handler's
   * first curried argument is the resolved session.
   */
  private val extractEndpoint = secureEndpoint.in("extract").withTag("extract")

  private val listConfigsRoute = extractEndpoint
    .in("configs")
    .get
    .out(jsonBody[List[String]].description("List of extraction configurations"))
    .serverLogic { session => _ =>
      // The handler ignores its input because this endpoint declares no request parameters.
      service.listConfigs()(session.settings()).toFutureEither
    }
  private val loadConfigRoute = extractEndpoint
    .in("config")
    .in(query[String]("config").description("Config Name"))
    .get
    .out(jsonBody[String].description("Config content"))
    .serverLogic { session => configName =>
      // The "config" query parameter is required, so a request without it is rejected by Tapir
      // before this call runs.
      service.loadConfig(configName)(session.settings()).toFutureEither
    }

  private val extractSchemaRoute =
    extractEndpoint
      .in("schemas")
      .in(
        jsonBody[ExtractParams].description("Extract Params")
      )
      .post
      .serverLogic { session => extractParams =>
        // POST /extract/schemas and DELETE /extract/schemas share a path and are told apart only
        // by method; the same holds for "data".
        service.extractSchemas(extractParams)(session.settings()).toFutureEither
      }

  private val extractDataRoute =
    extractEndpoint
      .in("data")
      .in(
        jsonBody[ExtractParams].description("Extract Params")
      )
      .post
      .serverLogic { session => extractParams =>
        service.extractData(extractParams)(session.settings()).toFutureEither
      }

  private val listExtractedFilesRoute =
    extractEndpoint
      .in("files")
      .get
      .in(
        query[String]("type")
          .description("data or schemas")
      )
      .out(jsonBody[List[String]].description("List of extracted files"))
      .serverLogic { session => typ =>
        // The "type" value is passed through unchecked; the service decides what a value other
        // than data or schemas does.
        service.listExtractedFiles(typ)(session.settings()).toFutureEither
      }

  /**
   * The fixed content-type header adds nothing to the output tuple, so the service result must
   * supply the file and then the Content-Disposition value.
   */
  val downloadEndpoint =
    extractEndpoint
      .in("download")
      .post
      .in(
        jsonBody[List[String]]
          .description("List of files to download")
      )
      .out(header(Header.contentType(MediaType.ApplicationOctetStream)))
      .out(fileBody)
      .out(header[String](HeaderNames.ContentDisposition))
      .description(
        "Download the database referenced by the connection. The file is a duckdb file containing the database."
      )
      .serverLogic { session => filenames =>
        val result = service.downloadFiles(filenames)(session.settings())
        result.toFutureEither
      }

  val downloadDataZipped =
    extractEndpoint
      .in("download-data")
      .get
      .out(header(Header.contentType(MediaType.ApplicationOctetStream)))
      .out(fileBody)
      .out(header[String](HeaderNames.ContentDisposition))
      .description("Download all extracted files as a zip archive.")
      .serverLogic { session => _ =>
        // The boolean selects the archive contents: true zips extracted data, and the schemas
        // endpoint below passes false.
        service.downloadAllZipped(downloadData = true)(session.settings()).toFutureEither
      }

  val downloadSchemaZipped =
    extractEndpoint
      .in("download-schemas")
      .get
      .out(header(Header.contentType(MediaType.ApplicationOctetStream)))
      .out(fileBody)
      .out(header[String](HeaderNames.ContentDisposition))
      .description("Download all extracted files as a zip archive.")
      .serverLogic { session => _ =>
        service.downloadAllZipped(downloadData = false)(session.settings()).toFutureEither
      }

  val clearDataRoute =
    extractEndpoint
      .in("data")
      .delete
      .serverLogic { session => _ =>
        service.clearData()(session.settings()).toFutureEither
      }

  val clearSchemasRoute =
    extractEndpoint
      .in("schemas")
      .delete
      .serverLogic { session => _ =>
        service.clearSchemas()(session.settings()).toFutureEither
      }

  val addNewConfigRoute =
    extractEndpoint
      .in("config")
      .description("Add a new configuration for extraction")
      .post
      .in(
        jsonBody[ExtractParams]
          .description("Config Name")
      )
      .serverLogic { session => extractParams =>
        // Only the config field of the body is used; any content in the request body is ignored
        // here.
        service.addNewConfig(extractParams.config)(session.settings()).toFutureEither
      }

  val deleteConfigRoute =
    extractEndpoint
      .in("config")
      .description("Delete an existing configuration for extraction")
      .delete
      .in(
        jsonBody[ExtractParams]
          .description("Config Name")
      )
      .serverLogic { session => extractParams =>
        // The configuration name travels in a JSON body even on DELETE, so clients must send a
        // body with this method.
        service.deleteConfig(extractParams.config)(session.settings()).toFutureEither
      }

  val upsertConfigRoute =
    extractEndpoint
      .in("config")
      .description("Upsert an existing configuration for extraction")
      .put
      .in(
        jsonBody[ExtractParams]
          .description("Config Name and content")
      )
      .serverLogic { session => extractParams =>
        // A missing content is stored as an empty configuration
        service
          .upsertConfig(extractParams.config, extractParams.content.getOrElse(""))(
            session.settings()
          )
          .toFutureEither
      }

  /**
   * Each endpoint defined above appears exactly once, so a new endpoint needs adding here to be
   * served.
   */
  lazy val routes = Seq(
    extractSchemaRoute,
    extractDataRoute,
    listExtractedFilesRoute,
    downloadEndpoint,
    downloadDataZipped,
    downloadSchemaZipped,
    clearDataRoute,
    clearSchemasRoute,
    addNewConfigRoute,
    deleteConfigRoute,
    upsertConfigRoute,
    listConfigsRoute,
    loadConfigRoute
  )
}
