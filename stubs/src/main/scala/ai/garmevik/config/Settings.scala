// Stand-in for the core library (ai.garmevik.config): the settings of a project (reference defaults
// from reference.conf, overlaid by <root>/metadata/application.sl.yml with its env files'
// {{var}} substitution), its connections and audit settings.
package ai.garmevik.config

import ai.garmevik.config.Settings.{Audit, ConnectionInfo}
import ai.garmevik.schema.handlers.{LocalStorageHandler, SchemaHandler, StorageHandler}
import ai.garmevik.schema.model._
import ai.garmevik.schema.serde.Checks
import ai.garmevik.utils.{AESEncryption, Utils, YamlSerde}
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.{ObjectNode, TextNode}
import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions}
import org.apache.hadoop.fs.Path

import scala.jdk.CollectionConverters._
import scala.util.Try

case class JdbcEngine(
  quote: Option[String] = None,
  supportsJson: Option[Boolean] = None,
  viewPrefix: Option[String] = None,
  preActions: Option[String] = None
)

case class AppHttp(interface: String = "0.0.0.0", port: Int = 11000)

case class ExpectationsConfig(path: String = "{{SL_ROOT}}/expectations/{{sl_domain}}", active: Boolean = false, failOnError: Boolean = false)

case class KafkaConfig(serverOptions: Map[String, String] = Map.empty, topics: Map[String, Map[String, String]] = Map.empty)

case class InternalConfig(substituteVars: Boolean = true, temporaryGcsBucket: Option[String] = None)

case class AppConfig(
  version: Option[Int] = None,
  root: String = "",
  datasets: String = "",
  metadata: String = "",
  env: String = "",
  connectionRef: String = "",
  connections: Map[String, ConnectionInfo] = Map.empty,
  audit: Audit = Audit(),
  jdbcEngines: Map[String, JdbcEngine] = Map.empty,
  duckdbMode: Boolean = false,
  duckdbExtensions: String = "",
  schedulePresets: Map[String, String] = Map.empty,
  dagRef: Map[String, String] = Map.empty,
  forceDomainPattern: String = "[a-zA-Z][a-zA-Z0-9_]{1,100}",
  forceTablePattern: String = "[a-zA-Z][a-zA-Z0-9_]{1,256}",
  forceJobPattern: String = "[a-zA-Z][a-zA-Z0-9_]{1,100}",
  forceTaskPattern: String = "[a-zA-Z][a-zA-Z0-9_]{1,100}",
  http: AppHttp = AppHttp(),
  refs: List[Ref] = Nil,
  expectations: ExpectationsConfig = ExpectationsConfig(),
  kafka: KafkaConfig = KafkaConfig(),
  internal: Option[InternalConfig] = None
) {
  def connection(name: String): Option[ConnectionInfo] = connections.get(name)

  def getDefaultConnection(): ConnectionInfo =
    connections.getOrElse(connectionRef, throw new Exception(s"Default connection '$connectionRef' not found in connections"))

  def getDefaultDatabase(): Option[String] = connection(connectionRef).flatMap(_.getDatabaseName())

  def checkValidity(storage: StorageHandler)(implicit settings: Settings): List[ValidationMessage] = {
    val target = "application"
    val ref =
      if (connections.nonEmpty && !connections.contains(connectionRef))
        List(Checks.err(target, s"connectionRef '$connectionRef' is not one of the connections ${connections.keys.mkString(", ")}"))
      else Nil
    val conns = connections.toList.flatMap {
      case (name, c) if c.`type` == ConnectionType.JDBC && !c.options.contains("url") =>
        List(Checks.err(s"connection $name", "JDBC connection without url option"))
      case _ => Nil
    }
    val patterns = List(forceDomainPattern, forceTablePattern, forceJobPattern, forceTaskPattern).flatMap(Checks.regex(target, _))
    val crons = schedulePresets.toList.flatMap { case (k, v) => Checks.cron(s"schedulePreset $k", Some(v), Map.empty) }
    val audits = Checks.connection("audit", audit.connectionRef)
    ref ++ conns ++ patterns ++ crons ++ audits
  }
}

case class ApplicationDesc(version: Int, application: AppConfig)

case class Settings(appConfig: AppConfig, created: Long = System.currentTimeMillis(), envName: Option[String] = None, aesSecretKey: Option[String] = None) {
  @transient private lazy val _schemaHandler: SchemaHandler = new SchemaHandler(storageHandler())(this)
  def schemaHandler(): SchemaHandler = _schemaHandler
  def storageHandler(): StorageHandler = LocalStorageHandler
}

object Settings {

  case class ConnectionInfo(
    `type`: ConnectionType,
    loader: Option[String] = None,
    sparkFormat: Option[String] = None,
    quote: Option[String] = None,
    separator: Option[String] = None,
    options: Map[String, String] = Map.empty
  ) {
    @JsonIgnore def jdbcUrl: String = options.getOrElse("url", "")
    @JsonIgnore def isJdbcUrl(): Boolean = jdbcUrl.startsWith("jdbc:")
    @JsonIgnore def isDucklake(): Boolean = options.get("preActions").exists(_.contains("ducklake:"))
    @JsonIgnore def isDuckDb(): Boolean = jdbcUrl.startsWith("jdbc:duckdb:") && !isDucklake()
    @JsonIgnore def isSnowflake(): Boolean = jdbcUrl.contains(":snowflake:")
    @JsonIgnore def isBigQuery(): Boolean = `type` == ConnectionType.BQ || jdbcUrl.startsWith("jdbc:bigquery:")

    /** Engine id of the JDBC url (`jdbc:<id>:`), `bigquery` for BigQuery connections. */
    @JsonIgnore def getJdbcEngineName(): Engine =
      if (isBigQuery()) Engine.BQ
      else if (isJdbcUrl()) Engine.fromString(jdbcUrl.split(":")(1))
      else Engine.SPARK

    @JsonIgnore def getEngine(): Engine =
      if (isBigQuery()) Engine.BQ else if (`type` == ConnectionType.JDBC) Engine.JDBC else Engine.SPARK

    @JsonIgnore def getDatabaseName(): Option[String] =
      options.get("database").orElse(options.get("db")).orElse {
        if (isBigQuery()) options.get("projectId")
        else if (isDuckDb()) Option(jdbcUrl.stripPrefix("jdbc:duckdb:").takeWhile(_ != '?')).filter(_.nonEmpty)
          .map(p => new java.io.File(p).getName.replaceAll("\\.[^.]*$", ""))
        else if (isJdbcUrl() && jdbcUrl.contains("://")) {
          val path = jdbcUrl.split("://", 2)(1).takeWhile(c => c != '?' && c != ';')
          Option(path.dropWhile(_ != '/').drop(1)).filter(_.nonEmpty)
        } else None
      }

    @JsonIgnore def testQuery: String = if (isBigQuery() || isDuckDb() || isDucklake()) "SELECT 1" else "SELECT 1"

    private def password(f: String => String): ConnectionInfo =
      options.get("password").filter(_.nonEmpty) match {
        case Some(p) => copy(options = options.updated("password", f(p)))
        case None    => this
      }

    def withEncryptedPassword(secretKey: String): ConnectionInfo = password { p =>
      if (AESEncryption.isEncrypted(p) || p.trim.matches("\\{\\{[^}]+\\}\\}")) p else AESEncryption.encrypt(p, secretKey)
    }

    def withDecryptedPassword(secretKey: String): ConnectionInfo = password { p =>
      if (AESEncryption.isEncrypted(p)) AESEncryption.decrypt(p, secretKey) else p
    }
  }

  case class Audit(
    path: Option[String] = None,
    active: Option[Boolean] = None,
    database: Option[String] = None,
    domain: Option[String] = None,
    connectionRef: Option[String] = None
  ) {
    /** The audit connection, else the project's default connection. */
    def getConnection()(implicit settings: Settings): ConnectionInfo =
      connectionRef.filter(_.nonEmpty).flatMap(settings.appConfig.connection).getOrElse(settings.appConfig.getDefaultConnection())

    def getDatabase()(implicit settings: Settings): Option[String] =
      database.orElse(getConnection().getDatabaseName())
  }

  val defaultCronPresets: Map[String, String] = Map(
    "hourly"  -> "0 * * * *",
    "daily"   -> "0 0 * * *",
    "weekly"  -> "0 0 * * 1",
    "monthly" -> "0 0 1 * *",
    "yearly"  -> "0 0 1 1 *"
  )

  /** Core defaults (reference.conf and what overrides it: application.conf, system properties). */
  def referenceConfig: Config = ConfigFactory.load()

  private def configTree(config: Config, vars: Map[String, String] = Map.empty): ObjectNode = {
    def subst(n: JsonNode): Unit = n.fields().asScala.foreach { e =>
      if (e.getValue.isTextual) e.setValue(new TextNode(Utils.substitute(e.getValue.asText(), vars)))
      else if (e.getValue.isObject) subst(e.getValue)
    }
    val tree = YamlSerde.jsonMapper.readTree(config.root().render(ConfigRenderOptions.concise())).asInstanceOf[ObjectNode]
    if (vars.nonEmpty) subst(tree)
    tree
  }

  /** `over` deep-merged onto `base` (objects merged key by key, other values replaced). */
  private def merge(base: ObjectNode, over: JsonNode): ObjectNode = {
    if (over != null && over.isObject) over.fields().asScala.foreach { e =>
      (base.get(e.getKey), e.getValue) match {
        case (b: ObjectNode, o) if o.isObject && e.getKey != "connections" => merge(b, o)
        case _ => base.set[JsonNode](e.getKey, e.getValue)
      }
    }
    base
  }

  private def toAppConfig(tree: ObjectNode): AppConfig = YamlSerde.mapper.treeToValue(tree, classOf[AppConfig])

  def loadConf(config: Option[Config]): AppConfig = toAppConfig(configTree(config.getOrElse(referenceConfig)))

  /** Application of a `version`/`application:` YAML text (vars already substituted) over the defaults. */
  def loadApplication(content: String, path: Path, root: String): AppConfig = {
    val node = YamlSerde.deserializeYamlApplicationNode(content, path.toString).path("application")
    val app = toAppConfig(merge(configTree(referenceConfig), node))
    withRoot(app, root, None)
  }

  private def withRoot(app: AppConfig, root: String, datasets: Option[String]): AppConfig = {
    val r = Option(root).filter(_.nonEmpty).getOrElse(app.root)
    app.copy(
      root = r,
      metadata = if (r.nonEmpty || app.metadata.isEmpty || app.metadata.contains("{{")) s"$r/metadata" else app.metadata,
      datasets = datasets.getOrElse(if (app.datasets.isEmpty || app.datasets.contains("{{")) s"$r/datasets" else app.datasets),
      schedulePresets = defaultCronPresets ++ app.schedulePresets
    )
  }

  /** Env vars of a project root: env.sl.yml, then env.<env>.sl.yml, plus SL_ROOT/SL_DATASETS/SL_ENV. */
  def envVars(root: String, env: Option[String], datasets: Option[String]): Map[String, String] = {
    def read(name: String): Map[String, String] = {
      val f = new java.io.File(s"$root/metadata/$name")
      if (f.isFile) Try(YamlSerde.deserializeYamlEnvConfig(better.files.File(f.toPath).contentAsString, f.getPath).env)
        .getOrElse(Map.empty)
      else Map.empty
    }
    val base = Map("SL_ROOT" -> root, "SL_DATASETS" -> datasets.getOrElse(s"$root/datasets"), "SL_METADATA" -> s"$root/metadata") ++
      env.map(e => "SL_ENV" -> e)
    val vars = base ++ read("env.sl.yml") ++ env.filter(_.nonEmpty).map(e => read(s"env.$e.sl.yml")).getOrElse(Map.empty)
    vars.map { case (k, v) => k -> Utils.substitute(v, vars) }
  }

  def apply(
    config: Config,
    env: Option[String],
    root: Option[String],
    aesSecretKey: Option[String],
    datasets: Option[String]
  ): Settings = {
    root.filter(_.nonEmpty) match {
      case None =>
        Settings(withRoot(toAppConfig(configTree(config)), "", datasets), System.currentTimeMillis(), env, aesSecretKey)
      case Some(r) =>
        val appFile = new java.io.File(s"$r/metadata/application.sl.yml")
        val vars = envVars(r, env, datasets)
        val tree = configTree(config, vars)
        val merged =
          if (appFile.isFile) {
            val content = Utils.substitute(better.files.File(appFile.toPath).contentAsString, vars)
            merge(tree, YamlSerde.deserializeYamlApplicationNode(content, appFile.getPath).path("application"))
          } else tree
        val app = withRoot(toAppConfig(merged), r, datasets)
        val decrypted = aesSecretKey match {
          case Some(key) => app.copy(connections = app.connections.map { case (n, c) => n -> Try(c.withDecryptedPassword(key)).getOrElse(c) })
          case None      => app
        }
        Settings(decrypted, System.currentTimeMillis(), env, aesSecretKey)
    }
  }

  /** DuckDB mode: the default connection becomes the project's local DuckDB connection, if any. */
  def duckDBMode(settings: Settings): Settings = {
    val app = settings.appConfig
    val duck =
      if (app.connection(app.connectionRef).exists(c => c.isDuckDb() || c.isDucklake())) Some(app.connectionRef)
      else app.connections.get("sl_duckdb").filter(_.isDuckDb()).map(_ => "sl_duckdb")
        .orElse(app.connections.toList.sortBy(_._1).collectFirst { case (n, c) if c.isDuckDb() => n })
    settings.copy(appConfig = app.copy(duckdbMode = true, connectionRef = duck.getOrElse(app.connectionRef)))
  }

  /** DuckDB file urls with a relative path are resolved in the project root, `..` segments removed. */
  def secureDuckDbPath(settings: Settings): Settings = {
    val root = settings.appConfig.root
    val conns = settings.appConfig.connections.map {
      case (n, c) if c.jdbcUrl.startsWith("jdbc:duckdb:") && c.jdbcUrl.length > "jdbc:duckdb:".length && root.nonEmpty =>
        val (file, params) = c.jdbcUrl.stripPrefix("jdbc:duckdb:").span(_ != '?')
        if (file.startsWith(":memory:") || file.startsWith("md:")) n -> c
        else {
          val p = java.nio.file.Paths.get(file)
          val abs = (if (p.isAbsolute) p else java.nio.file.Paths.get(root).resolve(p)).normalize()
          n -> c.copy(options = c.options.updated("url", s"jdbc:duckdb:$abs$params"))
        }
      case other => other
    }
    settings.copy(appConfig = settings.appConfig.copy(connections = conns))
  }
}
