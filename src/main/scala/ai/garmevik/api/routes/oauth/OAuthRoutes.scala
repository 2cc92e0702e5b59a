/*
 * Builds the Tapir endpoints that sign a user in through an OAuth2 provider, handle the provider's
 * callback, and sign the user out. Sign-in makes a random state, keeps it in a short-lived cookie,
 * and redirects to the provider with that state. The callback first checks that the cookie and the
 * returned state match, then exchanges the code for a token, fetches the user's profile, registers
 * the member, and sets the session cookies. The sign-out routes only replace the session cookies,
 * and one of them also redirects to "/".
 */
package ai.garmevik.api.routes.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model.*
import ai.garmevik.api.routes.SlkRoute
import ai.garmevik.api.services.oauth.StandardOAuth2Service
import ai.garmevik.api.utils.CookieUtils
import com.github.scribejava.core.model.Verb.GET
import com.github.scribejava.core.model.{OAuth2AccessToken, OAuthRequest}
import com.typesafe.scalalogging.StrictLogging
import org.apache.commons.lang.StringUtils.capitalize
import sttp.model.headers.{Cookie, CookieWithMeta}
import sttp.model.{HeaderNames, StatusCode, Uri}
import sttp.tapir.*
import sttp.tapir.server.ServerEndpoint

import java.util.UUID
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.Try

/** Provides login / logout routes for an OAuth provider
  */
trait OAuthRoutes extends SlkRoute with StrictLogging {

  /** OAuth API to use
    */
  val service: StandardOAuth2Service
  /**
   * Path segment after "auth" and part of the tag, so "github" gives routes under auth/github and
   * the tag "Auth with Github".
   */
  val name: String

  /** Logs out the user by invalidating the session cookies.
    */
  lazy protected val signOutRoute: ServerEndpoint.Full[
    Unit,
    Unit,
    Unit,
    ErrorInfo,
    List[sttp.model.headers.CookieWithMeta],
    Any,
    Future
  ] =
    unsecureEndpoint
      .in("auth")
      .tags(List("Auth"))
      .in("signout")
      .out(setCookies)
      .serverLogic(_ => {
        logger.info(s"Signing out ...")
        Try {
          // Try captures anything invalidation throws, so it goes through toFutureEither instead
          // of escaping the handler.
          CookieUtils.invalidateSessionCookies()
        }.toFutureEither
      })

  /** Logs out the user by invalidating the session cookies and redirects to the root path.
    */
  lazy protected val redirectAndSignOutRoute: ServerEndpoint.Full[
    Unit,
    Unit,
    Unit,
    ErrorInfo,
    (List[sttp.model.headers.CookieWithMeta], String),
    Any,
    Future
  ] =
    unsecureEndpoint
      .in("auth")
      .tags(List("Auth"))
      .in("redirect")
      .in("signout")
      .out(setCookies)
      .out(statusCode(StatusCode.TemporaryRedirect))
      .out(header[String](HeaderNames.Location))
      .serverLogic(_ => {
        logger.info(s"Signing out ...")
        Try {
          // The pair fills the setCookies output first, then the Location header, sending the
          // browser to "/".
          CookieUtils.invalidateSessionCookies() -> "/"
        }.toFutureEither
      })
  
  /**
   * Base shared by the sign-in and callback routes.
   */
  lazy val endpoint: sttp.tapir.Endpoint[
    Unit,
    Unit,
    Unit,
    Unit,
    Any
  ] = apiEndpoint.in("auth").in(name).tags(List(s"Auth with ${capitalize(name)}"))

  /** Redirect the user to OAuth provider login page
    */
  private lazy val signInRoute: ServerEndpoint.Full[
    Unit,
    Unit,
    Unit,
    Unit,
    (List[sttp.model.headers.CookieWithMeta], String),
    Any,
    Future
  ] =
    endpoint
      .in("signin")
      .out(statusCode(StatusCode.TemporaryRedirect))
      .out(setCookies)
      .out(header[String](HeaderNames.Location))
      .serverLogicSuccess(_ =>
        Future {
          logger.info(s"Signin of ${service.NETWORK_NAME} ...")
          // The mode is compared in upper case, so "saas" passes. The exception fails the Future,
          // and no redirect or state cookie is produced.
          if (!Set("CLOUD", "ALL", "SAAS").contains(SlkApiSettings.apiConfig.apiMode.toUpperCase)) {
            throw new Exception("Cloud is not enabled")
          }
          val (state, stateCookie) = OAuthRoutes.newState()
          // The state goes to the provider as an extra query parameter, and the provider returns
          // it to the callback, where checkState compares it with the cookie.
          val authorizationUrl = s"${service.getAuthorizationUrl()}&state=$state"
          logger.info(s"Redirecting to $authorizationUrl")
          List(stateCookie) -> authorizationUrl
        }
      )

  /** Called by OAuth provider
    */
  private lazy val callbackRoute: ServerEndpoint.Full[
    Unit,
    Unit,
    (String, List[sttp.model.headers.Cookie], sttp.model.Uri),
    Unit,
    (List[sttp.model.headers.CookieWithMeta], String),
    Any,
    Future
  ] =
    endpoint
      .in("callback")
      .in(query[String]("code"))
      .in(cookies)
      .in(extractFromRequest(_.uri))
      .out(statusCode(StatusCode.TemporaryRedirect))
      .out(setCookies)
      .out(header[String](HeaderNames.Location))
      .serverLogicSuccess { case (code, requestCookies, requestUri) =>
        handleResultTapir {
          Try {
            // This runs before the code exchange, so a forged or stale callback throws before any
            // token is requested.
            OAuthRoutes.checkState(requestCookies, requestUri)
            val accessToken: OAuth2AccessToken = service.getAccessToken(code)

            val request: OAuthRequest = new OAuthRequest(GET, service.PROTECTED_RESOURCE_URL)
            service.signRequest(accessToken, request)
            val response = service.execute(request)
            val responseBody = response.getBody
            logger.info(responseBody)
            // Null profile values are dropped and the rest become strings, so {"id":42,"bio":null}
            // gives Map("id" -> "42").
            val userInfo: Map[String, String] = SlkApiSettings.jsonMapper
              .readValue(responseBody, classOf[Map[String, Object]])
              .filter(_._2 != null)
              .map { case (key, value) => key -> value.toString }
            val sessionData = SessionData.build(service.NETWORK_NAME, userInfo)
            val slkMember: SlkMember = service.registerUser(sessionData)
            // Adds the member id, access level and API token from registration to the provider
            // tokens, and the session cookies are built from all of this.
            val sessionDataComplete = sessionData
              .withMemberId(slkMember.id)
              .withAccessLevel(slkMember.access)
              .withApiToken(slkMember.token)
              .withAccessToken(accessToken.getAccessToken)
              .withExpiresIn(accessToken.getExpiresIn.longValue)
              .withRefreshToken(accessToken.getRefreshToken)
            SlkMember.updateLoggedIn(slkMember.id)
            SlkLogin.log(slkMember.email)

            // The first element sets the session cookies, and the second is the Location, with
            // ?login=success appended to the request's URL prefix.
            CookieUtils.sessionCookies(sessionDataComplete) ->
            s"${SlkApiSettings.urlPrefix(requestUri)}?login=success"
          }
        }
      }

  /**
   * Exposes all four endpoints, and the refinement only widens their types so they fit one Seq.
   */
  lazy val routes: Seq[
    ServerEndpoint[Any, Future] {
      type ERROR_OUTPUT >: Unit with ErrorInfo
      type INPUT >: (String, List[sttp.model.headers.Cookie], sttp.model.Uri) with Unit
      type OUTPUT >: (List[sttp.model.headers.CookieWithMeta], String) with String with List[sttp.model.headers.CookieWithMeta] <: java.io.Serializable
      type PRINCIPAL <: Unit
      type SECURITY_INPUT <: Unit
    }
  ] = Seq(
    signOutRoute,
    redirectAndSignOutRoute,
    signInRoute,
    callbackRoute
  )
}

object OAuthRoutes {
  /**
   * Name that newState writes and checkState reads, so the two must agree.
   */
  private val StateCookie = "_oauthstate"

  /** A random state for the provider's sign-in page, and the cookie that keeps it in this browser for ten minutes. */
  def newState(): (String, CookieWithMeta) = {
    val state = UUID.randomUUID().toString
    // Lasts 600 seconds. SameSite Lax still sends it on the top-level GET redirect back from the
    // provider, and httpOnly keeps it from page scripts.
    state -> CookieWithMeta(
      StateCookie,
      state,
      maxAge = Some(600),
      path = Some("/"),
      secure = CookieUtils.cookieConfig.secure,
      httpOnly = true,
      sameSite = Some(Cookie.SameSite.Lax)
    )
  }

  /** A callback must bring back the state of the sign-in begun in the same browser. */
  def checkState(cookies: List[Cookie], requestUri: Uri): Unit = {
    // Option of the cookie value, None when the browser brought no state cookie.
    val state = cookies.find(_.name == StateCookie).map(_.value)
    // The isEmpty test matters because None == None would otherwise pass when both are absent. A
    // cookie "abc" with query state "abc" passes, and a missing or different query state throws.
    if (state.isEmpty || state != requestUri.params.get("state"))
      throw new Exception("Invalid OAuth state: sign in again")
  }
}
