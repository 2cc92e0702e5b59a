package ai.garmevik.api.utils

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.SessionData
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.serve.CaffeineSettingsManager
import better.files.File
import com.typesafe.scalalogging.StrictLogging

import java.sql.{Connection, DriverManager}
import java.util.Properties
import scala.util.Try

/**
 * Connections to the API database: the configured JDBC options, or, inside the Snowflake native
 * app (Snowpark Container Services, SPCS), Snowflake through the service's OAuth token.
 */
object MultiDbUtils extends StrictLogging {
  // Set by SPCS in every service container
  lazy val SNOWFLAKE_ACCOUNT: String = Option(System.getenv("SNOWFLAKE_ACCOUNT")).getOrElse("")
  lazy val SNOWFLAKE_HOST: String = Option(System.getenv("SNOWFLAKE_HOST")).getOrElse("")
  lazy val SNOWFLAKE_PORT: String = Option(System.getenv("SNOWFLAKE_PORT")).getOrElse("443")

  // OAuth token of the service, refreshed by SPCS in this file
  val spcsTokenFile: File = File("/snowflake/session/token")

  /**
   * True when the app type is the native app and the process runs inside SPCS.
   */
  def isSnowflakeNativeApp: Boolean =
    SlkApiSettings.apiConfig.isSnowflakeNativeApp && SNOWFLAKE_HOST.nonEmpty && spcsTokenFile.exists

  def getSPCSSnowUrlNoParams(): String = s"jdbc:snowflake://$SNOWFLAKE_HOST:$SNOWFLAKE_PORT"

  // The API tables live in GARMEVIK_DATABASE.GARMEVIK_SCHEMA (see DBMigration)
  def getSPCSUrlParams(): String =
    s"/?account=$SNOWFLAKE_ACCOUNT&authenticator=oauth&db=GARMEVIK_DATABASE&schema=GARMEVIK_SCHEMA"

  /**
   * The API database's JDBC properties: url, driver, user and password.
   */
  def getSPCSProperties(): Properties = {
    if (isSnowflakeNativeApp) {
      val props = new Properties()
      props.setProperty("url", getSPCSSnowUrlNoParams() + getSPCSUrlParams())
      props.setProperty("driver", "net.snowflake.client.jdbc.SnowflakeDriver")
      props.setProperty("account", SNOWFLAKE_ACCOUNT)
      props.setProperty("authenticator", "oauth")
      props.setProperty("token", spcsTokenFile.contentAsString.trim)
      props.setProperty("password", spcsTokenFile.contentAsString.trim)
      props.setProperty("allowUnderscoresInHost", "true")
      props
    } else
      SlkApiSettings.apiConfig.jdbcOptions.asProperties
  }

  /**
   * A connection to the account without a default database, used before GARMEVIK_DATABASE exists.
   */
  def getSPCSDBConnectionToDefaultDatabase: Try[Connection] = Try {
    val props = getSPCSProperties()
    Class.forName(props.getProperty("driver"))
    DriverManager.getConnection(
      s"${getSPCSSnowUrlNoParams()}/?account=$SNOWFLAKE_ACCOUNT&authenticator=oauth",
      props
    )
  }

  /**
   * The token a native app uses to act as the Snowflake user: the service token joined to the
   * user's token that SessionInterceptor stored from the ingress headers.
   */
  def loginToken(snowflakeUser: Option[String]): Option[String] =
    if (!spcsTokenFile.exists) None
    else
      snowflakeUser
        .flatMap(CaffeineSettingsManager.getSnowflakeUserToken)
        .map(userToken => s"${spcsTokenFile.contentAsString.trim}.$userToken")

  /**
   * Inside the native app, a Snowflake connection is rewritten to reach the account through SPCS
   * as the session's Snowflake user. Other connections are returned unchanged.
   */
  def fromConnectionInfo(
    conn: ConnectionInfo,
    snowflakeUser: Option[String],
    session: SessionData
  ): ConnectionInfo = {
    val isSnowflake = conn.isSnowflake()
    if (isSnowflakeNativeApp && isSnowflake) {
      val token = loginToken(snowflakeUser).orElse(session.accountUserAndAccessToken())
      val options = conn.options
        .updated("url", getSPCSSnowUrlNoParams())
        .updated("account", SNOWFLAKE_ACCOUNT)
        .updated("authenticator", "oauth")
        .updated("allowUnderscoresInHost", "true") ++
        snowflakeUser.map("user" -> _) ++
        token.map("password" -> _)
      conn.copy(options = options)
    } else
      conn
  }
}
