/*
 * Gates and routes requests before the tapir endpoints run. Until the application reports it has
 * started, every request gets a 200 page saying it is starting. After that, Snowflake context
 * headers are stored. Dynamic project routes are then served from HTML files in the UI folder.
 * /docs needs Basic credentials or an api key, /test-results is limited to the session's own
 * reports, and project URLs whose id differs from the session's project are redirected. Only when
 * none of these answers does the request reach the endpoints, and a 404 from them becomes a 307 to
 * the root.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.Application
import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.SlkMember
import ai.garmevik.serve.CaffeineSettingsManager
import better.files.File
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity}
import org.apache.pekko.stream.Materializer
import org.apache.pekko.util.ByteString
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{Header, HeaderNames, StatusCode}
import sttp.monad.MonadError
import sttp.tapir.*
import sttp.tapir.model.ServerRequest
import sttp.tapir.server.interceptor.*
import sttp.tapir.server.model.ServerResponse

import java.util.Base64
import javax.naming.AuthenticationException
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

private class SessionInterceptor() extends RequestInterceptor[Future] {

  implicit val mat: Materializer = Materializer(Application.actorSystem)
  implicit val streams: PekkoStreams = PekkoStreams

  private def projectIdFromUri(uri: String): Long = {
    val PROJECTS_PREFIX = "/projects/"
    val uriWithSlash = uri + "/"
    val index = uriWithSlash.indexOf(PROJECTS_PREFIX)
    val result =
      if (index > 0 && (index + PROJECTS_PREFIX.length < uriWithSlash.length)) {
        uriWithSlash.substring(
          index + PROJECTS_PREFIX.length,
          uriWithSlash.indexOf("/", index + PROJECTS_PREFIX.length)
        )
      } else "-1"
    Try(result.toLong).getOrElse(-1L)
  }

  /**
   * Uses the first `apiKey` header and looks its member up by token. It fails both when the header
   * is absent and when no member matches.
   */
  private def handleApiKeyAuthentication(request: ServerRequest): Try[SlkMember] =
    request
      .headers("apiKey")
      .headOption
      .map { apiKey =>
        SlkMember
          .byToken(apiKey)
          .map(Success(_))
          .getOrElse(
            Failure(new AuthenticationException("Could not found slk member with given api key"))
          )
      }
      .getOrElse {
        Failure(new AuthenticationException("Could not authenticate user with api key"))
      }

  // Function to handle the Basic Auth
  def handleBasicAuthDocAuthentication(request: ServerRequest): Try[Unit] = {
    // Takes the token after the first space as Base64 and decodes it as UTF-8. It splits only at
    // the first colon, so passwords may contain colons. A missing space, bad Base64 or a missing
    // colon throws inside the Try and becomes a Failure, which flatten merges with the credential
    // check. The scheme word itself is not checked.
    request
      .headers("Authorization")
      .headOption
      .map { authorization =>
        // Extract the username and password from the Authorization header
        Try {
          val base64Credentials = authorization.split(" ")(1)
          val credentials = new String(Base64.getDecoder.decode(base64Credentials), "UTF-8")
          val parts = credentials.split(":", 2)
          val username = parts(0)
          val password = parts(1)
          if (
            username != SlkApiSettings.apiConfig.docsUser || password != SlkApiSettings.apiConfig.docsPassword
          ) {
            Failure(new AuthenticationException("Invalid credentials provided"))
          } else {
            Success(())
          }
        }.flatten
      }
      .getOrElse {
        Failure(new AuthenticationException("Could not authenticate user with Authorization token"))
      }
  }

  /** @param request
    * @return
    *   Redirect to /doc if user is authenticated and has the right to access to the doc else show
    *   login/password
    */
  private def handleDocsRequest(request: ServerRequest): Option[(StatusCode, List[Header])] = {
    // Basic credentials are tried first, then the api key. Success yields None so the request
    // continues to the endpoints; otherwise it gets a 401 whose WWW-Authenticate header makes
    // browsers prompt for a login.
    handleBasicAuthDocAuthentication(request)
      .orElse(handleApiKeyAuthentication(request))
      .map(_ => None)
      .getOrElse {
        Some(
          StatusCode.Unauthorized,
          List(Header(HeaderNames.WwwAuthenticate, "Basic realm=\"garmevik\""))
        )
      }
  }

  /** @param request
    * @return
    *   The requested report if user is authenticated and has the right to access it
    */
  private def handleTestsResultsRequest(request: ServerRequest): Option[(StatusCode, List[Header])] = {
    SessionUtils.getSessionData(request) match {
      case Some(session) =>
        val sessionProjectId = session.projectId
        val userId = session.currentUserId
        val uri = request.uri
        // Empty segments are dropped, so "/test-results/" counts as one segment and gets the
        // redirect.
        val uriPath = uri.path.filter(_.nonEmpty)

        (sessionProjectId, userId) match {
          // Negative ids mean the session has no project or user, which is answered with 403.
          case (projectId, userId) if (projectId >= 0 && userId >= 0) =>
            if (uriPath.length == 1) {
              // redirect to the report page
              // Split the code as follows: /test-results/<userId>/<projectId>/test-reports
              Some(
                StatusCode.Found,
                List(
                  Header(HeaderNames.Location, s"/test-results/${userId}/${projectId}/test-reports/index.html")
                )
              )
            } else {
              // Deeper paths must name the session's own user and then project as segments 1 and
              // 2, then its test-reports folder, and must not climb out of it (a decoded segment may
              // hold "../"); any other report or project file is forbidden.
              if (
                uriPath.length < 4 || uriPath(1) != userId.toString || uriPath(
                  2
                ) != projectId.toString || uriPath(3) != "test-reports" || uriPath.exists(_.contains(".."))
              ) {
                Some(StatusCode.Forbidden, Nil)
              } else {
                None
              }
            }
          case _ =>
            Some(StatusCode.Forbidden, Nil)
        }

      // A missing or undecodable session cookie is forbidden.
      case _ => Some(StatusCode.Forbidden, Nil)
    }
  }

  /**
   * Matches paths such as /projects/7/load/a/b. Here the path is unfiltered, so empty segments
   * count toward the length.
   */
  def isTableUri(uriPath: Seq[String]): Boolean = {
    uriPath.length == 5 && uriPath(0) == "projects" && (uriPath(2) == "domains" || uriPath(
      2
    ) == "load")
  }

  /**
   * Returns the same file whatever the path's segments are.
   */
  def tableFile(uriPath: Seq[String]): File = {
    File(SlkApiSettings.apiConfig.uiFolder) / "projects" / "[id]" / "load" / "[SubFolder]" / "[...slug].html"
  }

  def isTransformUri(uriPath: Seq[String]): Boolean = {
    uriPath.length == 4 && uriPath(0) == "projects" && uriPath(2) == "transform"
  }

  def transformFile(uriPath: Seq[String]): File = {
    File(SlkApiSettings.apiConfig.uiFolder) / "projects" / "[id]" / "transform" / "[job].html"
  }

  def isTestingUri(uriPath: Seq[String]): Boolean = {
    uriPath.length == 4 && uriPath(0) == "projects" && uriPath(2) == "testing"
  }

  def testingFile(uriPath: Seq[String]): File = {
    File(SlkApiSettings.apiConfig.uiFolder) / "projects" / "[id]" / "testing" / "[job].html"
  }

  /**
   * Matches any project path of 3 or 4 segments, including the testing and transform paths, so it
   * has to stay last in slugTesters.
   */
  def isOtherFile(uriPath: Seq[String]): Boolean = {
    (uriPath.length == 3 || uriPath.length == 4) && uriPath(0) == "projects"
  }

  /**
   * Builds the file name from request segments, e.g. /projects/7/settings gives [id]/settings.html
   * and /projects/7/a/b gives [id]/a/b.html, which is why slugFile checks that the result stays in
   * the UI folder.
   */
  def otherFile(uriPath: Seq[String]): File = {
    if (uriPath.length == 4) {
      File(SlkApiSettings.apiConfig.uiFolder) / "projects" / "[id]" / uriPath(2) / s"${uriPath(3)}.html"
    } else {
      File(SlkApiSettings.apiConfig.uiFolder) / "projects" / "[id]" / s"${uriPath(2)}.html"
    }
  }

  /**
   * find takes the first match, so order decides which file a 4-segment path gets.
   */
  private val slugTesters: List[(Seq[String] => Boolean, Seq[String] => File)] =
    List(
      (isTestingUri, testingFile),
      (isTableUri, tableFile),
      (isTransformUri, transformFile),
      (isOtherFile, otherFile)
    )

  /**
   * Both paths are made absolute and normalized so that ".." segments are resolved before the
   * check. Path.startsWith compares whole path elements, not string prefixes.
   */
  private def isInsideUiFolder(file: File): Boolean = {
    val base = File(SlkApiSettings.apiConfig.uiFolder).path.toAbsolutePath.normalize()
    file.path.toAbsolutePath.normalize().startsWith(base)
  }

  /**
   * Returns None when no tester matches or when the resolved file lies outside the UI folder.
   */
  def slugFile(uriPath: Seq[String]): Option[File] = {
    slugTesters
      .find { case (tester, _) => tester(uriPath) }
      .map { case (_, file) => file(uriPath) }
      .filter(isInsideUiFolder)
  }

  override def apply[R, B](
    responder: Responder[Future, B],
    requestHandler: EndpointInterceptor[Future] => RequestHandler[Future, R, B]
  ): RequestHandler[Future, R, B] = {
    new RequestHandler[Future, R, B] {
      override def apply(request: ServerRequest, endpoints: List[sttp.tapir.server.ServerEndpoint[R, Future]])(implicit
        monad: MonadError[Future]
      ): Future[RequestResult[B]] = {
        // Before startup, no endpoint runs and no session check happens.
        if (!Application.isAppStarted)
          monad.unit(
            RequestResult.Response(
              ServerResponse[B](
                StatusCode.Ok,
                Nil,
                Some(
                  Right[Array[Byte], HttpEntity.Strict](
                    HttpEntity.Strict(
                      ContentTypes.`text/html(UTF-8)`,
                      ByteString(
                        "<html><body><h1>Garmevik is starting, please retry in a few seconds...</h1></body></html>".getBytes
                      )
                    )
                  ).asInstanceOf[B]
                ),
                None
              )
            )
          )
        else {
          // A token is stored only when both headers are present. This happens for every request,
          // including those answered by the branches below.
          val snowflakeUser = request.header("Sf-Context-Current-User")
          val snowflakeToken = request.header("Sf-Context-Current-User-Token")
          (snowflakeUser, snowflakeToken) match {
            case (Some(snowflakeUser), Some(token)) =>
              println(s"Storing Snowflake user token for user $snowflakeUser")
              CaffeineSettingsManager.setSnowflakeUserToken(snowflakeUser, token)
            case _ =>
          }

          val uri = request.uri
          val uriPath = uri.path
          // UI files are matched first; only when none matches is the request handled by its first
          // path segment.
          val result = slugFile(uriPath) match {
            case Some(file) =>
              Some(
                RequestResult.Response(
                  ServerResponse[B](
                    StatusCode.Ok,
                    Nil,
                    Some(
                      Right[Array[Byte], HttpEntity.Strict](
                        HttpEntity.Strict(
                          ContentTypes.`text/html(UTF-8)`,
                          ByteString(file.contentAsString.getBytes())
                        )
                      ).asInstanceOf[B]
                    ),
                    None
                  )
                )
              )
            case None =>
              uriPath.headOption match {
                case Some("docs") =>
                  handleDocsRequest(request).map { case (status, headers) =>
                    RequestResult.Response(
                      ServerResponse[B](
                        status,
                        headers,
                        None,
                        None
                      )
                    )
                  }
                case Some("test-results") =>
                  handleTestsResultsRequest(request).map { case (status, headers) =>
                    RequestResult.Response(
                      ServerResponse[B](
                        status,
                        headers,
                        None,
                        None
                      )
                    )
                  }
                // CLI paths skip the project redirect below.
                case Some("cli") =>
                  // Nothing to do
                  None
                // Requests without decodable session data give None here and go straight to the
                // endpoints.
                case _ =>
                  // Check if the project id in the session is different from the one in the URI
                  // If so redirect to the one in the session
                  SessionUtils.getSessionData(request).flatMap { session =>
                    val sessionProjectId = session.projectId
                    val uri = request.uri.toString()
                    val uriProjectId = projectIdFromUri(uri)
                    // Redirects only when both ids are known and differ, e.g. session project 3
                    // and URI /projects/5/jobs give a 302 to /projects/3/overview.
                    if (
                      sessionProjectId >= 0 && uriProjectId >= 0 && sessionProjectId != uriProjectId
                    ) {
                      val newUri = s"/projects/$sessionProjectId/overview"
                      Some(
                        RequestResult.Response(
                          ServerResponse[B](
                            StatusCode.Found,
                            List(
                              Header(HeaderNames.Location, newUri)
                            ),
                            None,
                            None
                          )
                        )
                      )
                    } else None
                  }
              }
          }
          result match {
            case Some(response) =>
              monad.unit(response)
            case None =>
              requestHandler(EndpointInterceptor.noop)(request, endpoints)
                .map {
                  // A 404 from the endpoints is replaced by a redirect to the root; other
                  // responses and failures pass through.
                  case RequestResult.Response(response) if response.code == StatusCode.NotFound =>
                    RequestResult.Response(
                      ServerResponse[B](
                        StatusCode.TemporaryRedirect,
                        List(
                          Header(HeaderNames.Location, "/")
                        ),
                        None,
                        None
                      )
                    )
                  case other: RequestResult.Response[B]  => other
                  case failure: RequestResult.Failure => failure
                }
          }
        }
      }
    }
  }
}
