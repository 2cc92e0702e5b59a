/*
 * Builds an OAuth2 service whose endpoints come from the OpenID discovery document of the provider
 * configured under "oidc". The document is fetched and parsed once, lazily, on the first read of
 * either the userinfo URL or the service. A missing discovery URL, a network failure or a missing
 * endpoint key throws at that first read rather than at construction.
 */
package ai.garmevik.api.services.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.config.SlkApiSettings.jsonMapper
import com.fasterxml.jackson.core.`type`.TypeReference
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.oauth.OAuth20Service
import com.typesafe.scalalogging.StrictLogging

import scala.io.Source
import scala.util.Using

/** OIDC service for OAuth2 authentication using scribejava library. The endpoints are read from
  * the provider's OpenID discovery document.
  */
class OidcAuthService(ev: SlkApiSettings)
    extends StandardOAuth2Service
    with StrictLogging {

  val apiSettings: SlkApiSettings = ev

  val NETWORK_NAME: String = "oidc"

  /**
   * Being a lazy val, a failed fetch is retried on the next access instead of being cached.
   */
  private lazy val discoveryConfig: Map[String, Any] = {
    val discoveryUrl = apiSettings.apiConfig.auth.providers
      .get(NETWORK_NAME)
      .flatMap(_.openIdDiscoveryUrl)
      .getOrElse(throw new Exception(s"$NETWORK_NAME openIdDiscoveryUrl not defined"))
    logger.info(s"Fetching OIDC configuration from $discoveryUrl")
    // Using.resource closes the Source after the body is read, even if reading fails.
    val json = Using.resource(Source.fromURL(discoveryUrl))(_.mkString)
    jsonMapper.readValue(json, new TypeReference[Map[String, Any]] {})
  }

  override lazy val PROTECTED_RESOURCE_URL: String =
    discoveryConfig("userinfo_endpoint").toString

  override lazy val service: OAuth20Service = {
    val tokenEndpoint = discoveryConfig("token_endpoint").toString
    val authEndpoint = discoveryConfig("authorization_endpoint").toString
    // Every token request asks for this fixed scope set; it is not read from the discovery
    // document.
    val scope = "openid email profile"
    new ServiceBuilder(clientId)
      .apiSecret(clientSecret)
      .callback(callbackUrl)
      .defaultScope(scope)
      .build(OidcApi.instance(tokenEndpoint, authEndpoint))
  }

}
