/*
 * Configures a ScribeJava OAuth 2.0 client for Google under the network name google. It adds
 * authorization URL parameters and picks its scopes by saasDuckdbMode.
 */
package ai.garmevik.api.services.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.config.SlkApiSettings._
import com.github.scribejava.apis.GoogleApi20
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.oauth.OAuth20Service
import com.typesafe.scalalogging.StrictLogging

class GoogleAuthService(ev: SlkApiSettings)
    extends StandardOAuth2Service
    with StrictLogging {
  val apiSettings: SlkApiSettings = ev
  val NETWORK_NAME = "google"
  val PROTECTED_RESOURCE_URL = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json"

  /**
   * access_type offline with prompt consent makes Google issue a refresh token. Because this map
   * is non-empty, getAuthorizationUrl passes it on.
   */
  override val additionalParams: Map[String, String] = Map[String, String](
    "access_type" -> "offline", // to get refresh token
    "prompt"      -> "consent"
  )

  lazy val service: OAuth20Service = {
    // Outside saasDuckdbMode the BigQuery and Cloud Platform scopes are also requested.
    val scope =
      if (apiConfig.saasDuckdbMode)
        "openid email profile"
      else
        "openid email profile https://www.googleapis.com/auth/bigquery https://www.googleapis.com/auth/cloud-platform"
    new ServiceBuilder(clientId)
      .apiSecret(clientSecret)
      .defaultScope(scope)
      .callback(callbackUrl)
      .build(GoogleApi20.instance())
  }

}
