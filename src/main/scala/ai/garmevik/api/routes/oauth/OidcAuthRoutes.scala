/*
 * Pairs an OidcAuthService built from the API settings with the route name "oidc".
 */
package ai.garmevik.api.routes.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.oauth.OidcAuthService

class OidcAuthRoutes(settings: SlkApiSettings) extends OAuthRoutes {
  val service = new OidcAuthService(settings)
  val name: String = "oidc"
}
