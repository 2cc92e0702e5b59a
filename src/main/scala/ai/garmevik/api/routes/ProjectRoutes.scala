/*
 * Serves the HTTP API for projects as Tapir endpoints under the "projects" path of the secured
 * base endpoint. Each server logic receives the session first and then the decoded inputs. It
 * hands the work to ProjectService, SettingsService or the SlkProject and SlkMember lookups, and
 * turns the Try result into a Future with toFutureEither. Several routes rewrite the session
 * (project id, master, name, access level, env, data branch, DuckDB mode, AI credentials) and send
 * it back through sessionCookies. Many later routes act on session.projectId(), so they act on
 * whichever project was last selected, created or cleared by those routes.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model._
import ai.garmevik.api.services._
import ai.garmevik.api.utils.CookieUtils.sessionCookies
import ai.garmevik.api.utils.Utils
import ai.garmevik.schema.model._
import sttp.model.{Header, HeaderNames, MediaType}
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson.jsonBody
import sttp.tapir._

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

class ProjectRoutes extends SlkRoute {

  /**
   * Both services are built once per ProjectRoutes instance and shared by every route's server
   * logic.
   */
  val projectService = new ProjectService()
  val settingsService = new SettingsService()

  /**
   * Every route below inherits the "projects" path prefix, the Projects tag and the secured
   * session input.
   */
  val projectsEndpoint = secureEndpoint
    .withTag("Projects")
    .in("projects")

  val listProjectsRoute =
    projectsEndpoint.get
      .in(query[Option[Boolean]]("active").description("inactive or active projects only ?"))
      .out(setCookies)
      .out(
        jsonBody[List[SlkProject]]
      )
      .description("List projects of the connected user")
      .serverLogic(session =>
        active => {
          // An absent pat or API key is passed to redactKey as an empty string, so both fields
          // always come back as Some here; the members route instead keeps None.
          def redact(project: SlkProject) = project.copy(
            pat = Some(Utils.redactKey(project.pat.getOrElse(""))),
            ai_api_key = Some(Utils.redactKey(project.ai_api_key.getOrElse("")))
          )
          val projects = projectService.createSampleProjects(session, active)
          // Id -1, master -1 and an empty name drop the selected project from the returned
          // session, so listing projects also deselects any current project.
          val finalSession = session.withProjectAndMasterIdAndName(-1, -1, "")

          projects
            .map { list =>
              (sessionCookies(finalSession), list.map(redact))
            }
            .toFutureEither
        }
      )

  val createProjectRoute =
    projectsEndpoint.post
      .in(jsonBody[SlkProjectCreate])
      .out(setCookies)
      .out(jsonBody[SlkProject])
      .description("Create a new project")
      .serverLogic { session => projectToCreate =>
        // No sample zip is given, and the settings come from the caller's current session.
        val project =
          projectService.create(
            session.currentUserId(),
            session.email,
            projectToCreate,
            sampleZipProjectFile = None
          )(session.settings())
        // A failure becomes a failed Future. On success the session is switched to the new project
        // with ADMIN access and the project's local_mode as its DuckDB mode.
        project match {
          case Failure(exception) => Future.failed(exception)
          case Success(value) =>
            val finalSession = session
              .withProjectAndMasterIdAndName(value.id, value.master, value.name)
              .withProjectAccessLevel(SlkProjectAccess.ADMIN)
              .withDuckDbMode(value.local_mode)
            Future.successful(
              Right((sessionCookies(finalSession), value))
            )
        }
      }

  val existsCodeRoute =
    projectsEndpoint
      .in("exists" / path[String]("projectId"))
      .get
      .out(jsonBody[Boolean])
      .description("Check if a project exists using its id")
      .serverLogic(session =>
        code => projectService.existsCode(code)(session.settings()).toFutureEither
      )

  /**
   * The route has no input besides the session, so it reports the access level for the session's
   * current project.
   */
  val accessRoute = projectsEndpoint.in("access").get.out(jsonBody[SlkProjectAccess]).serverLogic {
    session => _ =>
      projectService.access(session.currentUserId(), session.projectId()).toFutureEither

  }

  /**
   * Endpoints built on this one receive the path id as the first element of their input tuple, for
   * example (projectId, body) for a PUT with a JSON body.
   */
  val projectByIdEndpoint = projectsEndpoint
    .in(path[Long]("projectId").description("The unique identifier of the project"))

  val updateProjectRoute =
    projectByIdEndpoint.put
      .out(plainBody[Boolean])
      .in(jsonBody[SlkProjectUpdate].description("The project details to update"))
      .serverLogic { session => input =>
        {
          // Only name, description and dagFolder of the body reach the service.
          val (projectId, project) = input
          projectService
            .update(
              session.currentUserId(),
              session.projectId(),
              project.name,
              project.description,
              project.dagFolder
            )(session.settings())
            .toFutureEither
        }
      }

  /**
   * Selecting a project works in two stages. A first owner lookup seeds the session, with env, AI
   * credentials and DuckDB mode, and from it the data branch is read. A second lookup through
   * projectService.byId then uses the settings of that session. Both lookups must succeed, or the
   * result is NoSuchElementException.
   */
  val projectByIdRoute =
    projectByIdEndpoint.get
      .out(setCookies)
      .out(jsonBody[SlkProject].description("The project details"))
      .serverLogic { session => projectId =>
        (SlkProject.byOwnerAndIdActive(session.currentUserId(), projectId) match {
          case Some(project) =>
            // A project without current_env uses the literal env name "None".
            val currentEnv = project.current_env.getOrElse("None")
            val updatedSessionBeforeBranch = session
              .withProjectAndMasterIdAndName(projectId, project.master, project.name)
              .withProjectAccessLevel(project.access)
              .withEnv(project.current_env.getOrElse("None"))
              .withAiApiCredentials(
                project.ai_model_name.getOrElse(""),
                project.ai_api_key.getOrElse("")
              )
              .withDuckDbMode(project.local_mode)

            // The env's DATA_BRANCH_FIELD entry gives the data branch. If loading the env fails or
            // the field is absent, the branch becomes "None".
            val currentDataBranch =
              settingsService.env(currentEnv)(updatedSessionBeforeBranch.settings()) match {
                case Success(env) => env.env.get(SessionData.DATA_BRANCH_FIELD)
                case Failure(e)   => None
              }
            val updatedSession =
              updatedSessionBeforeBranch.withDataBranch(currentDataBranch.getOrElse("None"))
            projectService
              .byId(updatedSession.currentUserId(), projectId)(
                updatedSession.settings(true)
              ) match {
              // Master, name and local_mode from this second lookup replace those set from the
              // first one in the cookies.
              case Some(project) =>
                Success(
                  (
                    sessionCookies(
                      updatedSession
                        .withProjectAndMasterIdAndName(projectId, project.master, project.name)
                        .withDuckDbMode(project.local_mode)
                    ),
                    project
                  )
                )
              case None =>
                Failure(new NoSuchElementException(s"Project $projectId not found"))
            }
          case None =>
            Failure(new NoSuchElementException(s"Project $projectId not found"))
        }).toFutureEither
      }

  val markDeletedRoute = projectByIdEndpoint.delete
    .in(query[Option[Boolean]]("delete"))
    .out(plainBody[Boolean])
    .serverLogic { session => input =>
      // With no "delete" query parameter, the flag defaults to true.
      val (projectId, delete) = input
      projectService
        .markDeleted(session.currentUserId(), projectId, delete.getOrElse(true))
        .toFutureEither
    }

  val checkValidityProjectRoute =
    projectByIdEndpoint
      .in("validate")
      .in(query[Option[Boolean]]("reload").description("Force reload"))
      .get
      .out(jsonBody[List[ValidationMessage]])
      .serverLogic { session => input =>
        {
          val (projectId, reload) = input
          // Validation runs on the session's project with the session itself, and reload defaults
          // to true.
          projectService.checkValidity(session, reload.getOrElse(true)).toFutureEither
        }
      }

  val downloadProjectRoute =
    projectByIdEndpoint
      .in("download")
      .in(query[Option[Boolean]]("data").description("include data ?"))
      .get
      .out(header(Header.contentType(MediaType.ApplicationOctetStream)))
      .out(fileBody)
      .out(header[String](HeaderNames.ContentDisposition))
      .serverLogic { session => input =>
        {
          val (projectId, includeData) = input
          // A missing project throws NoSuchElementException right away, inside the server logic
          // and before any Future exists.
          val project = SlkProject
            .byId(projectId)
            .getOrElse(
              throw new NoSuchElementException(
                s"Project $projectId not found"
              )
            )
          // Only the owner may download; any other user gets an AssertionError with this message.
          assert(
            project.owner == session.currentUserId(),
            "You do not have access to this project"
          )
          val projectName = project.name
          // A project named sales gives "attachment;filename=sales.zip".
          val contentDisposition = s"attachment;filename=$projectName.zip"
          projectService
            .downloadProject(
              session.currentUserId(),
              projectId,
              includeData.getOrElse(false)
            )(session.settings())
            .map(file => (file, contentDisposition))
            .toFutureEither
        }
      }

  val downloadAllProjectsRoute =
    projectByIdEndpoint
      .in("download-all")
      .get
      .out(header(Header.contentType(MediaType.ApplicationOctetStream)))
      .out(fileBody)
      .out(header[String](HeaderNames.ContentDisposition))
      .serverLogic { session => _ =>
        val userId = session.currentUserId()
        val user = SlkMember
          .byId(userId)
          .getOrElse(
            throw new NoSuchElementException(
              s"User $userId not found"
            )
          )
        // The check is on the member's own access level, not on a project access level, and only
        // ADMIN passes.
        assert(
          user.access == SlkUserAccess.ADMIN,
          "Only admin can access this endpoint"
        )
        val contentDisposition = s"attachment;filename=garmevik-projects.zip"
        projectService
          .downloadAllProjects(userId)
          .map(file => (file, contentDisposition))
          .toFutureEither
      }

  /**
   * The endpoint description is kept apart from its server logic; uploadProjectRoute is the form
   * that is served.
   */
  val uploadProject =
    projectByIdEndpoint
      .in("upload")
      .post
      .in(multipartBody[MultipartData].description("Zip of the project files"))
      .out(stringBody)

  val uploadProjectRoute = uploadProject.serverLogic { session => arg =>
    {
      val (projectId, data) = arg
      // The space check runs before the zip is handed to the service, so an upload refused for
      // space never reaches uploadProject.
      assertUserHasEnoughSpace(session.currentUserId())
      projectService
        .uploadProject(session.currentUserId(), better.files.File(data.file.body.toPath), projectId)(session.settings())
        .map(_ => "OK")
        .toFutureEither
    }
  }

  val updatePATRoute = projectByIdEndpoint
    .in("pat")
    .put
    .in(jsonBody[String])
    .out(plainBody[Boolean])
    .serverLogic { session => input =>
      val (projectId, pat) = input
      // The token is stored for the session's project.
      projectService.updatePAT(session.currentUserId(), session.projectId(), pat).toFutureEither
    }

  val updateAiKeyRoute = projectByIdEndpoint
    .in("ai-api-key")
    .put
    .in(jsonBody[String])
    .description("comma separated provider,api_key")
    .out(setCookies)
    .out(plainBody[Boolean])
    .serverLogic { session => input =>
      val (projectId, key) = input

      // "provider,apiKey", or only "provider" to reuse the default Snowflake connection password
      val (provider, apiKey) = key.split(",").toList match {
        case p :: a :: Nil => (p, a)
        case p :: Nil =>
          val defaultConn =
            session.settings().appConfig.getDefaultConnection()
          if (defaultConn.isSnowflake())
            (p, defaultConn.options("password"))
          else
            ("", "")
        case _ => ("", "")
      }
      // a key containing "..." is not stored
      if (!apiKey.contains("...")) {
        projectService
          .updateApiKey(session.currentUserId(), session.projectId(), provider, apiKey)
          .map(res =>
            (
              sessionCookies(
                session.withAiApiCredentials(provider, apiKey)
              ),
              res
            )
          )
          .toFutureEither
      } else {
        Future.successful(
          Right((sessionCookies(session), true))
        )
      }
    }
  val removePATRoute = projectByIdEndpoint
    .in("pat")
    .delete
    .in(jsonBody[String])
    .out(plainBody[Boolean])
    .serverLogic { session => input =>
      // The PAT is cleared for the session's project.
      projectService.removePAT(session.currentUserId(), session.projectId()).toFutureEither
    }

  val removeAiKeyRoute = projectByIdEndpoint
    .in("ai-api-key")
    .delete
    .in(jsonBody[String])
    .description("comma separated provider,api_key")
    .out(setCookies)
    .out(plainBody[Boolean])
    .serverLogic { session => _ =>
      projectService
        .removeApiKey(session.currentUserId(), session.projectId())
        .map(res => (sessionCookies(session.withoutAiApiCredentials()), res))
        .toFutureEither
    }

  val isGitEnabledRoute = projectByIdEndpoint
    .in("git")
    .get
    .out(jsonBody[Boolean])
    .serverLogic { session => projectId =>
      // A path id that differs from the session's project fails the assert with an AssertionError.
      assert(projectId == session.projectId())
      projectService
        .isGitEnabled(session.currentUserId(), session.projectId())(session.settings())
        .toFutureEither
    }

  val getPATRoute = projectByIdEndpoint
    .in("pat")
    .get
    .out(plainBody[String])
    .serverLogic { session => projectId =>
      assert(projectId == session.projectId())
      projectService.getPAT(session.currentUserId(), session.projectId()).toFutureEither
    }

  val getAiApiKeyRoute = projectByIdEndpoint
    .in("ai-api-key")
    .get
    .out(plainBody[String])
    .serverLogic { session => projectId =>
      assert(projectId == session.projectId())
      projectService.getAiApiKey(session.currentUserId(), session.projectId()).toFutureEither
    }

  val getAiProvidersRoute = projectByIdEndpoint
    .in("ai-providers")
    .get
    .out(plainBody[String])
    .serverLogic { session => projectId =>
      assert(projectId == session.projectId())
      // The providers come from static API configuration; Try turns any error reading it into a
      // failure.
      Try(SlkApiSettings.apiConfig.ai.providers).toFutureEither
    }

  val listProjectMembersRoute = projectByIdEndpoint
    .in("members")
    .get
    .out(jsonBody[List[SlkProject]])
    .serverLogic { session => projectId =>
      assert(projectId == session.projectId())
      // Mapping the Options keeps absent keys as None and redacts only the keys that are present.
      def redact(project: SlkProject) =
        project.copy(
          pat = project.pat.map(p => Utils.redactKey(p)),
          ai_api_key = project.ai_api_key.map(p => Utils.redactKey(p))
        )
      projectService.members(projectId).map(_.map(redact)).toFutureEither
    }

  val updateProjectAccessRoute = projectByIdEndpoint
    .in("access")
    .put
    .in(jsonBody[SlkProject])
    .out(jsonBody[Boolean])
    .serverLogic { sessionData => input =>
      val (prId, access) = input
      // Four checks run in order. The caller must be ADMIN on the session's project, must not
      // target their own access, and the body's id must equal both the session project and the
      // path id.
      assert(
        sessionData.projectAccessLevel == SlkProjectAccess.ADMIN,
        "Only admin can access this endpoint"
      )
      assert(
        access.owner != sessionData.currentUserId(),
        "Cannot change your own rights"
      )
      assert(access.id == sessionData.projectId())
      assert(prId == access.id)
      projectService.updateProjectAccess(access).toFutureEither
    }

  /**
   * Collects the served endpoints defined above; uploadProject appears only through
   * uploadProjectRoute.
   */
  val routes = Seq(
    existsCodeRoute,
    updateProjectRoute,
    accessRoute,
    projectByIdRoute,
    markDeletedRoute,
    downloadProjectRoute,
    downloadAllProjectsRoute,
    uploadProjectRoute,
    checkValidityProjectRoute,
    createProjectRoute,
    listProjectsRoute,
    updatePATRoute,
    getPATRoute,
    getAiApiKeyRoute,
    listProjectMembersRoute,
    updateProjectAccessRoute,
    isGitEnabledRoute,
    updateAiKeyRoute,
    getAiProvidersRoute,
    removeAiKeyRoute,
    removePATRoute
  )

}
