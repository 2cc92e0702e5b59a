/*
 * Gives ScribeJava an OAuth 2.0 API definition whose token and authorization URLs are set when it
 * is built, so one class can serve any provider.
 */
package ai.garmevik.api.services.oauth

import com.github.scribejava.core.builder.api.DefaultApi20

/**
 * Endpoints come from the caller. Everything else uses DefaultApi20 defaults.
 */
class OidcApi(
  accessTokenEndpoint: String,
  authorizationBaseUrl: String
) extends DefaultApi20 {
  override def getAccessTokenEndpoint(): String = accessTokenEndpoint

  override def getAuthorizationBaseUrl(): String = authorizationBaseUrl

}

object OidcApi {

  /**
   * Passes both URLs straight to the constructor; keep the token endpoint first, since both are
   * plain Strings and swapping them would still compile.
   */
  def instance(accessTokenEndpoint: String, authorizationBaseUrl: String): OidcApi =
    new OidcApi(accessTokenEndpoint, authorizationBaseUrl)
}
