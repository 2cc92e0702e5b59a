/*
 * Builds Snowflake OAuth authorize URLs and exchanges authorization codes or refresh tokens for
 * tokens at an account's token endpoint. oauthUrl produces the browser redirect. getAccessToken
 * and refreshToken each build a form-encoded body and hand it to tokenRequest. tokenRequest posts
 * that body with Basic client credentials through one HTTP client shared by the instance. It
 * returns the parsed JSON on success or an error map otherwise.
 */
package ai.garmevik.api.services.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.utils.Utils
import com.typesafe.scalalogging.StrictLogging
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import sttp.client3._

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64

/** Service for interacting with Snowflake OAuth endpoints.
  */
class SnowflakeAuthService(ev: SlkApiSettings)
    extends ExternalOAuthService
    with StrictLogging {
  val apiSettings: SlkApiSettings = ev

  val NETWORK_NAME: String = "snowflake"

  def authorizationEndpoint(account: String): String =
    s"https://$account.snowflakecomputing.com/oauth/authorize"

  def tokenEndpoint(account: String): String =
    s"https://$account.snowflakecomputing.com/oauth/token-request"
  /**
   * Created once per instance and reused by every token request.
   */
  val client = HttpClients.createDefault()

  def oauthUrl(account: String, clientId: String, callbackUrl: String): String = {
    logger.info(s"callbackUrl: $callbackUrl")
    logger.info(s"networkName: $NETWORK_NAME")
    logger.info(s"authorizationEndpoint: ${authorizationEndpoint(account)}")
    logger.info(s"tokenEndpoint: ${tokenEndpoint(account)}")
    val queryParams = Map(
      "client_id"     -> clientId,
      "redirect_uri"  -> callbackUrl,
      "response_type" -> "code",
      "scope"         -> "refresh_token"
    )
    val authUrl = authorizationEndpoint(account)
    // The sttp uri interpolator expands the Map into query parameters and percent-encodes each
    // value.
    val uriWithQueryParams = uri"$authUrl?$queryParams"
    uriWithQueryParams.toString()
  }

  def refreshToken(
    account: String,
    refreshToken: String,
    clientId: String,
    clientSecret: String
  ): Map[String, Any] = {
    // Only the token value is URL-encoded; the grant type is a fixed literal.
    val params = Map(
      "grant_type"    -> "refresh_token",
      "refresh_token" -> URLEncoder.encode(refreshToken, StandardCharsets.UTF_8)
    ).map { case (k, v) => s"$k=$v" }.mkString("&")
    tokenRequest(account, clientId, clientSecret, params)
  }

  def getAccessToken(
    account: String,
    code: String,
    callbackUrl: String,
    clientId: String,
    clientSecret: String
  ): Map[String, Any] = {
    // ?grant_type=authorization_code&code=<authorization_code>&redirect_uri=<URL-encoded-redirect-uri>
    val params = Map(
      "grant_type"   -> "authorization_code",
      "code"         -> code,
      "redirect_uri" -> URLEncoder.encode(callbackUrl, StandardCharsets.UTF_8)
    ).map { case (k, v) => s"$k=$v" }.mkString("&")
    logger.debug(s"params: $params")
    tokenRequest(account, clientId, clientSecret, params)
  }

  /**
   * Sends the prepared form body to the account's token endpoint and returns either the JSON
   * response as a Map or an error map; HTTP failures do not throw from here.
   */
  private def tokenRequest(
    account: String,
    clientId: String,
    clientSecret: String,
    params: String
  ): Map[String, Any] = {
    val tokenUri = tokenEndpoint(account)
    val httpPost = new HttpPost(tokenUri)
    // Credentials are joined as "id:secret" and base64-encoded, so "id" and "secret" give "Basic
    // aWQ6c2VjcmV0".
    val authHeader =
      "Basic " + Base64.getEncoder.encodeToString(s"$clientId:$clientSecret".getBytes)
    httpPost.setHeader("Authorization", authHeader)
    httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded")
    val entity = new StringEntity(params, "UTF-8")
    httpPost.setEntity(entity)
    Utils.withResources(client.execute(httpPost)) { response =>
      // Any 2xx counts as success, so 204 is ok while 302 or 400 takes the error branch.
      val ok = 200 to 299 contains response.getStatusLine.getStatusCode
      // The body is read before branching so an error response can be returned too.
      val responseAsString = EntityUtils.toString(response.getEntity, "UTF-8")
      if (!ok) {
        logger.error(
          s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
        )
        // Callers detect failure by the sl_ keys; the status appears both as a string and as an
        // Int.
        Map(
          "sl_error"  -> responseAsString,
          "sl_status" -> Integer.toString(response.getStatusLine.getStatusCode),
          "sl_code"   -> response.getStatusLine.getStatusCode
        )
      } else
        // A success body that is not valid JSON makes Jackson throw here.
        SlkApiSettings.jsonMapper
          .readValue(responseAsString, classOf[Map[String, Any]])
    }
  }
}
