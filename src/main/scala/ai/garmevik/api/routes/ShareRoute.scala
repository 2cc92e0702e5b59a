/*
 * Exposes a project's shares over HTTP as tapir server endpoints under a secured
 * "shares/{projectId}" prefix. Each endpoint first requires the session's project to equal the
 * path projectId, then delegates to one ShareService and converts the service result with
 * toFutureEither. The endpoints are lazy, so they are built when routes collects them.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model.{SessionData, SlkShare}
import ai.garmevik.api.services.ShareService
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._
import sttp.tapir.server.ServerEndpoint

import scala.concurrent.Future
import scala.util.{Failure, Success}

class ShareRoute() extends SlkRoute {

  /**
   * One instance, shared by every endpoint below.
   */
  val service: ShareService = new ShareService()

  val shareEndpoint =
    // The Long path segment comes first in every derived endpoint's input, so multi-input handlers
    // receive tuples such as (projectId, name).
    secureEndpoint.withTag("Shares").in("shares").in(path[Long].name("projectId"))

  private lazy val listShares: ServerEndpoint.Full[String, SessionData, Long, ErrorInfo, Option[SlkShare], Any, Future] =
    shareEndpoint.get
      .out(jsonBody[Option[SlkShare]])
      .description("List all shares for a project")
      .serverLogic { session => projectId =>
        // require throws instead of producing an error value, and it runs before the service is
        // touched.
        require(session.projectId() == projectId, "Project ID mismatch")
        service.getShareByProjectId(projectId).toFutureEither
      }

  private lazy val getShareByName: ServerEndpoint.Full[String, SessionData, (Long, String), ErrorInfo, Option[SlkShare], Any, Future] =
    shareEndpoint.get
      .in("byName")
      .in(path[String].name("name"))
      .out(jsonBody[Option[SlkShare]])
      .description("Get a share by name")
      .serverLogic { session => value =>
        val (projectId, name) = value
        require(session.projectId() == projectId, "Project ID mismatch")
        // The lookup is by name alone, so the next check rejects a share found under another
        // project; None and Failure pass through unchanged.
        val result = service.getShareByName(name)
        result match {
          case Success(result) =>
            result.foreach(share => require(share.projectId == projectId, "Share not found for this project"))
          case Failure(_) =>
        }
        result.toFutureEither
      }

  private lazy val createShare: ServerEndpoint.Full[String, SessionData, (Long, SlkShare), ErrorInfo, Boolean, Any, Future] =
    shareEndpoint.post
      .in(jsonBody[SlkShare])
      .description("Create a new share")
      .out(jsonBody[Boolean])
      .serverLogic(session => { value =>
        val (projectId, share) = value
        require(session.projectId() == projectId, "Project ID mismatch")
        // Only the body's name is used; the project comes from the path.
        service
          .createShare(projectId, share.name)
          .toFutureEither
      })

  private lazy val deleteShare: ServerEndpoint.Full[String, SessionData, Long, ErrorInfo, Boolean, Any, Future] =
    // Served at DELETE shares/{projectId}/delete and removes by project, not by share name.
    shareEndpoint.delete
      .in("delete")
      .out(jsonBody[Boolean])
      .description("Delete a share")
      .serverLogic { session => projectId =>
        require(session.projectId() == projectId, "Project ID mismatch")
        service
          .deleteByProjectId(projectId)
          .toFutureEither
      }

  private lazy val setUsers: ServerEndpoint.Full[String, SessionData, (Long, List[String]), ErrorInfo, Boolean, Any, Future] =
    shareEndpoint.post
      .in("setUsers")
      .in(jsonBody[List[String]])
      .out(jsonBody[Boolean])
      .description("Set users for a share")
      .serverLogic(session => { value =>
        val (projectId, emails) = value
        require(session.projectId() == projectId, "Project ID mismatch")
        val result =
          // An empty list becomes a Failure without calling the service; unlike the project check,
          // it does not throw.
          if (emails.isEmpty) {
            Failure(new IllegalArgumentException("emails cannot be empty"))
          } else {
            service
              .setShareUsers(projectId, emails)
          }
        result.toFutureEither
      })

  val routes =
    List(createShare, deleteShare, setUsers, getShareByName, listShares)
}
