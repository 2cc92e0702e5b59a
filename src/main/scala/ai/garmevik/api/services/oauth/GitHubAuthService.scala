/*
 * Configures a ScribeJava OAuth 2.0 client for GitHub under the network name github, using the
 * shared callback URL and credentials.
 */
package ai.garmevik.api.services.oauth

import ai.garmevik.api.config.SlkApiSettings
import com.github.scribejava.apis.GitHubApi
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.oauth.OAuth20Service
import com.typesafe.scalalogging.StrictLogging

class GitHubAuthService(ev: SlkApiSettings)
    extends StandardOAuth2Service
    with StrictLogging {
  val apiSettings: SlkApiSettings = ev
  val NETWORK_NAME = "github"
  val PROTECTED_RESOURCE_URL = "https://api.github.com/user"

  /**
   * Requests only the user:email scope, and is built on first use, so a missing credential fails
   * then.
   */
  lazy val service: OAuth20Service =
    new ServiceBuilder(clientId)
      .apiSecret(clientSecret)
      .callback(callbackUrl)
      .defaultScope("user:email")
      .build(GitHubApi.instance())

}
