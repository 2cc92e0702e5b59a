/*
 * Serves tapir HTTP endpoints: two open ones return the build info string, and a secured one
 * replaces a project's metadata folder on the filestore with a copy of a shared template. The
 * secured route builds on serviceEndpoint, and routes collects all three endpoints.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.buildinfo.BuildInfo
import scala.sys.process._
import scala.util.{Failure, Success}
import sttp.tapir._
import sttp.tapir.json.jackson.TapirJackson.jsonBody

class InitRoutes extends SlkRoute {

  lazy val serviceEndpoint =
    secureEndpoint
      .in("init")
      .tags(List("Init"))

  val healthRoute =
    unsecureEndpoint
      .in("health")
      .out(plainBody[String])
      .serverLogic(_ => TryToFutureEither(Success(BuildInfo.toString)).toFutureEither)

  val snowRoute =
    unsecureEndpoint
      .in("snow")
      .in(header[String]("Sf-Context-Current-User"))
      .in(header[String]("Sf-Context-Current-User-Token"))
      .out(plainBody[String])
      .serverLogic { case (_, _) =>
        TryToFutureEither(Success(BuildInfo.toString)).toFutureEither
      }

  /**
   * serviceEndpoint already adds "init", so this route's path holds that segment twice.
   */
  val detailsRoute =
    serviceEndpoint
      .in("init")
      .in(query[String]("userid").description("User Id"))
      .in(query[String]("projectid").description("Project Id"))
      .out(jsonBody[Int])
      .serverLogic { session => userIdProjectId =>
        val (userId, projectid) = userIdProjectId
        // Ids become path segments, so they must be the session's own user and project
        if (Seq(userId, projectid) != Seq(session.currentUserId().toString, session.projectId().toString))
          TryToFutureEither(
            Failure[Int](new IllegalArgumentException("Invalid user or project id"))
          ).toFutureEither
        else {
          val metadata = "/mnt/filestore/projects/metadata/"
          val target = s"/mnt/filestore/projects/$userId/$projectid"
          val targetMetadata = s"$target/metadata"
          // Replace the project's metadata with a fresh copy of the shared template
          Seq("rm", "-rf", targetMetadata).!
          val result = Seq("cp", "-r", metadata, target).!
          TryToFutureEither(Success(result)).toFutureEither
        }
      }

  lazy val routes = Seq(healthRoute, detailsRoute, snowRoute)
}
