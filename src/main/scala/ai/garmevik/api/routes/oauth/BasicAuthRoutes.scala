/*
 * Serves HTTP endpoints for password sign-in, API-token sign-in, signup, magic codes, password
 * changes and sign-out as tapir server routes. Each route delegates its work to one
 * BasicAuthService instance. The sign-in and signup-finish routes pass the returned member to
 * newUserSession, which builds the session cookies and the JSON reply. Service results come back
 * as Try values and are adapted to the future-of-either shape that server logic returns.
 */
package ai.garmevik.api.routes.oauth

import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model.{BasicSessionData, SlkLogin, SlkMember}
import ai.garmevik.api.routes.{PasswordUpdateRequest, SlkRoute}
import ai.garmevik.api.services.oauth.BasicAuthService
import ai.garmevik.api.utils.CookieUtils
import com.typesafe.scalalogging.StrictLogging
import sttp.model.StatusCode
import sttp.model.headers.CookieWithMeta
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson.jsonBody
import sttp.tapir._

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

class BasicAuthRoutes extends SlkRoute with StrictLogging {

  /**
   * Built once from the inherited apiSettings, and shared by every route below.
   */
  val basicAuthService = new BasicAuthService(apiSettings)

  /**
   * Prefix for the unauthenticated routes: paths start with auth/basic, and errors are encoded as
   * ErrorInfo.
   */
  private lazy val serviceEndpoint: Endpoint[Unit, Unit, ErrorInfo, Unit, Any] =
    unsecureEndpoint
      .in("auth")
      .in("basic")
      .tags(List("Auth with email/password"))

  private lazy val signOutEndpoint =
    serviceEndpoint
      .in("signout")
      .in(cookies)
      .out(statusCode(StatusCode.TemporaryRedirect))
      .out(setCookies)
      .out(header[String]("Location"))

  private lazy val signOutRoute =
    // The request cookies are ignored. The reply is a redirect with invalidating Set-Cookie
    // headers and Location "/", and the pair order matches the setCookies-then-header outputs.
    signOutEndpoint.serverLogic { _ =>
      Try(CookieUtils.invalidateSessionCookies() -> "/").toFutureEither
    }

  private lazy val userPasswordSignInRoute = {
    serviceEndpoint.post
      .in("signin")
      .in(
        jsonBody[ai.garmevik.api.routes.oauth.SignInRequest]
      )
      .out(setCookies)
      .out(jsonBody[SignInResponse])
      .serverLogic { request =>
        // A failed credential check passes through unchanged as the error, so only a verified
        // member is logged and given a session.
        basicAuthService.userPasswordSignin(request) match {
          case Failure(exception) =>
            TryToFutureEither(Failure(exception)).toFutureEither
          case Success(member) =>
            // Logging runs before the session is built, so a login is recorded even if
            // newUserSession then throws.
            SlkLogin.log(member.email) // login
            TryToFutureEither(Try(newUserSession(member))).toFutureEither
        }
      }
  }

  private lazy val tokenSignInRoute = {
    serviceEndpoint.post
      .in("api-key-signin")
      .in(header[String]("Authorization"))
      .out(setCookies)
      .out(jsonBody[SignInResponse])
      .serverLogic { authorization =>
        // Expects a header like "Bearer abc". Splitting on spaces gives ["Bearer", "abc"], the
        // scheme is compared in lower case, and the token is "abc".
        val parts = authorization.split(' ')
        assert(parts(0).trim.toLowerCase() == "bearer")
        val token = parts(1).trim
        // Unlike password sign-in, a successful token sign-in records no SlkLogin entry.
        basicAuthService.tokenSignin(token) match {
          case Failure(exception) =>
            TryToFutureEither(Failure(exception)).toFutureEither
          case Success(member) =>
            TryToFutureEither(Try(newUserSession(member))).toFutureEither
        }
      }
  }

  private lazy val signupRoute = {
    serviceEndpoint.post
      .in("signup")
      .in(
        jsonBody[ai.garmevik.api.routes.oauth.SignInRequest]
      )
      .in("start")
      .out(jsonBody[String])
      .serverLogic { request =>
        // The service's string result is the whole reply, and this step sets no cookies. The URL
        // is still signup/start, because the body input does not add a path segment.
        TryToFutureEither(basicAuthService.signupStart(request)).toFutureEither
      }
  }

  private lazy val demoFinishSignupRoute = {
    serviceEndpoint.post
      .in("signup")
      .in("demo-finish")
      .in(
        jsonBody[ai.garmevik.api.routes.oauth.SignInRequest]
      )
      .out(setCookies)
      .out(jsonBody[SignInResponse])
      .serverLogic { request =>
        basicAuthService.demoSignupFinish(request) match {
          case Failure(exception) =>
            TryToFutureEither(Failure(exception)).toFutureEither
          case Success(_) =>
            // After a successful demo signup, the session belongs to a fixed account looked up by
            // email, not to the requester. A missing account becomes a Failure inside Try and
            // reaches the client as an error.
            val member = Try(
              SlkMember
                .byEmail("admin@localhost.local")
                .getOrElse(throw new Exception("Should never happen: User admin@localhost.local not found"))
            )
            TryToFutureEither(member.map(newUserSession)).toFutureEither
        }
      }
  }

  private lazy val finishSignupRoute = {
    serviceEndpoint.post
      .in("signup")
      .in("finish")
      .in(
        jsonBody[ai.garmevik.api.routes.oauth.SignInRequest]
      )
      .out(setCookies)
      .out(jsonBody[SignInResponse])
      .serverLogic { request =>
        // On failure, map passes the Failure through, and on success it turns the member into
        // cookies plus a response.
        val member = basicAuthService.signupFinish(request)
        TryToFutureEither(member.map(newUserSession)).toFutureEither
      }
  }

  private lazy val magicCodeRoute =
    serviceEndpoint
      .in("magic")
      .in(query[String]("email"))
      .get
      .out(jsonBody[String])
      .serverLogic { email =>
        TryToFutureEither(basicAuthService.sendMagicCode(None, email)).toFutureEither
      }

  private lazy val updatePasswordRoute =
    // Uses the secured endpoint, so the logic gets the session before the body, and the path is
    // auth/password rather than auth/basic.
    secureEndpoint.post
      .in("auth")
      .in("password")
      .in(jsonBody[PasswordUpdateRequest])
      .out(jsonBody[Boolean])
      .serverLogic { session => passwordUpdateRequest =>
        // A body email that differs from the session's throws before any update, and the message
        // shows both values.
        assert(
          session.email == passwordUpdateRequest.email,
          s"session.email == passwordUpdateRequest.email ? ${session.email} == ${passwordUpdateRequest.email}"
        )
        TryToFutureEither(basicAuthService.update(passwordUpdateRequest)).toFutureEither
      }

  private def newUserSession(member: SlkMember): (List[CookieWithMeta], SignInResponse) = {
    // The session starts with email and verified_email set to "true", and the member's id, access
    // level and API token are added next.
    val sessionData = BasicSessionData(
      mutable.Map("email" -> member.email, "verified_email" -> "true")
    )
    val sessionDataWithMemberId = sessionData
      .withMemberId(member.id)
      .withAccessLevel(member.access)
      .withApiToken(member.token)
    // Cookies come first and the response second, matching the output order on the sign-in
    // endpoints.
    CookieUtils.sessionCookies(sessionDataWithMemberId) -> SignInResponse(member.email, verified_email = true)
  }

  lazy val routes = Seq(
    magicCodeRoute,
    userPasswordSignInRoute,
    signupRoute,
    finishSignupRoute,
    updatePasswordRoute,
    tokenSignInRoute,
    signOutRoute
  )
}
