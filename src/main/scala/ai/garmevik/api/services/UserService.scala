/*
 * Assembles the profile returned for a session and measures per-user disk usage. details reads
 * identity and access from SessionData and global flags from SlkApiSettings. For a Snowflake
 * native app admin with no saved platform, it also derives an account name and OAuth setup SQL
 * from the request host. Both public methods wrap their work in Try, so thrown errors come back as
 * Failure.
 */
package ai.garmevik.api.services

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{SessionData, SlkPlatform, SlkUserAccess}
import ai.garmevik.api.utils.{DiskUtils, ProjectArea}
import ai.garmevik.schema.handlers.StorageHandler
import ai.garmevik.utils.Utils
import sttp.model.Uri

import scala.util.Try

case class UserDetails(
  id: Long,
  email: String,
  projectId: Long,
  masterId: Long,
  provider: String,
  env: Option[String],
  access: SlkUserAccess,
  airflowUrls: Map[String, String],
  demoMode: Boolean,
  ai: Boolean,
  appType: String = SlkApiSettings.apiConfig.appType,
  apiToken: String = "",
  snowflakeSecurityIntegration: Option[String] = None,
  snowflakeAccount: Option[String] = None
)

object UserDetails {
  /**
   * Builds a placeholder profile with -1 ids, "error" markers and READ access, and carries the
   * exception's text in the env field.
   */
  def error(e: Throwable): UserDetails = UserDetails(
    -1,
    "error",
    -1,
    -1,
    "error",
    Some(Utils.exceptionAsString(e)),
    SlkUserAccess.READ,
    Map.empty,
    SlkApiSettings.apiConfig.saasDuckdbMode,
    ai = false,
    appType = SlkApiSettings.apiConfig.appType
  )
}

class UserService() {

  /**
   * Drops and recreates the OAuth security integration with the given redirect URI and refresh
   * tokens valid for 86400 seconds, then appends a query for the client secrets. That query is
   * kept outside the interpolated string so its dollar sign is not read as a substitution.
   */
  private def snowflakeSecurityIntegrationSQL(callback: String) =
    s"""
    |DROP SECURITY INTEGRATION IF EXISTS GARMEVIK_APP_SECURITY_INT;
    |CREATE SECURITY INTEGRATION GARMEVIK_APP_SECURITY_INT
    | TYPE = OAUTH
    | ENABLED = TRUE
    | OAUTH_CLIENT = CUSTOM
    | OAUTH_CLIENT_TYPE = 'CONFIDENTIAL'
    | OAUTH_REDIRECT_URI = '$callback'
    | OAUTH_ISSUE_REFRESH_TOKENS = TRUE
    | OAUTH_REFRESH_TOKEN_VALIDITY = 86400
    | OAUTH_USE_SECONDARY_ROLES = 'IMPLICIT';
    | """.stripMargin +
    "select system$show_oauth_client_secrets('GARMEVIK_APP_SECURITY_INT');"

  def details(data: SessionData, requestUri: Uri): Try[UserDetails] = {
    Try {
      // Account name taken from the host and OAuth callback, only for a Snowflake native app admin
      // whose platform is not configured yet
      val prefixAndCallback =
        if (SlkApiSettings.apiConfig.isSnowflakeNativeApp) {
          data.accessLevel() match {
            case SlkUserAccess.ADMIN =>
              SlkPlatform.load() match {
                case None =>
                  val callback = SlkApiSettings.snowflakeCallbackUrl(requestUri)
                  // A missing host falls back to "localhost", which has no dashes and so yields
                  // None. A first label like "a-b-c" has exactly two dashes and gives the account
                  // "b-c" once the first segment is dropped.
                  val hostPrefix = requestUri.host.getOrElse("localhost").split('.').head
                  if (hostPrefix.count(_ == '-') == 2) {
                    Some((hostPrefix.split('-').drop(1).mkString("-"), callback))
                  } else
                    None
                case Some(_) => None
              }
            case _ => None
          }
        } else None
      UserDetails(
        data.currentUserId(),
        data.email,
        data.projectId(),
        data.masterId(),
        data.provider,
        data.env(),
        access = data.accessLevel(),
        airflowUrls = SlkApiSettings.apiConfig.getOrchestratorUrls(),
        demoMode = SlkApiSettings.apiConfig.saasDuckdbMode,
        appType = SlkApiSettings.apiConfig.appType,
        ai = data.isAiEnabled(),
        snowflakeSecurityIntegration =
          prefixAndCallback.map(it => snowflakeSecurityIntegrationSQL(it._2)),
        snowflakeAccount = prefixAndCallback.map(_._1)
      )
    }
  }

  /**
   * Measures the user's local root folder in kilobytes; a failing path lookup or scan becomes a
   * Failure.
   */
  def diskUsageKB(userId: Long): Try[Long] = Try {
    val folderPath = ProjectArea.userRoot(userId)
    val folderFile = StorageHandler.localFile(folderPath)
    DiskUtils.diskUsageKB(folderFile)
  }
}
