/*
 * Represents a Snowflake OAuth session over a string map and refreshes its access token when it
 * has expired. A refresh uses the loaded platform's account and client credentials plus the stored
 * refresh token and records the new values; the token is then read from data.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.oauth.SnowflakeAuthService

import scala.collection.mutable

case class SnowflakeOAuthSessionData(data: mutable.Map[String, String]) extends SessionData {
  override val provider: String = "snowflake"
  override val email: String = data("email")
  override val isVerifiedEmail: Boolean = true
  override val name: String = data("displayName")

  override def accountUserAndAccessToken(): Option[String] = {
    val accessTok = accessToken
    val account = snowflakeAccount
    val user = snowflakeUser
    (account, user, accessTok) match {
      // Joins the parts with "°", so account "a1", user "u1" and token "t1" give "a1°u1°t1"; any
      // missing part gives None.
      case (Some(a), Some(u), Some(t)) => Some(s"$a°$u°$t")
      case _ => None
    }
  }

  override protected def accessToken(): Option[String] = {
    if (isAccessTokenExpired) {
      // Any refresh failure throws: no platform record, no stored refresh token, or a response
      // carrying "sl_error".
      val app = SlkPlatform.load().getOrElse(throw new Exception("No application found"))

      val responseAsMap = new SnowflakeAuthService(SlkApiSettings)
        .refreshToken(
          app.sf_account,
          this.refreshToken().getOrElse(throw new Exception("No refresh token found")),
          app.sf_client_id,
          app.sf_client_secret
        )

      if (responseAsMap.contains("sl_error"))
        throw new Exception(s"""Error during authentication:
             |HTTP ${responseAsMap("sl_code")}
             |Status: ${responseAsMap("sl_status")}
             |Error: ${responseAsMap("sl_error")}""".stripMargin)

      val accessToken = responseAsMap("access_token").toString
      val refreshToken = responseAsMap("refresh_token").toString
      // A non-numeric expires_in makes toLong throw NumberFormatException.
      val expires_in = responseAsMap("expires_in").toString

      withAccessToken(accessToken).withExpiresIn(expires_in.toLong).withRefreshToken(refreshToken)
    }
    data.get(SessionData.ACCESS_TOKEN_FIELD)
  }
}
