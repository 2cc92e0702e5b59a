/*
 * Pairs the OAuthRoutes behaviour with an AzureAuthService instance and the fixed name "azure".
 */
package ai.garmevik.api.routes.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.oauth.AzureAuthService

class AzureAuthRoutes(settings: SlkApiSettings) extends OAuthRoutes {
  val service: AzureAuthService = new AzureAuthService(SlkApiSettings)
  val name = "azure"
}
