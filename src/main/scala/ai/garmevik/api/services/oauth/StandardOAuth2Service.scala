/*
 * Shared OAuth 2.0 plumbing for providers. Each provider supplies its network name, resource URL,
 * settings and a ScribeJava service. The trait derives the callback URL and credentials from the
 * provider's config entry and forwards token, signing and request calls to that service. The
 * companion picks a provider by name.
 */
package ai.garmevik.api.services.oauth

import ai.garmevik.api.config.SlkApiSettings
import com.github.scribejava.core.model._
import com.github.scribejava.core.oauth.OAuth20Service

import scala.jdk.CollectionConverters._

trait StandardOAuth2Service extends ExternalOAuthService {

  def NETWORK_NAME: String

  def PROTECTED_RESOURCE_URL: String

  def apiSettings: SlkApiSettings
  def additionalParams: Map[String, String] = Map.empty[String, String]

  /**
   * For github, a frontUrl ending in a slash gets api/v1/auth/github/callback appended directly,
   * and one without gets /api/v1/auth/github/callback, so no double slash appears.
   */
  def callbackUrl: String = {
    if (apiSettings.apiConfig.http.frontUrl.endsWith("/"))
      s"${apiSettings.apiConfig.http.frontUrl}api/v1/auth/$NETWORK_NAME/callback"
    else
      s"${apiSettings.apiConfig.http.frontUrl}/api/v1/auth/$NETWORK_NAME/callback"
  }

  /**
   * Reads the provider entry keyed by NETWORK_NAME and throws if clientId is absent; clientSecret
   * behaves the same way.
   */
  def clientId: String =
    apiSettings.apiConfig.auth
      .providers(NETWORK_NAME)
      .clientId
      .getOrElse(throw new Exception(s"$NETWORK_NAME clientId not defined"))
  def clientSecret: String =
    apiSettings.apiConfig.auth
      .providers(NETWORK_NAME)
      .clientSecret
      .getOrElse(throw new Exception(s"$NETWORK_NAME clientSecret not defined"))

  def service: OAuth20Service

  def execute(request: OAuthRequest): Response = {
    service.execute(request)
  }

  def signRequest(accessToken: OAuth2AccessToken, request: OAuthRequest): Unit = {
    service.signRequest(accessToken, request)
  }

  def getAccessToken(code: String): OAuth2AccessToken = {
    service.getAccessToken(code)
  }

  def refreshToken(refreshToken: String): OAuth2AccessToken = {
    service.refreshAccessToken(refreshToken)
  }

  /**
   * Providers keeping the empty default get the plain URL.
   */
  def getAuthorizationUrl(): String = {
    if (additionalParams.isEmpty)
      service.getAuthorizationUrl
    else
      service.getAuthorizationUrl(additionalParams.asJava)
  }

}

object StandardOAuth2Service {

  def apply(network: String, ev: SlkApiSettings): StandardOAuth2Service = {
    network match {

      case "github" => new GitHubAuthService(ev)
      case "google" => new GoogleAuthService(ev)
      case "oidc"   => new OidcAuthService(ev)
      // Any other network name throws.
      case _        => throw new Exception(s"invalid network name $network")
    }
  }
}
