package ai.garmevik.api.model

import ai.garmevik.api.utils.MultiDbUtils

import scala.collection.mutable

case class SnowflakeNativeAppSessionData(data: mutable.Map[String, String]) extends SessionData {
  override val provider: String = "snowflake"
  override val email: String = data("email")
  override val isVerifiedEmail: Boolean = true
  override val name: String = data("displayName")
  // Evaluated once while the object is built, so the login token is written into data right away;
  // the returned value is discarded.
  accessToken

  /** Fetches the login token for the Snowflake user and stores it in the session.
    */
  override protected def accessToken(): Option[String] = {
    MultiDbUtils
      .loginToken(snowflakeUser())
      .foreach { incomingToken =>
        withAccessToken(incomingToken)
      }
    data.get(SessionData.ACCESS_TOKEN_FIELD)
  }
}
