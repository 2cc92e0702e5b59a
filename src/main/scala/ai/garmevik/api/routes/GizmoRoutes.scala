/*
 * Defines four Tapir server endpoints under the "gizmo" path for starting, stopping, listing and
 * stopping every Gizmo process, each delegating to one shared GizmoService. Every route is built
 * on secureEndpoint, so its server logic receives a session, and access is checked with assert
 * before the service call. Start needs the path project id to equal the session's, stop needs the
 * process name to carry the session project's prefix, and list and stopAll need ADMIN access. A
 * Left from the service is thrown as an exception inside the Future, so failures surface as failed
 * Futures rather than typed error outputs.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.Application
import ai.garmevik.api.model.SlkUserAccess
import ai.garmevik.api.services.GizmoService
import ai.garmevik.job.gizmo._
import org.apache.pekko.actor.ActorSystem
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson._

import scala.concurrent.ExecutionContext.Implicits.global

/** Routes for managing Gizmo processes
  */
class GizmoRoutes extends SlkRoute {

  implicit private val actorSystem: ActorSystem = Application.actorSystem

  /**
   * One instance is created per GizmoRoutes and shared by all four routes.
   */
  private val gizmoService = new GizmoService

  private val gizmoEndpoint = secureEndpoint.withTag("Gizmo").in("gizmo")

  lazy private val startProcessRoute =
    // A call looks like POST gizmo/start/5/myConn?port=8080, which gives the tuple (5, "myConn",
    // Some(8080)); without the query the port is None.
    gizmoEndpoint.post
      .in("start")
      .tag("mcp")
      .in(path[Long]("projectId"))
      .in(path[String]("connectionName"))
      .in(query[Option[Int]]("port").description("Optional port number"))
      .out(jsonBody[StartProcessResponse])
      .description("Start a Gizmo process for a project")
      .serverLogic(session => { case (projectId, connectionName, port) =>
        // assert throws an AssertionError, so path id 5 with session project 6 fails before the
        // service is called.
        assert(projectId == session.projectId, "Project id mismatch")
        val userId = session.currentUserId()
        gizmoService
          .startProcess(
            userId,
            session.projectName,
            projectId,
            connectionName,
            port
          )(session.settings())
          .map {
            case Right(response) => Right(response)
            // Throwing inside Future.map turns the Left's error text into a failed Future.
            case Left(error)     => throw new Exception(error.error)
          }
      })

  lazy private val stopProcessRoute =
    gizmoEndpoint.post
      .in("stop")
      .tag("mcp")
      .in(path[String]("processName"))
      .out(jsonBody[StopProcessResponse])
      .description("Stop a Gizmo process for a project")
      .serverLogic(session => { processName =>
        // Only the session project's processes: their names start with its name and id (see start)
        assert(processName.startsWith(s"${session.projectName}.${session.projectId}."), "Project id mismatch")
        gizmoService
          .stopProcess(processName)
          .map {
            case Right(response) => Right(response)
            case Left(error)     => throw new Exception(error.error)
          }
      })

  lazy private val listProcessesRoute =
    gizmoEndpoint.get
      .in("list")
      .tag("mcp")
      .out(jsonBody[ListProcessesResponse])
      .description("List all running Gizmo processes")
      .serverLogic(session => { _ =>
        // The Unit input is ignored; the only check is the session's access level.
        assert(session.accessLevel == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        gizmoService.listProcesses().map {
          case Right(response) => Right(response)
          case Left(error)     => throw new Exception(error.error)
        }
      })

  lazy private val stopAllRoute =
    gizmoEndpoint.post
      .in("stopAll")
      .tag("mcp")
      .out(jsonBody[StopProcessResponse])
      .description("Stop all running Gizmo processes")
      .serverLogic(session => { _ =>
        assert(session.accessLevel == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        gizmoService.stopAll().map {
          case Right(response) => Right(response)
          case Left(error)     => throw new Exception(error.error)
        }
      })

  /**
   * Reading routes forces each lazy route value to be built.
   */
  val routes =
    Seq(startProcessRoute, stopProcessRoute, listProcessesRoute, stopAllRoute)
}
