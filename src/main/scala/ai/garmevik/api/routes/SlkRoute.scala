package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.errors._
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.utils.{Codecs, DiskUtils, ProjectArea}
import better.files.File
import com.typesafe.scalalogging.StrictLogging
import sttp.model.StatusCode
import sttp.model.headers.CookieWithMeta
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson
import sttp.tapir.server.PartialServerEndpoint

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * Base of the route groups: the endpoints under api/v1, the session guard and the helpers that
 * turn a Try into tapir's server logic result.
 */
trait SlkRoute extends Codecs with StrictLogging {

  /**
   * Output type of the plain-text endpoints (SqlTranspilerRoutes).
   */
  type Out = String

  type SessionCookies = List[CookieWithMeta]

  val apiSettings: SlkApiSettings.type = SlkApiSettings

  def jsonBody[T: Manifest: Schema]: EndpointIO.Body[String, T] = TapirJackson.jsonBody[T]

  /**
   * Every API path starts with api/v1.
   */
  lazy val apiEndpoint: Endpoint[Unit, Unit, Unit, Unit, Any] = endpoint.in("api" / "v1")

  /**
   * Each ErrorInfo case is sent as JSON with its own status code.
   */
  lazy val errorInfoOutput: EndpointOutput[ErrorInfo] =
    oneOf[ErrorInfo](
      oneOfVariant(StatusCode.NotFound, jsonBody[NotFound].description("Not found")),
      oneOfVariant(StatusCode.Unauthorized, jsonBody[Unauthorized].description("Unauthorized")),
      oneOfVariant(StatusCode.Forbidden, jsonBody[Forbidden].description("Forbidden")),
      oneOfVariant(StatusCode.Conflict, jsonBody[Conflict].description("Conflict")),
      oneOfVariant(StatusCode.BadRequest, jsonBody[BadRequest].description("Bad request")),
      oneOfVariant(
        StatusCode.InternalServerError,
        jsonBody[InternalServerError].description("Internal server error")
      ),
      oneOfVariant(StatusCode.InternalServerError, jsonBody[ErrorMessage].description("Error"))
    )

  lazy val unsecureEndpoint: Endpoint[Unit, Unit, ErrorInfo, Unit, Any] =
    apiEndpoint.errorOut(errorInfoOutput)

  /**
   * The security input is the _sessiondata cookie written by CookieUtils.sessionCookies; the
   * principal is the SessionData it holds. A missing cookie, a bad signature or an expired session
   * is answered 401.
   */
  lazy val secureEndpoint: PartialServerEndpoint[String, SessionData, Unit, ErrorInfo, Unit, Any, Future] =
    unsecureEndpoint
      .securityIn(auth.apiKey(cookie[String]("_sessiondata")))
      .serverSecurityLogicPure[SessionData, Future] { sessionCookie =>
        SessionData.sessionEncoder.decode(sessionCookie, apiSettings.sessionConfig) match {
          case Success(decoded)
              if decoded.signatureMatches && !decoded.expires.exists(_ < System.currentTimeMillis()) =>
            // the raw cookie is not kept in the session: a re-issued cookie would nest the old one
            Right(decoded.t)
          case _ =>
            Left(Unauthorized("Invalid or expired session"))
        }
      }

  /**
   * A failure becomes an ErrorMessage holding the exception's message.
   */
  implicit class TryToFutureEither[A](result: Try[A]) {
    // The type argument only names the output for the reader, e.g. toFutureEither[SessionCookies]
    def toFutureEither[B](): Future[Either[ErrorInfo, A]] =
      Future.successful(result match {
        case Success(value) => Right(value)
        case Failure(e) =>
          logger.error("Request failed", e)
          Left(ErrorMessage(Option(e.getMessage).getOrElse(e.toString)))
      })
  }

  /**
   * For serverLogicSuccess: a failure fails the future and reaches the exception handler.
   */
  def handleResultTapir[A](result: Try[A]): Future[A] = {
    result.failed.foreach(e => logger.error("Request failed", e))
    Future.fromTry(result)
  }

  /**
   * Throws when the user's folder has reached max-user-space-mb (0 means no limit).
   */
  def assertUserHasEnoughSpace(userId: Long): Unit = {
    val maxUserSpaceMb = apiSettings.apiConfig.maxUserSpaceMb
    if (maxUserSpaceMb > 0) {
      val usedMb = DiskUtils.diskUsageMB(File(ProjectArea.userRoot(userId).toString))
      if (usedMb >= maxUserSpaceMb)
        throw new Exception(
          s"Not enough space: $usedMb MB used of the $maxUserSpaceMb MB allowed. Free some space first."
        )
    }
  }
}
