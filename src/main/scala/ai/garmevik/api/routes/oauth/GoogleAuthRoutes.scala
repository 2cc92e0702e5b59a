/*
 * Fills in OAuthRoutes with a GoogleAuthService built from the given settings, under the name
 * "google".
 */
package ai.garmevik.api.routes.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.oauth.GoogleAuthService

class GoogleAuthRoutes(settings: SlkApiSettings) extends OAuthRoutes {
  val service = new GoogleAuthService(settings)
  val name = "google"

}
