/*
 * Implements three sign-in flows under auth/<network name> plus a connectivity check. The signin
 * route issues a state cookie and redirects the browser to the Snowflake OAuth authorization URL.
 * The callback route verifies that state, exchanges the returned code for tokens, registers the
 * user, and redirects with session cookies. The token route trusts a user and token pair taken
 * from request headers, matches the token against a cached value, auto-provisions the member and
 * opens a session. The companion object opens a JDBC connection with an OAuth token and runs read,
 * create and drop statements.
 */
package ai.garmevik.api.routes.oauth

import ai.garmevik.api.config.SlkApiSettings.apiConfig
import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model._
import ai.garmevik.api.routes.SlkRoute
import ai.garmevik.api.services.oauth.SnowflakeAuthService
import ai.garmevik.api.services.UsersService
import ai.garmevik.api.utils.CookieUtils.sessionCookies
import ai.garmevik.api.utils.MultiDbUtils
import ai.garmevik.serve.CaffeineSettingsManager
import ai.garmevik.utils.Utils
import com.typesafe.scalalogging.StrictLogging
import org.apache.commons.lang.StringUtils
import sttp.model.headers.{Cookie, CookieWithMeta}
import sttp.model.{HeaderNames, StatusCode}
import sttp.tapir._
import sttp.tapir.server.ServerEndpoint

import java.sql.DriverManager
import java.util.Properties
import scala.concurrent.Future
import scala.util.Try

/**
 * Every route shares one SnowflakeAuthService, which supplies the network name used in paths, tags
 * and session data.
 */
class SnowflakeOAuthRoutes(settings: SlkApiSettings) extends SlkRoute with StrictLogging {
  private val service = new SnowflakeAuthService(settings)
  /**
   * Lazy base endpoint that all three routes extend, so each path starts with auth/<NETWORK_NAME>
   * and is grouped under one capitalized tag.
   */
  private lazy val authEndpoint = unsecureEndpoint
    .in("auth")
    .in(service.NETWORK_NAME)
    .tags(List(s"Auth with ${StringUtils.capitalize(service.NETWORK_NAME)}"))

  /**
   * Must be called before the callback route, because the state cookie set here is what the
   * callback checks.
   */
  private lazy val signInRoute: ServerEndpoint.Full[Unit, Unit, sttp.model.Uri, ErrorInfo, (List[CookieWithMeta], String), Any, Future] = {
    authEndpoint
      .in("signin")
      .in(extractFromRequest[sttp.model.Uri](_.uri))
      .out(statusCode(StatusCode.TemporaryRedirect))
      .out(setCookies)
      .out(header[String](HeaderNames.Location))
      .serverLogic[Future] { requestUri =>
        logger.info(s"Signin to Snowflake ...")
        // The mode is upper-cased before the test, so "saas" or "Cloud" pass just like "SAAS" or
        // "CLOUD".
        if (!Set("CLOUD", "ALL", "SAAS").contains(apiConfig.apiMode.toUpperCase())) {
          throw new Exception("Cloud is not enabled")
        }
        val app = SlkPlatform.load().getOrElse {
          throw new Exception("Snowflake Application not found")
        }
        // The state goes into the authorization URL and its cookie goes back to the browser, so
        // the provider echoes the same value to the callback.
        val (state, stateCookie) = OAuthRoutes.newState()
        // The state is appended with "&", so the URL from oauthUrl must already carry a query
        // string.
        val authorizationUrl =
          service.oauthUrl(
            app.sf_account,
            app.sf_client_id,
            SlkApiSettings.snowflakeCallbackUrl(requestUri)
          ) + s"&state=$state"
        logger.info(s"Redirecting to $authorizationUrl")
        Try(List(stateCookie) -> authorizationUrl).toFutureEither
      }
  }

  /**
   * Receives the provider redirect carrying the code; the request URI is needed both for the state
   * check and to rebuild the identical redirect URI for the token exchange.
   */
  private lazy val callbackRoute: ServerEndpoint.Full[Unit, Unit, (String, List[Cookie], sttp.model.Uri), ErrorInfo, ( List[CookieWithMeta], String), Any, Future] = {
    authEndpoint
      .in("callback")
      .in(query[String]("code"))
      .in(cookies)
      .in(extractFromRequest[sttp.model.Uri](_.uri))
      .out(statusCode(StatusCode.TemporaryRedirect))
      .out(setCookies)
      .out(header[String](HeaderNames.Location))
      .serverLogicSuccess[Future] { case (code, requestCookies, requestUri) =>
        val app = SlkPlatform.load().getOrElse {
          throw new Exception("Snowflake Application not found")
        }
        handleResultTapir {
          Try {
            // The state is checked before any token request, so a callback without the matching
            // cookie never reaches the provider.
            OAuthRoutes.checkState(requestCookies, requestUri)
            val responseAsMap: Map[String, Any] = service.getAccessToken(
              app.sf_account,
              code,
              SlkApiSettings.snowflakeCallbackUrl(requestUri),
              app.sf_client_id,
              app.sf_client_secret
            )
            // The service reports failure through sl_* keys rather than by throwing, so the three
            // values are turned into one exception that the Try captures.
            if (responseAsMap.contains("sl_error")) {
              throw new Exception(
                s"""Error during authentication:
                  |HTTP ${responseAsMap("sl_code")}
                  |Status: ${responseAsMap("sl_status")}
                  |Error: ${responseAsMap("sl_error")}""".stripMargin
              )
            }
            // These four keys are read with apply, so a missing one throws NoSuchElementException
            // inside the Try; the name fields fall back to "".
            val username: String = responseAsMap("username").toString
            val accessToken: String = responseAsMap("access_token").toString
            val refreshToken: String = responseAsMap("refresh_token").toString
            val expires_in: String = responseAsMap("expires_in").toString
            val user_first_name: String = responseAsMap.getOrElse("user_first_name", "").toString
            val user_last_name: String = responseAsMap.getOrElse("user_last_name", "").toString
            // Example: first "Ada" and last "" gives "Ada " with a trailing space; only when both
            // are empty does the username become the display name.
            val displayName = if (user_first_name.isEmpty && user_last_name.isEmpty) {
              username
            } else {
              s"$user_first_name $user_last_name"
            }
            responseAsMap.toList.foreach { case (k, v) =>
            }
            val userInfo = Map(
              "username"    -> username,
              "displayName" -> displayName,
              "email"       -> s"$username@${app.sf_account}.snowflakecomputing.com",
              "network"     -> service.NETWORK_NAME
            )
            val sessionData = SessionData.build(service.NETWORK_NAME, userInfo)
            val slkMember = service.registerUser(sessionData)
            // expires_in.toLong throws on a non-numeric value, and the Try inside
            // handleResultTapir captures it like any other failure.
            val sessionDataComplete = sessionData
              .withMemberId(slkMember.id)
              .withAccessLevel(slkMember.access)
              .withAccessToken(accessToken)
              .withExpiresIn(expires_in.toLong)
              .withRefreshToken(refreshToken)
              .withSnowflakeAccount(app.sf_account)
              .withSnowflakeUser(username)
            SlkMember.updateLoggedIn(slkMember.id)
            (
              sessionCookies(sessionDataComplete),
              s"${SlkApiSettings.urlPrefix(requestUri)}?login=success"
            )
          }
        }
      }
  }

  private def existsUser(email: String): Boolean = {
    SlkMember.byEmail(email).isDefined
  }

  private def countUsers(): Int = {
    SlkMember.all().size
  }

  /**
   * Sign-in for requests whose user and token arrive as Sf-Context-Current-User headers rather
   * than through the browser OAuth redirect.
   */
  private lazy val nativeAppTokenRoute
      : ServerEndpoint.Full[Unit, Unit, (Option[String], Option[String], sttp.model.Uri), ErrorInfo, (List[
        CookieWithMeta
      ], String), Any, Future] = {
    authEndpoint
      .in("token")
      .in(header[Option[String]]("Sf-Context-Current-User"))
      .in(header[Option[String]]("Sf-Context-Current-User-Token"))
      .in(extractFromRequest[sttp.model.Uri](_.uri))
      .out(statusCode(StatusCode.TemporaryRedirect))
      .out(setCookies)
      .out(header[String](HeaderNames.Location))
      .serverLogicSuccess[Future] { case (ingressUser, ingressToken, requestUri) =>
        logger.info(s"Token based signin to Snowflake for user $ingressUser...")
        val result: Try[(List[CookieWithMeta], String)] = Try {
          (ingressUser, ingressToken) match {
            case (Some(user), Some(token)) =>
              val tokenFile = MultiDbUtils.spcsTokenFile
              val tokenKeyPair = s"${tokenFile.contentAsString}.$token"
              // The header token must equal the value cached for that user; a different value and
              // a missing value each fail with their own message.
              val storedToken = CaffeineSettingsManager.getSnowflakeUserToken(user)
              storedToken match {
                case Some(t) if t == token => // ok
                case Some(t) =>
                  throw new Exception(
                    s"Invalid token for user $user. Please login again through the web interface"
                  )
                case None =>
                  throw new Exception(
                    s"No token found for user $user. Please login once through the web interface"
                  )
              }
              logger.info(s"******* Token match for user $user")

              val snowflakeAccount = System.getenv("SNOWFLAKE_ACCOUNT")
              val email = s"$user@$snowflakeAccount.snowflakecomputing.app"
              // A member is created only on first sight of this e-mail, with a fresh token from
              // UsersService.
              if (!existsUser(email)) {
                val tokenString: String = new UsersService().createToken()
                val userAccess =
                  // The role is ADMIN only when exactly one member already exists before this
                  // insert; with zero or two or more existing members the new one gets WRITE.
                  if (countUsers() == 1) {
                    logger.info(s"First user $email. Auto creating it as admin")
                    SlkUserAccess.ADMIN
                  } else {
                    logger.info(s"Auto creating user $email as user")
                    SlkUserAccess.WRITE
                  }
                val member = SlkMember(0, user, email, userAccess, registered = true, tokenString)
                SlkMember.create(member)
              }
              // The member is read back by e-mail so the session uses the stored id rather than
              // the 0 passed to create.
              SlkMember.byEmail(email) match {
                case Some(member) =>
                  val sessionData = SessionData
                    .build(
                      service.NETWORK_NAME,
                      Map(
                        "username"    -> user,
                        "displayName" -> user,
                        "email"       -> email,
                        "network"     -> service.NETWORK_NAME
                      )
                    )
                    .withMemberId(member.id)
                    .withAccessLevel(member.access)
                    .withAccessToken(token)
                    .withSnowflakeUser(user)
                    .withSnowflakeAccount(snowflakeAccount)
                  SlkLogin.log(member.email)
                  SlkMember.updateLoggedIn(member.id)
                  (
                    sessionCookies(sessionData),
                    s"${SlkApiSettings.urlPrefix(requestUri)}?login=success"
                  )
                case None =>
                  throw new Exception(s"User $email not found")
              }
            // With neither header present this message is used; with only one of them the next
            // case asks for both.
            case (None, None) =>
              throw new Exception("Sf-Context-Current-User header not found")
            case _ =>
              throw new Exception(
                "Both Sf-Context-Current-User and Sf-Context-Current-User-Token headers must be provided"
              )
          }
        }
        handleResultTapir(result)
      }
  }

  /**
   * Exposes the three endpoints; the lazy vals are built on first access of this sequence.
   */
  lazy val routes = Seq(
    signInRoute,
    callbackRoute,
    nativeAppTokenRoute
  )
}

object SnowflakeOAuthRoutes {
  /**
   * Opens a connection as ingressUser with the OAuth access token as password, using fixed
   * warehouse, database and schema values.
   */
  def runHealthCommand(ingressUser: String, accessToken: String): Unit = {
    val properties = new Properties()
    Map(
      "authenticator" -> "oauth",
      "password"      -> accessToken,
      "account"       -> MultiDbUtils.SNOWFLAKE_ACCOUNT,
      "warehouse" -> "compute_wh",
      "db"        -> "garmevik1",
      "schema"    -> "starbake",
      "user"      -> ingressUser,
      "tracing"   -> "ALL",
      "url" -> s"jdbc:snowflake://${MultiDbUtils.SNOWFLAKE_HOST}:${MultiDbUtils.SNOWFLAKE_PORT}",
      "driver" -> "net.snowflake.client.jdbc.SnowflakeDriver",
      "preActions" -> (s"ALTER SESSION SET QUERY_TAG = 'garmevik'" +
        s";ALTER SESSION SET TIMESTAMP_TYPE_MAPPING = 'TIMESTAMP_LTZ'" +
        s";ALTER SESSION SET QUOTED_IDENTIFIERS_IGNORE_CASE = true")
    ).foreach { case (k, v) =>
      // the access token is never printed
      val shown = if (k == "password") "****" else v
      println(s"Snow Health: Setting property $k=$shown")
      properties.put(k, v)
    }
    // withResources wraps the connection so that it is handed back once the block finishes.
    Utils.withResources(
      DriverManager.getConnection(properties.getProperty("url"), properties)
    ) { conn =>
      val statement = conn.createStatement()
      val rs = statement.executeQuery("SELECT count(*) FROM AUDIT.AUDIT")
      // rs.next() moves onto the single row of count(*) before getInt(1) reads it.
      rs.next()
      val count = rs.getInt(1)
      println(s"Number of rows in AUDIT.AUDIT: $count")

      // Creating then dropping AUDIT.TEST exercises DDL rights; if the create succeeds but the
      // drop fails, the table stays behind.
      statement.execute("CREATE TABLE AUDIT.TEST(ID INT)")
      println("Table AUDIT.TEST created.")

      statement.execute("DROP TABLE AUDIT.TEST")
      println("Table AUDIT.TEST dropped.")
    }
  }
}
