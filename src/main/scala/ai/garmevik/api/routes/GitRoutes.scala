/*
 * Exposes Git operations on the current project as HTTP endpoints under the "git" path of
 * secureEndpoint. Each handler receives the session data from that secured base, takes the current
 * user id and project id from it, and passes them with any request input to a single shared
 * GitService. The service result is turned into the server's Future of Either through
 * toFutureEither. Every endpoint is then gathered in routes for registration.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.services.{GitBranches, GitService, GitStatus}
import ai.garmevik.utils.ProcessRunner.CommandOutput
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._

class GitRoutes extends SlkRoute {

  val service = new GitService
  /**
   * Inside this class this private val shadows tapir's own endpoint from the wildcard import, so
   * every route below extends the secured "git" base rather than a bare endpoint.
   */
  private val endpoint = secureEndpoint.in("git").tags(List("Git"))

  private val statusRoute =
    endpoint.in("status").get.out(jsonBody[GitStatus]).serverLogic { sessionData => _ =>
      service.status(sessionData.currentUserId(), sessionData.projectId()).toFutureEither
    }

  private val stageRoute =
    endpoint
      .in("stage")
      .in(plainBody[String].description("comma separated list of files"))
      .post
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => (path: String) =>
        service.stage(sessionData.currentUserId(), sessionData.projectId(), path).toFutureEither
      }

  private val logRoute =
    endpoint
      .in("log")
      .in(query[String]("format").description("short or long"))
      .get
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => (format: String) =>
        service.log(sessionData.currentUserId(), sessionData.projectId(), format).toFutureEither
      }

  private val unstageRoute =
    endpoint
      .in("unstage")
      .in(plainBody[String].description("comma separated list of files"))
      .post
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => (path: String) =>
        service.unstage(sessionData.currentUserId(), sessionData.projectId(), path).toFutureEither
      }

  private val checkoutRoute =
    endpoint
      .in("checkout")
      .in(query[String]("branch").description("Checkout existing branch"))
      .post
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => (branch: String) =>
        service.checkout(sessionData.currentUserId(), sessionData.projectId(), branch).toFutureEither
      }

  private val branchDeleteRoute =
    endpoint
      .in("branch")
      .in(query[String]("branch").description("Delete local branch"))
      .delete
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => (branch: String) =>
        service.branchDelete(sessionData.currentUserId(), sessionData.projectId(), branch).toFutureEither
      }

  private val getTagsRoute =
    endpoint
      .in("tag")
      .get
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => _ =>
        service.tag(sessionData.currentUserId(), sessionData.projectId()).toFutureEither
      }

  private val checkoutNewBranchRoute =
    endpoint
      .in("branch")
      .in(query[String]("branch").description("Create new branch and checkout"))
      .post
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => (branch: String) =>
        service.branchNew(sessionData.currentUserId(), sessionData.projectId(), branch).toFutureEither
      }

  private val rollbackRoute =
    endpoint
      .in("rollback")
      .in(query[String]("path").description("Rollback unstaged file"))
      .post
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => (file: String) =>
        service.rollback(sessionData.currentUserId(), sessionData.projectId(), file).toFutureEither
      }

  private val showRoute =
    endpoint
      .in("show")
      .in(query[String]("path").description("file path"))
      .in(query[Option[String]]("revision").description("revision (HEAD ..."))
      .post
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData =>
        { case (file: String, revision: Option[String]) =>
          // The service takes revision before file, the reverse of the query order, so keep the
          // argument order when changing either side.
          service.show(sessionData.currentUserId(), sessionData.projectId(), revision, file).toFutureEither
        }
      }

  /**
   * With push = false the commit stays local, and /git/push sends it.
   */
  private val commitRoute =
    endpoint
      .in("commit")
      .in(query[String]("message").description("Commit message"))
      .post
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => (message: String) =>
        // The push flag is fixed here, so a client cannot commit and push in one call.
        service.commit(sessionData.currentUserId(), sessionData.projectId(), message, push = false).toFutureEither
      }

  private val pushRoute =
    endpoint.in("push").post
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => _ =>
        service.push(sessionData.currentUserId(), sessionData.projectId()).toFutureEither
      }

  private val branchesRoute =
    endpoint.in("branches").get
      .out(jsonBody[GitBranches])
      .serverLogic { sessionData => _ =>
        service.branchList(sessionData.currentUserId(), sessionData.projectId()).toFutureEither
      }

  private val pullRoute =
    endpoint.in("pull").get
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => _ =>
        service.pull(sessionData.currentUserId(), sessionData.projectId()).toFutureEither
      }

  private val behindRoute =
    endpoint.in("behind").get
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData => _ =>
        service.behind(sessionData.currentUserId(), sessionData.projectId()).toFutureEither
      }

  private val resolveRoute =
    endpoint
      .in("resolve")
      .in(path[String]("with").description("mine, theirs or manual"))
      .in(paths.description("path of the file"))
      .in(jsonBody[Option[String]])
      .post
      .out(jsonBody[CommandOutput])
      .serverLogic { sessionData =>
        { case (wth, path, body) =>
          // path segments are joined back into a relative file path
          service.resolve(sessionData.currentUserId(), sessionData.projectId(), wth, path.mkString("/"), body).toFutureEither
        }
      }

  /**
   * Being lazy, the sequence is built on first access, after the constructor has set every route
   * val above. A route left out of this list is never registered.
   */
  lazy val routes =
    Seq(
      branchesRoute,
      statusRoute,
      logRoute,
      stageRoute,
      unstageRoute,
      commitRoute,
      checkoutNewBranchRoute,
      pushRoute,
      checkoutRoute,
      pullRoute,
      branchDeleteRoute,
      resolveRoute,
      rollbackRoute,
      behindRoute,
      showRoute,
      getTagsRoute
    )
}
