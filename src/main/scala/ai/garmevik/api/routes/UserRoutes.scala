/*
 * Defines the authenticated "user" HTTP endpoints with Tapir. They return the current user's
 * details, disk usage in MB, the configured storage limit and usage as a percentage, and they
 * create or remove the user's API token. Each endpoint builds on secureEndpoint, so its server
 * logic receives the session data first and then the endpoint's own inputs. Endpoints that change
 * session state (details and both token routes) also return refreshed session cookies built by
 * CookieUtils. All six endpoints are lazy and are exposed only through routes.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.Application
import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.model.SlkMember
import ai.garmevik.api.services.{UserDetails, UserService, UsersService}
import ai.garmevik.api.services.ask.AiService
import ai.garmevik.api.utils._
import ai.garmevik.schema.handlers.StorageHandler
import sttp.model.Uri
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._
import sttp.tapir.server.ServerEndpoint

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

class UserRoutes() extends SlkRoute {
  /**
   * One instance is shared by every request handled by this class. It is used only to clear the
   * caller's AI conversation state after a successful details lookup.
   */
  val aiService = new AiService(SlkApiSettings)(Application.actorSystem)

  val service = new UserService

  import SessionData._

  /**
   * Base for every endpoint here: it adds the "user" path segment and the "User" tag on top of
   * secureEndpoint's authentication.
   */
  private lazy val serviceEndpoint = secureEndpoint.in("user").tags(List("User"))

  private lazy val detailsRoute =
    serviceEndpoint
      .tag("mcp")
      .in("details")
      .summary("Get Current User Details")
      .description(
        """Returns detailed information about the currently authenticated user.
        |
        |The response includes:
        |- User identification (ID, email, name)
        |- Organization and project context
        |- User preferences and settings
        |- Session information
        |
        |This endpoint also clears any cached AI conversation state and refreshes
        |session cookies for continued authentication.""".stripMargin
      )
      .in(extractFromRequest[Uri](_.uri))
      .out(
        jsonBody[UserDetails].description("Complete user details and session information")
      )
      .out(setCookies)
      .serverLogic(sessionData =>
        requestUri => {
          // The request URI is passed to the service along with the session.
          service.details(sessionData, requestUri) match {
            case Success(userDetails) =>
              // Runs only on success and before the response is built, so a failed lookup leaves
              // the AI state untouched.
              aiService.clear(sessionData)
              Success(userDetails, CookieUtils.sessionCookies(sessionData)).toFutureEither[SessionCookies]
            // A failure is rethrown rather than turned into an error value, so no cookies are set.
            case Failure(e) => throw e
          }
        }
      )

  private lazy val diskUsageRouteMB =
    serviceEndpoint
      .tag("mcp")
      .in("disk-usage")
      .summary("Get User Disk Usage")
      .description(
        """Returns the current disk space usage for the authenticated user in megabytes.
        |
        |Each user has allocated storage space for:
        |- Project files and configurations
        |- Uploaded data files
        |- Generated outputs and logs
        |
        |Monitor this value to ensure you stay within your allocated storage limit.""".stripMargin
      )
      .out(jsonBody[Long].description("Disk usage in megabytes (MB)"))
      .serverLogic(sessionData =>
        _ => {
          // The service reports kilobytes. The integer division below truncates, so 5120 KB gives
          // 5 MB and 1023 KB gives 0.
          val result = service.diskUsageKB(sessionData.currentUserId())
          result.map(_ / 1024).toFutureEither
        }
      )

  private lazy val diskUsageLimitRouteMB =
    serviceEndpoint
      .tag("mcp")
      .in("disk-usage-limit")
      .summary("Get User Disk Usage Limit")
      .description(
        """Returns the maximum allowed disk space for the authenticated user in megabytes.
        |
        |This limit is configured by the system administrator and determines the
        |maximum storage space available for user files, projects, and data.
        |
        |Compare with the current usage to determine available space.""".stripMargin
      )
      .out(jsonBody[Int].description("Maximum allowed disk usage in megabytes (MB)"))
      .serverLogic(sessionData =>
        _ => {
          // Read straight from configuration without touching the disk.
          Success(SlkApiSettings.apiConfig.maxUserSpaceMb).toFutureEither
        }
      )

  private lazy val diskUsagePercentage =
    serviceEndpoint
      .tag("mcp")
      .in("disk-usage-percentage")
      .summary("Get User Disk Usage Percentage")
      .description(
        """Returns the current disk space usage as a percentage of the allowed limit.
        |
        |Calculated as: (current usage / maximum limit) * 100
        |
        |Returns 0 if no limit is configured (unlimited storage).
        |Use this for displaying usage gauges or triggering warnings when approaching limits.""".stripMargin
      )
      .out(jsonBody[Long].description("Disk usage as a percentage (0-100)"))
      .serverLogic(sessionData =>
        _ =>
          Try {
            // A limit of zero means unlimited. Returning 0 here also keeps the division below from
            // dividing by zero.
            if (SlkApiSettings.apiConfig.maxUserSpaceMb == 0) 0L
            else {
              // Measures the user's root folder directly with DiskUtils instead of going through
              // service.diskUsageKB.
              val folderFile = StorageHandler.localFile(ProjectArea.userRoot(sessionData.currentUserId()))
              val usedInKB = DiskUtils.diskUsageKB(folderFile)
              // With a 100 MB limit, totalInKB is 102400. A usage of 51200 KB then gives 5120000 /
              // 102400 = 50.
              val totalInKB = SlkApiSettings.apiConfig.maxUserSpaceMb * 1024
              (usedInKB * 100) / totalInKB
            }
          }.toFutureEither
      )

  private lazy val updateToken =
    serviceEndpoint.in("token").post
      .out(jsonBody[String])
      .out(setCookies)
      .serverLogic(sessionData =>
        _ => {
          // A new token is generated on every call. It is stored on the member record first, and
          // then copied into the session so the returned cookies carry the same value.
          val tokenString = new UsersService().createToken()
          SlkMember.updateToken(sessionData.currentUserId(), tokenString)
          val sessionWithToken = sessionData.withApiToken(tokenString)
          Success(tokenString, CookieUtils.sessionCookies(sessionWithToken)).toFutureEither[SessionCookies]
        }
      )

  private lazy val deleteToken =
    serviceEndpoint.in("token").delete
      .out(jsonBody[String])
      .out(setCookies)
      .serverLogic(sessionData =>
        _ => {
          // The same fixed value is written to the member record and the session and is returned
          // in the body, so all three stay in step.
          val tokenString = ""
          SlkMember.updateToken(sessionData.currentUserId(), tokenString)
          val sessionWithToken = sessionData.withApiToken(tokenString)
          Success(tokenString, CookieUtils.sessionCookies(sessionWithToken)).toFutureEither[SessionCookies]
        }
      )

  /**
   * An endpoint is served only if it appears in this list.
   */
  lazy val routes =
    Seq(detailsRoute, diskUsageRouteMB, diskUsagePercentage, diskUsageLimitRouteMB, updateToken, deleteToken)
}
