/*
 * Serves an HTTP endpoint that accepts an uploaded spreadsheet, reads a domain from it with
 * XlsDomainReader and returns that domain as YAML. Every request must carry a valid session
 * cookie, and the settings stored in that session are put in implicit scope for the handler. The
 * upload goes to a temp file, which is deleted once the YAML string is built. handleResult then
 * turns the result into a response.
 */
package ai.garmevik.api.services

import ai.garmevik.api.model.SessionData
import ai.garmevik.config.Settings
import ai.garmevik.schema.generator.{InputFile, XlsDomainReader}
import ai.garmevik.utils.YamlSerde
import com.softwaremill.pekkohttpsession.{BasicSessionEncoder, SessionConfig, SessionDirectives, SessionManager, SessionOptions}
import org.apache.pekko.http.scaladsl.model.headers.RawHeader
import org.apache.pekko.http.scaladsl.model.{HttpEntity, HttpResponse, StatusCodes}
import org.apache.pekko.http.scaladsl.server.directives.FileInfo
import org.apache.pekko.http.scaladsl.server.{Directives, Route, StandardRoute}

import java.io.File

class GeneratorService extends Directives {
  private val sessionEncoder = new BasicSessionEncoder[SessionData]()

  val sessionConfig: SessionConfig = SessionConfig.fromConfig()
  implicit val sessionManager: SessionManager[SessionData] =
    new SessionManager[SessionData](sessionConfig)(sessionEncoder)
  /**
   * Requests with no valid one-off session cookie are rejected before the route body runs.
   */
  val doRequireSession = SessionDirectives.requiredSession(
    SessionOptions.oneOff(sessionManager),
    SessionOptions.usingCookies
  )

  // Uploaded files are stored as temp files named after the form field and the original file name
  val tempFile = (fileInfo: FileInfo) =>
    // Java requires a prefix of at least three characters, so the form field name "schema" meets
    // this.
    File.createTempFile(fileInfo.getFieldName, fileInfo.getFileName)

  lazy val route: Route = doRequireSession { session =>
    implicit val settings: Settings =
      session.settings()
    concat(
      path("generate-schema") {
        post {
          storeUploadedFile("schema", tempFile) {
            case (fileInfo, tmpFile) =>
              val reader = new XlsDomainReader(InputFile(tmpFile))
              val result = reader
                .getDomain()
                .map { domain =>
                  YamlSerde.serialize(domain)
                }
              // The YAML is already a finished string by this point, so the upload file is no
              // longer needed.
              tmpFile.delete()

              handleResult(fileInfo, result)
          }
        }
      }
    )
  }

  /**
   * A Some value gives a 200 response whose fileName header is the upload's name in lower case, so
   * "Model.XLSX" becomes "model.xlsx"; a None value gives a 400 response.
   */
  private def handleResult(fileInfo: FileInfo, result: Option[String]): StandardRoute = {
    result match {
      case Some(success) =>
        complete(
          HttpResponse(
            StatusCodes.OK,
            headers = List(RawHeader("fileName", fileInfo.fileName.toLowerCase())),
            entity = HttpEntity(success).withoutSizeLimit()
          )
        )

      case _ =>
        complete(
          HttpResponse(
            StatusCodes.BadRequest,
            entity = HttpEntity("Please check your Yaml configuration file").withoutSizeLimit()
          )
        )
    }
  }
}
