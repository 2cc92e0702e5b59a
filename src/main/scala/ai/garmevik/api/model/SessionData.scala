/*
 * Holds one user's session as a mutable map of string fields. Typed getters read that map with
 * fallback defaults, and the with-methods write to the same map and return this, so calls can be
 * chained. settings() resolves the project's Settings through CaffeineSettingsManager and reloads
 * them when asked to or when the metadata yml files are newer than the cached copy. It then
 * applies DuckDB mode, rebuilds the connections with the session's Snowflake user and fills in
 * SL_DUCKDB_HOME. The companion object turns a provider name into a concrete subclass and converts
 * the map to and from a cookie, storing the provider under "provider" so that decoding can pick
 * the subclass.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.{AiApiCredentials, SlkApiSettings}
import ai.garmevik.api.utils.ProjectArea.project
import ai.garmevik.api.utils.{MultiDbUtils, ProjectArea}
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.serve.CaffeineSettingsManager
import com.softwaremill.pekkohttpsession.{
  BasicSessionEncoder,
  SessionSerializer,
  SingleValueSessionSerializer
}

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/**
 * Concrete types supply the backing map and the identity members (name, provider, email,
 * isVerifiedEmail); every other member is derived from or writes to the map.
 */
trait SessionData {
  def data: mutable.Map[String, String]

  def cookieValue(): String = data.getOrElse(SessionData.COOKIE_VALUE_FIELD, "")

  def name: String

  def provider: String

  /**
   * A missing key yields -1, but a stored value that is not a number makes toLong throw
   * NumberFormatException.
   */
  def projectId(): Long = data.getOrElse(SessionData.PROJECT_ID_FIELD, "-1").toLong

  def masterId(): Long = data.getOrElse(SessionData.MASTER_ID_FIELD, "-1").toLong

  def projectName(): String = data.getOrElse(SessionData.PROJECT_NAME_FIELD, "unknown")

  def env(): Option[String] = data.get(SessionData.ENV_NAME_FIELD)

  def dataBranch(): Option[String] = data.get(SessionData.DATA_BRANCH_FIELD)

  def currentUserId(): Long = data.getOrElse(SessionData.CURRENT_USER_ID_FIELD, "-1").toLong

  /**
   * Defaults to true when absent, so settings() applies DuckDB mode unless withDuckDbMode(false)
   * was stored; values other than "true"/"false" (case-insensitive) throw.
   */
  def duckDbMode(): Boolean = data.getOrElse(SessionData.DUCKDB_MODE, "true").toBoolean

  def refreshToken(): Option[String] = data.get(SessionData.REFRESH_TOKEN_FIELD)

  def apiToken(): Option[String] = data.get(SessionData.API_TOKEN_FIELD)

  /**
   * The value has the form "provider,key" written by withAiApiCredentials; any exception while
   * building AiApiCredentials becomes None instead of propagating.
   */
  def aiApiCredentials(): Option[AiApiCredentials] =
    data.get("ai_api_key").flatMap { it =>
      Try(AiApiCredentials(it)) match {
        case Success(value) => Some(value)
        case Failure(_)     => None
      }
    }

  def isAiEnabled(): Boolean = {
    aiApiCredentials() match {
      case Some(ai) => ai.modelName.nonEmpty && ai.apiKey.nonEmpty
      case None     => false
    }
  }

  def snowflakeUser(): Option[String] = data.get(SessionData.SNOWFLAKE_USER)

  def snowflakeAccount(): Option[String] = data.get(SessionData.SNOWFLAKE_ACCOUNT)

  def clear(): SessionData = {
    this.data.clear()
    this
  }

  protected def accessToken(): Option[String] = data.get(SessionData.ACCESS_TOKEN_FIELD)

  def accountUserAndAccessToken(): Option[String] = {
    accessToken()
  }

  def accessLevel(): SlkUserAccess = {
    // data(...) throws NoSuchElementException if withAccessLevel was never called on this map; the
    // same holds for projectAccessLevel.
    SlkUserAccess.fromString(data(SessionData.ACCESS_LEVEL))
  }

  def projectAccessLevel(): SlkProjectAccess = {
    SlkProjectAccess.fromString(data(SessionData.PROJECT_ACCESS_LEVEL))
  }

  def expiresAt(): Option[Long] =
    data.get(SessionData.EXPIRES_AT_FIELD).map(_.toLong)

  /** We assume that the token is expired if it expires in less than 60 seconds
    */
  def isAccessTokenExpired(): Boolean =
    // Example: with expires_at 1000 and the clock at 950 s, 950 + 60 = 1010 > 1000, so the token
    // counts as expired. With no expiry stored, exists gives false and the token counts as not
    // expired.
    data
      .get(SessionData.EXPIRES_AT_FIELD)
      .exists(_.toLong < System.currentTimeMillis() / 1000 + 60)

  def email: String
  def isVerifiedEmail: Boolean

  /**
   * Both ids default to -1 when unset, so the root is derived from those defaults before
   * withMemberId and withProjectAndMasterIdAndName are applied.
   */
  def root(): String = project(currentUserId(), projectId()).toString
  def datasets(): String = s"${root()}/datasets"

  def getSessionId(): String = {
    // The id depends only on root and env, so sessions with the same user, project and env get the
    // same id.
    CaffeineSettingsManager.uniqueId(root(), env())
  }

  /**
   * A failure of the cache lookup is not propagated; it falls back to Settings built from the
   * reference config with the same env, root, AES key and datasets path.
   */
  private def loadSettings(refresh: Boolean): Settings = {
    Try {
      CaffeineSettingsManager.getUpdatedSettings(
        projectId().toString,
        root(),
        env(),
        refresh,
        SlkProject.aesSecretKey(projectId()),
        Some(datasets())
      )
    } match {
      // The second element of the tuple from the cache manager is ignored.
      case Success((settings, _)) => settings
      case Failure(_) =>
        val minimalConfig = Settings
          .referenceConfig
        Settings(
          minimalConfig,
          env(),
          Some(root()),
          SlkProject.aesSecretKey(projectId()),
          Some(datasets())
        )
    }
  }

  def settings(
    refresh: Boolean = false,
    forceNonLocalMode: Boolean = false
  ): Settings = {
    // The time is captured before loading, so settings whose created time is at or after it were
    // built during this call.
    val now = System.currentTimeMillis()
    val settings = loadSettings(refresh)
    // Fast path: settings just built need no staleness check against the metadata files.
    val sessionSettings = if (!refresh && settings.created >= now) {
      settings
    } else {
      val appFile = new org.apache.hadoop.fs.Path(
        DatasetArea.metadata(settings),
        "application.sl.yml"
      )
      val envDefaultFile =
        new org.apache.hadoop.fs.Path(DatasetArea.metadata(settings), "env.sl.yml")
      val envFileOpt = env().map(
        e => new org.apache.hadoop.fs.Path(DatasetArea.metadata(settings), s"env.$e.sl.yml")
      )
      val storageHandler = settings.storageHandler()
      // A missing or unreadable file counts as 0 and so never triggers a reload; the same applies
      // to the env files below.
      val appFileLastUpdated = Try(storageHandler.lastModified(appFile)).getOrElse(0L)
      val envDefaultFileLastUpdated =
        Try(storageHandler.lastModified(envDefaultFile)).getOrElse(0L)
      val envFileLastUpdated = Try {
        envFileOpt
          .map(envFile => storageHandler.lastModified(envFile))
          .getOrElse(0L)
      }.getOrElse(0L)
      // Example: created = 1000 and application.sl.yml modified at 1500 gives 1000 < 1500, so the
      // settings are reloaded with refresh forced.
      if (
        refresh || settings.created < appFileLastUpdated || settings.created < envDefaultFileLastUpdated || settings.created < envFileLastUpdated
      ) {
        // cache is obsolete
        val newSettings = loadSettings(true)
        // Only reloaded settings go through secureDuckDbPath; cached settings that are still
        // current are returned unchanged.
        Settings.secureDuckDbPath(newSettings)
      } else {
        settings
      }
    }
    val sessionSettingsWithDuckDbMode =
      // forceNonLocalMode skips DuckDB mode whatever the session flag says.
      if (forceNonLocalMode || !duckDbMode()) {
        sessionSettings
      } else {
        Settings.duckDBMode(sessionSettings)
      }
    // Snowflake auth is applied to the connections as they stand after the DuckDB-mode step, and
    // the DuckDB home is set last.
    val settingsWithSnowflakeAuth = updateSnowflakeConnectionAuth(sessionSettingsWithDuckDbMode)
    updateDuckDBHome(settingsWithSnowflakeAuth)
  }

  /** Rebuilds every connection with the session's Snowflake user and credentials
    * @param settings
    *   : The current settings
    * @return
    *   the updated settings
    */
  private def updateSnowflakeConnectionAuth(settings: Settings): Settings = {
    val updatedConnections = settings.appConfig.connections.map {
      case (name, conn) =>
        // Every connection passes through fromConnectionInfo, not only Snowflake ones, and
        // snowflakeUser() may be None.
        val updatedConnection = MultiDbUtils.fromConnectionInfo(conn, snowflakeUser(), this)
        name -> updatedConnection
    }
    val updatedAppConfig = settings.appConfig.copy(connections = updatedConnections)
    settings.copy(appConfig = updatedAppConfig)
  }

  /** Set SL_DUCKDB_HOME on DuckDB and DuckLake connections to the SL_DUCKDB_HOME environment
    * variable or else to the user root. Only set when not set already.
    * @param settings
    *   : The current settings
    * @return
    *   the updated settings
    */
  private def updateDuckDBHome(settings: Settings): Settings = {
    val updatedConnections = settings.appConfig.connections.map {
      case (name, conn) =>
        if (conn.isDuckDb() || conn.isDucklake()) {
          // An existing option is left untouched; otherwise the environment variable is used, and
          // failing that the current user's root, e.g. userRoot(-1) when no member id is set.
          conn.options.get("SL_DUCKDB_HOME") match {
            case None =>
              val userSpecificDuckDbHome = Option(System.getenv("SL_DUCKDB_HOME"))
                .getOrElse(ProjectArea.userRoot(currentUserId()).toString)
              val updatedOptions = conn.options + ("SL_DUCKDB_HOME" -> userSpecificDuckDbHome)
              val updatedConnection = conn.copy(options = updatedOptions)
              name -> updatedConnection
            case Some(_) =>
              name -> conn
          }
        } else {
          name -> conn
        }
    }
    val updatedAppConfig = settings.appConfig.copy(connections = updatedConnections)
    settings.copy(appConfig = updatedAppConfig)
  }

  def withProjectAndMasterIdAndName(
    projectId: Long,
    masterId: Long,
    projectName: String
  ): SessionData = {
    data.put(SessionData.PROJECT_ID_FIELD, projectId.toString)
    data.put(SessionData.MASTER_ID_FIELD, masterId.toString)
    data.put(SessionData.PROJECT_NAME_FIELD, projectName)
    this
  }

  def withCookieValue(cookieValue: String): SessionData = {
    data.put(SessionData.COOKIE_VALUE_FIELD, cookieValue)
    this
  }

  def withMemberId(id: Long): SessionData = {
    data.put(SessionData.CURRENT_USER_ID_FIELD, id.toString)
    this
  }

  def withAccessLevel(accessLevel: SlkUserAccess): SessionData = {
    this.data.put(SessionData.ACCESS_LEVEL, accessLevel.toString)
    this
  }

  def withProjectAccessLevel(accessLevel: SlkProjectAccess): SessionData = {
    this.data.put(SessionData.PROJECT_ACCESS_LEVEL, accessLevel.toString)
    this
  }

  def withEnv(env: String): SessionData = {
    data.put(SessionData.ENV_NAME_FIELD, env)
    this
  }

  def withDataBranch(branch: String): SessionData = {
    // An empty string or the literal "None" clears the branch, so dataBranch() then returns None.
    if (branch.isEmpty || branch == "None") {
      data.remove(SessionData.DATA_BRANCH_FIELD)
    } else {
      data.put(SessionData.DATA_BRANCH_FIELD, branch)
    }
    this
  }

  def withAccessToken(accessToken: String): SessionData = {
    data.put(SessionData.ACCESS_TOKEN_FIELD, accessToken)
    this
  }

  def withExpiresIn(seconds: Long): SessionData = {
    // expiry stored as epoch seconds
    val expires_at = System.currentTimeMillis() / 1000 + seconds
    // Both the relative and the absolute values are stored; expiresAt and isAccessTokenExpired
    // read only the absolute epoch-second value.
    data.put(SessionData.EXPIRES_IN_FIELD, seconds.toString)
    data.put(SessionData.EXPIRES_AT_FIELD, expires_at.toString)
    this
  }

  def withRefreshToken(refreshToken: String): SessionData = {
    data.put(SessionData.REFRESH_TOKEN_FIELD, refreshToken)
    this
  }

  def withDuckDbMode(duckDbMode: Boolean): SessionData = {
    data.put(SessionData.DUCKDB_MODE, duckDbMode.toString)
    this
  }

  def withAiApiCredentials(aiProvider: String, aiApiKey: String): SessionData = {
    val apiKey = aiProvider + "," + aiApiKey
    // String.split drops trailing empty parts: "p,k" gives 2 parts and is stored, while "p,"
    // (empty key) gives 1 and a key containing a comma gives 3, and both remove the entry.
    if (apiKey.split(",").length == 2)
      data.put("ai_api_key", apiKey)
    else
      data.remove("ai_api_key")
    this
  }

  def withApiToken(apiToken: String): SessionData = {
    data.put(SessionData.API_TOKEN_FIELD, apiToken)
    this
  }

  def withoutAiApiCredentials(): SessionData = {
    data.remove("ai_api_key")
    this
  }

  def withSnowflakeUser(snowflakeUser: String): SessionData = {
    data.put(SessionData.SNOWFLAKE_USER, snowflakeUser)
    this
  }

  def withSnowflakeAccount(snowflakeAccount: String): SessionData = {
    data.put(SessionData.SNOWFLAKE_ACCOUNT, snowflakeAccount)
    this
  }
}

object SessionData {
  val COOKIE_VALUE_FIELD = "sl_cookie_value_id"
  val PROJECT_ID_FIELD = "sl_project_id"
  val MASTER_ID_FIELD = "sl_master_id"
  val PROJECT_NAME_FIELD = "sl_project_name"
  val ENV_NAME_FIELD = "sl_env_name"
  val DATA_BRANCH_FIELD = "sl_data_branch"
  val CURRENT_USER_ID_FIELD = "sl_current_user_id"
  val ACCESS_TOKEN_FIELD = "sl_access_token"
  val EXPIRES_IN_FIELD = "sl_expires_in"
  val EXPIRES_AT_FIELD = "sl_expires_at"
  val REFRESH_TOKEN_FIELD = "sl_refresh_token"
  val DUCKDB_MODE = "sl_duckdb_mode"
  val ACCESS_LEVEL = "sl_access_level"
  val PROJECT_ACCESS_LEVEL = "sl_project_access_level"
  val API_TOKEN_FIELD = "sl_api_token"
  val SNOWFLAKE_USER = "sl_snowflake_user"
  val SNOWFLAKE_ACCOUNT = "sl_snowflake_account"

  /**
   * The immutable input is copied into a new mutable map, so later with-calls do not affect the
   * caller's map; an unknown network throws.
   */
  def build(network: String, sessionData: Map[String, String]): SessionData = {
    network match {
      case "github" =>
        new GitHubSessionData(mutable.Map(sessionData.toSeq: _*))
      case "google" =>
        new GoogleSessionData(mutable.Map(sessionData.toSeq: _*))
      case "snowflake" =>
        // The same "snowflake" name maps to either subclass depending on the API config flag.
        if (SlkApiSettings.apiConfig.isSnowflakeNativeApp)
          new SnowflakeNativeAppSessionData(mutable.Map(sessionData.toSeq: _*))
        else
          new SnowflakeOAuthSessionData(mutable.Map(sessionData.toSeq: _*))
      case "oidc" =>
        new OidcSessionData(mutable.Map(sessionData.toSeq: _*))
      case "azure" =>
        new AzureSessionData(mutable.Map(sessionData.toSeq: _*))
      case "basic" =>
        new BasicSessionData(mutable.Map(sessionData.toSeq: _*))
      case _ =>
        throw new Exception(s"invalid network name $network")
    }
  }

  implicit def serializer: SessionSerializer[SessionData, String] =
    new SingleValueSessionSerializer(
      (sessionData: SessionData) => {
        // Serializing writes "provider" into the live session map, because the decoder needs
        // data("provider") to choose the subclass in build.
        sessionData.data.put("provider", sessionData.provider) // save the strategy used
        sessionData.data.toMap
      },
      (data: Map[String, String]) =>
        Try {
          // A missing "provider" key or an unknown name is thrown inside Try and surfaces as a
          // Failure.
          SessionData.build(data("provider"), data)
        }
    )(SessionSerializer.mapToStringSessionSerializer)

  val sessionEncoder = new BasicSessionEncoder[SessionData]()

  def decode(cookie: String): SessionData = {
    // Uses the session config to decode. On success the raw cookie is stored so cookieValue()
    // returns it, and on failure the cause is replaced by a generic "Invalid session" exception.
    new BasicSessionEncoder[SessionData]().decode(
      cookie,
      SlkApiSettings.sessionConfig
    ) match {
      case Success(session) => session.t.withCookieValue(cookie)
      case Failure(_)       => throw new Exception("Invalid session")
    }
  }
}
