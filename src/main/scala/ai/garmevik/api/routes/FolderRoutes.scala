/*
 * Exposes project file and folder operations as HTTP endpoints under "folders", all built on the
 * secured base endpoint. Each handler reads the current user and project ids from the session,
 * delegates to one FolderService instance and converts the service result with toFutureEither.
 * Writing a file and creating a folder first run a space check for the user. Writing the
 * application or an env YAML file also refreshes the session settings. The routes list gathers
 * every endpoint.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.services.FolderService
import ai.garmevik.api.utils.ProjectArea
import ai.garmevik.config.Settings
import sttp.tapir._
import sttp.tapir.json.jackson._

class FolderRoutes extends SlkRoute {

  /**
   * One service instance serves every route of this class.
   */
  val service: FolderService = new FolderService()

  val endpoint = secureEndpoint.in("folders").withTag("Folders")

  val getSourceRoute =
    endpoint.get
      .in("source")
      .in(
        query[String]("path")
          .description("Path to the file relative to the project root")
      )
      .out(plainBody[String])
      .description("Returns the raw file content")
      .serverLogic { session => path =>
        service.source(session.currentUserId(), session.projectId(), path).toFutureEither
      }

  /**
   * The file path comes from the remaining URL segments joined with "/", unlike the query
   * parameter used by the GET route.
   */
  val postSourceRoute =
    endpoint.post
      .in("source")
      .in(
        paths
          .description("Path to the file relative to the project root")
      )
      .in(
        plainBody[String]
          .description("File content")
      )
      .description("Set file content as raw YAML file")
      .serverLogic { session =>
        pathAndContent =>
          val (path, content) = pathAndContent
          // The space check runs before the write is attempted.
          assertUserHasEnoughSpace(session.currentUserId())

          val result = service.setSource(
            session.currentUserId(),
            session.projectId(),
            content,
            path.mkString("/")
          )(session.settings())

          // Reload settings when the application or an env file is changed
          val fullPath = path.mkString("/")
          // Matches "metadata/application.sl.yml" or "metadata/env.prod.sl.yml", but not
          // "metadata/env.prod.yml", which fails the suffix test. setSource has already run with
          // the settings read before this refresh.
          if (
            fullPath.startsWith("metadata/application.sl.yml") || (fullPath.startsWith(
              "metadata/env."
            ) && fullPath.endsWith(".sl.yml"))
          ) {
            session.settings(refresh = true)
          }
          // The write result is returned whether or not the settings were refreshed.
          result.toFutureEither
      }

  val listRoute =
    endpoint.get
      .in(
        query[String]("path")
          .description("Path to the folder, empty string for the root")
      )
      .out(jsonBody[List[String]])
      .description("Returns the list of items in the folder")
      .serverLogic { session => path =>
        // Settings are passed implicitly to service.load, and the folder is resolved within the
        // user's project area.
        implicit val settings: Settings = session.settings()
        service.load(ProjectArea.project(session.currentUserId(), session.projectId()), path).toFutureEither

      }

  val createRoute =
    endpoint.post
      .in(
        paths
          .description("Path to the new folder")
      )
      .out(plainBody[Boolean])
      .description("Creates a new folder")
      .serverLogic { session => path =>
        assertUserHasEnoughSpace(session.currentUserId())
        implicit val settings: Settings = session.settings()

        service
          .createFolder(ProjectArea.project(session.currentUserId(), session.projectId()), path.mkString("/"))
          .toFutureEither
      }

  /**
   * Unlike create and rename, delete takes its path as a query parameter, and it runs no space
   * check.
   */
  val deleteRoute =
    endpoint.delete
      .in(
        query[String]("path")
          .description("Path to the folder to delete")
      )
      .out(plainBody[Boolean])
      .description("Deletes the folder")
      .serverLogic { session => path =>
        implicit val settings: Settings = session.settings()
        service
          .delete(ProjectArea.project(session.currentUserId(), session.projectId()), path)
          .toFutureEither
      }

  val renameRoute =
    endpoint.put
      .in(
        paths
          .description("Path to the folder to rename")
      )
      .in(
        jsonBody[String]
          .description("New name of the folder")
      )
      .out(plainBody[Boolean])
      .description("Renames the folder")
      .serverLogic { session => pathAndNewName =>
        val (path, newName) = pathAndNewName
        implicit val settings: Settings = session.settings()
        service
          .rename(ProjectArea.project(session.currentUserId(), session.projectId()), path.mkString("/"), newName)
          .toFutureEither
      }

  val routes = {
    getSourceRoute ::
    postSourceRoute ::
    listRoute ::
    createRoute ::
    deleteRoute ::
    renameRoute ::
    Nil
  }
}
