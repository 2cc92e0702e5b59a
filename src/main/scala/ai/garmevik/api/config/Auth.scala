/*
 * Authentication settings: maxFailures and per-provider OAuth settings keyed by name.
 */
package ai.garmevik.api.config

case class Auth(
  maxFailures: Int,
  providers: Map[String, OAuthConfig]
)
