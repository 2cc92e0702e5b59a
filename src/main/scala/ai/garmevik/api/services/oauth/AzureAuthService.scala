/*
 * Configures a ScribeJava OAuth 2.0 client for Microsoft Azure Active Directory under the network
 * name azure. It builds on the shared callback URL and credential lookup of StandardOAuth2Service.
 */
package ai.garmevik.api.services.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.config.SlkApiSettings._
import com.github.scribejava.apis.MicrosoftAzureActiveDirectory20Api
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.oauth.OAuth20Service
import com.typesafe.scalalogging.StrictLogging

class AzureAuthService(ev: SlkApiSettings) extends StandardOAuth2Service with StrictLogging {
  val apiSettings: SlkApiSettings = ev
  val NETWORK_NAME = "azure"
  val PROTECTED_RESOURCE_URL = "https://graph.microsoft.com/v1.0/me"

  lazy val service: OAuth20Service = {
    // In saasDuckdbMode the offline_access scope is left out, so Azure is not asked for a refresh
    // token.
    val scope = if (apiConfig.saasDuckdbMode)
      "openid email profile"
    else
      "openid email profile offline_access"
    new ServiceBuilder(clientId)
      .apiSecret(clientSecret)
      .callback(callbackUrl)
      .defaultScope(scope)
      .build(MicrosoftAzureActiveDirectory20Api.instance())
  }

}
