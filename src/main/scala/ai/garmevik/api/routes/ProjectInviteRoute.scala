/*
 * Exposes four authenticated invite endpoints under the project-invite path, each built on the
 * shared secured endpoint so every handler receives the caller's session. Handlers take the
 * caller's identity and current project from the session, not from the request body. They delegate
 * to a single ProjectInviteService and adapt its result to tapir's Future-based logic with
 * toFutureEither.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model._
import ai.garmevik.api.services.ProjectInviteService
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson.jsonBody
import sttp.tapir.server.{PartialServerEndpoint, ServerEndpoint}

import scala.concurrent.Future

class ProjectInviteRoute extends SlkRoute {
  val service = new ProjectInviteService

  /**
   * Every route extends this, inheriting the project-invite prefix, tag and session check.
   */
  lazy val serviceEndpoint: PartialServerEndpoint[String, SessionData, Unit, ErrorInfo, Unit, Any, Future] =
    secureEndpoint.in("project-invite").tags(List("Project Invite"))
  val createRoute =
    serviceEndpoint.in("create").post
      .in(jsonBody[SlkProjectInvite])
      .out(jsonBody[Boolean])
      .serverLogic(sessionData => { invite =>
        // Client-sent host, master and status are replaced: host with the caller's email, master
        // with the session project, status with PENDING.
        val forceMasterInvite = invite.copy(host = sessionData.email, master = sessionData.projectId(), status = SlkInviteStatus.PENDING)
        service
          .create(sessionData.currentUserId(), forceMasterInvite)
          .toFutureEither
      })

  /**
   * Returns only PENDING invites addressed to the caller's email.
   */
  val byInvitedAndStatusRoute =
    serviceEndpoint
      .in("pending")
      .get
      .out(jsonBody[List[SlkProjectInvite]])
      .serverLogic(sessionData => { _ =>
        service
          .byInvitedAndStatus(sessionData.email, SlkInviteStatus.PENDING)
          .toFutureEither
      })

  val setInvitedStatusRoute =
    serviceEndpoint
      .description("Set the status of an invite (only invited and status fields are used here)")
      .in("status")
      .post
      .in(jsonBody[ProjectInviteAnswer])
      .out(jsonBody[SlkProject])
      .serverLogic(sessionData => { invite =>
        // The invitee comes from the session email, never from the request body.
        val invited = sessionData.email
        service
          .setInvitedStatus(invited, invite)(sessionData.settings())
          .toFutureEither
      })

  /**
   * Returns invites the caller hosted for the session's current project.
   */
  val byHostAndMaster =
    serviceEndpoint
      .in("invites")
      .get
      .out(jsonBody[List[SlkProjectInvite]])
      .serverLogic(sessionData =>
        _ => service.byHostAndMaster(sessionData.email, sessionData.projectId()).toFutureEither
      )

  /**
   * Endpoints listed here are the ones exposed for registration.
   */
  lazy val routes = Seq(
    createRoute,
    byInvitedAndStatusRoute,
    setInvitedStatusRoute,
    byHostAndMaster
  )

}
