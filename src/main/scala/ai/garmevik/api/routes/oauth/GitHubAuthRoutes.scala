/*
 * Configures OAuthRoutes for GitHub by supplying a GitHubAuthService built from the settings and
 * the name "github".
 */
package ai.garmevik.api.routes.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.oauth.GitHubAuthService

class GithubAuthRoutes(settings: SlkApiSettings) extends OAuthRoutes {
  val service: GitHubAuthService = new GitHubAuthService(settings)

  override val name: String = "github"

}
