/*
 * Merges the sign-in routes of the basic, Google, GitHub, Azure, Snowflake and OIDC handlers into
 * one value, building all but the basic handler from the shared settings.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.routes.oauth.{
  AzureAuthRoutes,
  BasicAuthRoutes,
  GithubAuthRoutes,
  GoogleAuthRoutes,
  OidcAuthRoutes,
  SnowflakeOAuthRoutes
}

case class PasswordUpdateRequest(email: String, old_password: String, new_password: String)

class AuthRoutes(settings: SlkApiSettings) {

  /**
   * These are lazy, but the strict routes val below forces every one of them when the class is
   * constructed.
   */
  lazy private val basicAuthRoutes = new BasicAuthRoutes().routes
  lazy private val googleAuthRoutes = new GoogleAuthRoutes(settings).routes
  lazy private val githubAuthRoutes = new GithubAuthRoutes(settings).routes
  lazy private val azureAuthRoutes = new AzureAuthRoutes(settings).routes
  lazy private val snowflakeAuthRoutes = new SnowflakeOAuthRoutes(settings).routes
  lazy private val oidcAuthRoutes = new OidcAuthRoutes(settings).routes

  /**
   * Joins the six values with ++ in the listed order.
   */
  val routes =
    basicAuthRoutes ++ googleAuthRoutes ++ githubAuthRoutes ++ azureAuthRoutes ++ snowflakeAuthRoutes ++ oidcAuthRoutes
}
