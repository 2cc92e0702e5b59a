/*
 * Client credentials and an optional discovery URL for one OAuth provider.
 */
package ai.garmevik.api.config

case class OAuthConfig(
  clientId: Option[String],
  clientSecret: Option[String],
  openIdDiscoveryUrl: Option[String] = None
)
