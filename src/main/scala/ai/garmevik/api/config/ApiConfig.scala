/*
 * Holds the API server's settings, which SlkApiSettings loads under the api key, and turns them
 * into derived values: mode flags, project and temp directories, per-environment orchestrator and
 * Airflow URLs and credentials, and doobie transactors. Several URL and credential strings use a
 * comma-separated ENV:value format, where a single plain value stands for every environment.
 * Transactors go through FromDriverManager, which takes connections from the shared pool. Before
 * that, toProperties shapes the driver options for DuckDB and Snowflake. Some methods read the
 * global SlkApiSettings.apiConfig rather than this instance, so they see the loaded config even
 * when called on a copy.
 */
package ai.garmevik.api.config

import ai.garmevik.api.model.DoobieLogHandler
import ai.garmevik.api.utils.MultiDbUtils
import ai.garmevik.config.Settings
import ai.garmevik.config.Settings.*
import ai.garmevik.extract.JdbcDbUtils
import better.files.File
import cats.effect.IO
import com.typesafe.scalalogging.StrictLogging
import doobie.util.transactor.Transactor
import sttp.model.Uri

import java.util.Properties
case class ApiConfig(
  appType: String,
  apiMode: String,
  maxAgeMinutes: Long,
  dagFolder: String,
  cliKey: String,
  saasDuckdbMode: Boolean,
  duckdbIdleTimeout: Int,
  projectsRoot: String,
  auth: Auth,
  http: Http,
  sessionAsHeader: Boolean,
  yamlVersion: Int,
  maxUserSpaceMb: Int,
  garmevikCore: GarmevikCoreConfig,
  jdbcOptions: JdbcOptions,
  email: EmailOptions,
  git: GitConfig,
  ai: AiConfig,
  userMonthlyCharge: Int,
  orchestratorUrl: String, // from the outside
  orchestratorPrivateUrl: String, // from the inside
  airflowAuthCredentials: String,
  orchestratorRedirectUrl: String,
  orchestratorExternalUrl: String,
  externalProjectsShare: ExternalProjectsShare,
  snowflake: SnowflakeOrchestratorConfig,
  airflow: AirflowOrchestratorConfig,
  dagster: DagsterOrchestratorConfig,
  docsUser: String,
  docsPassword: String,
  uiFolder: String,
  gizmoOnDemandUrl: String,
  gizmoApiKey: String,
  gizmoUsername: String,
  gizmoPassword: String
) extends StrictLogging {
  val isSaasMode: Boolean = apiMode.equalsIgnoreCase("SAAS")
  val isSnowflakeNativeApp: Boolean = appType.equalsIgnoreCase(
    "snowflake_native_app"
  )
  /**
   * Sibling of projectsRoot named after the share: with projectsRoot a/projects and share name
   * ext, this gives a/ext.
   */
  val externalProjectsRoot =
    (File(projectsRoot).parent / externalProjectsShare.name).pathAsString
  val rootDirectory: File = File(projectsRoot)
  /**
   * Created on disk while the config is being built if it does not yet exist, so loading the
   * config has this filesystem side effect.
   */
  val tmpDirectory: File = {
    val dir = rootDirectory / "tmp"
    if (!dir.exists) {
      dir.createDirectories()
    }
    dir
  }

  /**
   * Airflow user and password as JDBC properties, built once on first access.
   */
  lazy val airflowProperties: Properties = {
    val props = new Properties()
    props.setProperty("user", jdbcOptions.airflowUser)
    props.setProperty("password", jdbcOptions.airflowPassword)
    props
  }

  /**
   * Returns the external orchestrator URL, read from the global config, whenever one is set.
   * Otherwise it returns the private URL only if that URL contains airflow, and else an empty
   * string. getAirflowPrivateUrls then maps that empty string to every environment.
   */
  def airflowPrivateUrl: String = {
    if (SlkApiSettings.apiConfig.orchestratorExternalUrl.nonEmpty)
      SlkApiSettings.apiConfig.orchestratorExternalUrl
    else if (orchestratorPrivateUrl.contains("airflow"))
      orchestratorPrivateUrl
    else ""
  }

  def frontDomainWithoutPort(requestUri: Uri): String = {
    val frontUrl = if (http.frontUrl.isEmpty) requestUri.toString() else http.frontUrl
    // get domain name in a url
    val start = frontUrl.indexOf("//") + 2
    val end = frontUrl.indexOf("/", start) match {
      case -1 => frontUrl.length
      case n  => n
    }
    val domainWithPort = frontUrl.substring(start, end)
    // remove port
    if (domainWithPort.indexOf(":") == -1)
      domainWithPort
    else
      domainWithPort.substring(0, domainWithPort.indexOf(":"))
  }

  /**
   * A value without any colon is one credential shared by DEV, STAGING and PROD. Otherwise each
   * comma-separated entry maps the text before its first colon to the text after its last colon,
   * so DEV:t1,PROD:t2 gives DEV -> t1 and PROD -> t2, with no STAGING key.
   */
  def getAirflowCredentialsMap(): Map[String, String] = {
    if (airflowAuthCredentials.indexOf(":") == -1)
      Map(
        "DEV"     -> airflowAuthCredentials,
        "STAGING" -> airflowAuthCredentials,
        "PROD"    -> airflowAuthCredentials
      )
    else
      airflowAuthCredentials
        .split(",")
        .toList
        .map { cred =>
          val parts = cred.split(":")
          parts.head -> parts.last
        }
        .toMap
  }

  def getOrchestratorUrl(env: Option[String] = None): Option[String] = {
    if (orchestratorUrl.isEmpty)
      None
    else {
      env match {
        case Some(e) =>
          val urls = orchestratorUrl.split(",")
          val selectedUrl = urls.find(_.startsWith(s"$e:"))
          selectedUrl match {
            case Some(url) =>
              Some(url.split(":").drop(1).mkString(":"))
            case None =>
              None
          }
        case None =>
          val urls = orchestratorUrl.split(",").toList
          urls.headOption
      }
    }
  }

  /**
   * Browser-facing URLs per environment. An external URL from the global config serves all three.
   * Otherwise each one points at the redirect URL with an env query, and all three use env=DEV
   * unless orchestratorUrl contains a DEV: entry.
   */
  def getOrchestratorUrls(): Map[String, String] = {
    if (SlkApiSettings.apiConfig.orchestratorExternalUrl.nonEmpty) {
      Map(
        "DEV"     -> SlkApiSettings.apiConfig.orchestratorExternalUrl,
        "STAGING" -> SlkApiSettings.apiConfig.orchestratorExternalUrl,
        "PROD"    -> SlkApiSettings.apiConfig.orchestratorExternalUrl
      )
    } else {
      if (orchestratorUrl.indexOf("DEV:") == -1)
        Map(
          "DEV"     -> (orchestratorRedirectUrl + "?env=DEV"),
          "STAGING" -> (orchestratorRedirectUrl + "?env=DEV"),
          "PROD"    -> (orchestratorRedirectUrl + "?env=DEV")
        )
      else
        Map(
          "DEV"     -> (orchestratorRedirectUrl + "?env=DEV"),
          "STAGING" -> (orchestratorRedirectUrl + "?env=STAGING"),
          "PROD"    -> (orchestratorRedirectUrl + "?env=PROD")
        )
    }
  }

  def getAirflowPrivateUrls(): Map[String, String] = {
    getUrlsPerEnv(airflowPrivateUrl)
  }

  private def getUrlsPerEnv(urls: String): Map[String, String] = {
    if (urls.indexOf("DEV:") == -1)
      Map(
        "DEV"     -> urls,
        "STAGING" -> urls,
        "PROD"    -> urls
      )
    else
      urls
        .split(",")
        .toList
        .map { url =>
          val parts = url.split(":")
          parts.head -> parts.drop(1).mkString(":")
        }
        .toMap
  }

  private def transactorProperties: Properties = {
    MultiDbUtils.getSPCSProperties()
  }

  /**
   * Copies every string property of transactorProperties into a fresh Properties object.
   * transactorProperties is evaluated again on each access, including twice per key inside this
   * loop.
   */
  private def readonlyTransactorProperties: Properties = {
    val props = new Properties()
    transactorProperties.stringPropertyNames().forEach { key =>
      props.setProperty(key, transactorProperties.getProperty(key))
    }
    props
  }

  /**
   * DuckDB URLs lose the options DuckDB rejects and are forced read-only unless preActions mention
   * ducklake:. Snowflake URLs get allowUnderscoresInHost. Any other URL keeps its options
   * unchanged.
   */
  private def toProperties(url: String, options: Map[String, String]): Properties = {
    val props = new Properties()
    val finalOptions =
      if (url.contains(":duckdb:")) {
        // Drop the properties DuckDB does not accept
        val updatedOptions = JdbcDbUtils.removeNonDuckDbProperties(options)
        if (options.get("preActions").exists(_.contains("ducklake:")))
          updatedOptions
        else
          updatedOptions
            .updated("duckdb.read_only", "true")
            .updated(
              "access_mode",
              "READ_ONLY"
            )
      } else if (url.contains(":snowflake:")) {
        // Allow underscores in the Snowflake host name
        options.updated("allowUnderscoresInHost", "true")
      } else
        options
    finalOptions.foreach { case (k, v) =>
      // The user/password authenticator is not passed on to the driver
      if (
        !(k == "authenticator" && finalOptions.get("authenticator").contains("user/password"))
      ) {
        props.setProperty(k, v)
      }
      val printedValue = if (k.contains("password")) "****" else v
      logger.debug(s"JDBC Audit Transactor Property: $k -> $printedValue")
    }

    // Overwrite for Snowflake Native App to use OAuth
    if (SlkApiSettings.apiConfig.isSnowflakeNativeApp && url.contains(":snowflake:")) {
      props.setProperty("authenticator", "oauth")
    }
    props
  }

  /**
   * Logs each audit connection option, masking password and access-token values. It adds
   * allowUnderscoresInHost for Snowflake in a native app and passes preActions on only for
   * DuckLake connections. The options must hold a driver key, or the map lookup throws.
   */
  def auditTransactor(audit: Settings.Audit)(implicit settings: Settings): Transactor.Aux[IO, Unit] = {
    val connection = audit.getConnection()
    connection.options.foreach { case (k, v) =>
      if (k.contains("password") || k.contains("sl_access_token"))
        logger.info(s"Connection option: $k -> ****")
      else
        logger.info(s"Connection option: $k -> $v")
    }
    val finalConnection = if (SlkApiSettings.apiConfig.isSnowflakeNativeApp && connection.isSnowflake) {
      val finalOptions = connection.options.updated("allowUnderscoresInHost", "true")
      connection.copy(options = finalOptions)
    } else {
      connection
    }
    val url = finalConnection.jdbcUrl
    new FromDriverManager[IO].apply(
      driver = finalConnection.options("driver"),
      url = url,
      info = toProperties(url, finalConnection.options),
      preActions =
        if (connection.isDucklake)
          connection.options.get("preActions")
        else
          None,
      logHandler = Some(DoobieLogHandler.scalaLogger)
    )
  }

  /**
   * Masks only the first password= parameter, up to the next &: a?user=u&password=p&x=1 becomes
   * a?user=u&password=****&x=1.
   */
  private def removePasswordFromJdbcUrl(url: String): String = {
    val passwordIdx = url.indexOf("password=")
    if (passwordIdx == -1) url
    else {
      val endIdx = url.indexOf('&', passwordIdx) match {
        case -1 => url.length
        case n  => n
      }
      url.substring(0, passwordIdx) + "password=****" + url.substring(endIdx)
    }
  }

  /**
   * In a Snowflake native app the URL comes from MultiDbUtils instead of jdbcOptions.url. Only the
   * masked form is logged, and the real URL is returned.
   */
  def apiDbUrl(): String = {
    val result =
      if (MultiDbUtils.isSnowflakeNativeApp) {
        MultiDbUtils.getSPCSSnowUrlNoParams() + MultiDbUtils.getSPCSUrlParams()
      } else
        jdbcOptions.url

    val resultNoPassword = removePasswordFromJdbcUrl(result)
    logger.info(s"Using jdbc url: $resultNoPassword")
    result
  }
  /**
   * Connections use transactorProperties, not jdbcOptions.user or password, and no preActions run.
   */
  def transactor: Transactor.Aux[IO, Unit] = {
    new FromDriverManager[IO].apply(
      driver = jdbcOptions.driver,
      url = apiDbUrl(),
      info = transactorProperties,
      preActions = None,
      logHandler = Some(DoobieLogHandler.scalaLogger)
    )
  }

  def readOnlyTransactor: Transactor.Aux[IO, Unit] = {
    new FromDriverManager[IO].apply(
      driver = jdbcOptions.driver,
      url = apiDbUrl(),
      info = readonlyTransactorProperties,
      preActions = None,
      logHandler = Some(DoobieLogHandler.scalaLogger)
    )
  }
}
