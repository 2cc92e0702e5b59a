/*
 * Serves a project's settings: connections, environment variable files, refs, schedule presets,
 * DAG refs, application config, DuckDB secrets and platform credentials. File-backed settings are
 * read from and written back to YAML under the metadata area through the storage handler from the
 * implicit Settings. Most file edits parse `application.sl.yml` into a Jackson tree, change one
 * node in place and write the whole tree back, so keys they do not touch are kept. Project-level
 * state (env properties, current env, local mode, platform) goes through the `Slk*` model objects
 * instead. Nearly every public method wraps its work in `Try`, and several turn failures into an
 * exception naming the file that was being read.
 */
package ai.garmevik.api.services

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{DualMode, EnvProps, SlkPlatform, SlkProject, SlkProjectAccess, SlkProjectProps}
import ai.garmevik.api.utils.ProjectArea
import ai.garmevik.api.utils.Redacter.StringRedacter
import ai.garmevik.config.{ApplicationDesc, DatasetArea, Settings}
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.extract.JdbcDbUtils
import ai.garmevik.job.transform.AutoTask
import ai.garmevik.schema.handlers.StorageHandler
import ai.garmevik.schema.model.{ConnectionType, EnvDesc, RefDesc, Severity, ValidationMessage}
import ai.garmevik.utils.{Utils, YamlSerde}
import com.fasterxml.jackson.databind.node.ObjectNode
import com.typesafe.scalalogging.StrictLogging
import org.apache.hadoop.fs.Path

import java.sql.Timestamp
import java.time.{Instant, LocalDateTime}
import scala.util.{Failure, Success, Try}

class SettingsService() extends StrictLogging {

  val defaultCronPresets: Map[String, String] = Map(
    "hourly"  -> "0 * * * *",      // Every hour
    "daily"   -> "0 0 * * *",      // Every day at midnight
    "weekly"  -> "0 0 * * 1",      // Every week on Monday at midnight
    "monthly" -> "0 0 1 * *",      // Every month on the 1st at midnight
    "yearly"  -> "0 0 1 1 *"       // Every year on January 1st at midnight
  )

  def testConnection(
    connectionName: String,
    connection: ConnectionInfo,
    accessToken: Option[String],
    root: String,
    env: Option[String],
    userId: Long,
    projectId: Long
  )(implicit
    settings: Settings
  ): Try[Unit] = {
    // Both handlers are taken from the incoming settings before the connection is added, and are
    // passed explicitly to `executeSelect` together with the copied settings.
    val storageHandler = settings.storageHandler()
    val schemaHandler = settings.schemaHandler()

    // Rendering through JSON lets Jinja variables in any field, such as `{{SL_ROOT}}` in a URL, be
    // replaced by active env vars plus the project root before the connection is rebuilt from the
    // rendered text.
    val jsonString = SlkApiSettings.jsonMapper.writeValueAsString(connection)
    val afterParsing =
      Utils.parseJinja(jsonString, schemaHandler.activeEnvVars(env = env) + ("SL_ROOT" -> root))
    val parsedConnection =
      SlkApiSettings.jsonMapper.readValue(afterParsing, classOf[ConnectionInfo])

    // A DuckDB or DuckLake connection without its own `SL_DUCKDB_HOME` gets the user's root as
    // home; an explicit option is never overwritten.
    val homeOptions =
      if ((parsedConnection.isDuckDb() || parsedConnection.isDucklake()) && !parsedConnection
          .options
          .contains("SL_DUCKDB_HOME")) {
        Map("SL_DUCKDB_HOME" -> ProjectArea.userRoot(userId).toString)
      } else
        Map.empty[String, String]
    val updatedConnection =
      // Even a test writes a key file when `jsonKeyDecoded` is present, because the test
      // connection must point at a `jsonKeyfile` path rather than inline JSON.
      storeConnectionJsonKeyFile(connectionName, parsedConnection, settings)
    // Passwords are decrypted with the project's AES key only when the project has one; otherwise
    // the password is used as received.
    val finalConnection = SlkProject.aesSecretKey(projectId) match {
      case Some(secretKey) =>
        updatedConnection
          .copy(options = updatedConnection.options ++ homeOptions)
          .withDecryptedPassword(secretKey)
      case None =>
        updatedConnection.copy(options = updatedConnection.options ++ homeOptions)
    }

    // The tested connection goes into a copy of the settings, so the caller's settings and the
    // stored application file are left unchanged by the test.
    val finalConnections =
      settings.appConfig.connections + (connectionName -> finalConnection)
    val updatedSettings =
      settings.copy(appConfig = settings.appConfig.copy(connections = finalConnections))

    val testQuery = finalConnections.get(connectionName) match {
      case Some(conn) => conn.testQuery
      case None       => "SELECT 1"
    }
    // Only success or failure matters: the selected rows are discarded and any query or connection
    // error becomes the returned `Failure`.
    AutoTask
      .executeSelect(
        "__ignore__",
        "__ignore__",
        testQuery,
        drop = false,
        connectionName,
        accessToken,
        truncate = false,
        test = false,
        200,
        1,
        None
      )(updatedSettings, storageHandler, schemaHandler)
      .map(_ => ())
  }

  /**
   * Looks the project up through `ProjectService.byId` for this user; a missing project becomes a
   * `Failure` rather than `None`.
   */
  def general(currentUserId: Long, projectId: Long)(implicit
    settings: Settings
  ): Try[SlkProject] = {
    Try {
      new ProjectService()
        .byId(currentUserId, projectId)
        .getOrElse(throw new Exception(s" project $projectId not found"))
    }
  }

  /**
   * Unlike `general`, goes straight to `byOwnerAndIdActive`, so the lookup is keyed on the owner
   * and on an active project.
   */
  def source(currentUserId: Long, projectId: Long): Try[SlkProject] = {
    Try {
      SlkProject
        .byOwnerAndIdActive(currentUserId, projectId)
        .getOrElse(
          throw new Exception(s" project $currentUserId not member of project $projectId ")
        )
    }
  }

  def access(currentUserId: Long, projectId: Long): Try[SlkProjectAccess] = {
    new ProjectService().access(currentUserId, projectId)
  }

  /**
   * Replaces the stored properties of one env and keeps every other env's entry; throws if the
   * project has no properties row yet, and returns the result of `setProperties`.
   */
  def setSlkProjectProperties(projectId: Long, envProps: EnvProps): Boolean = {
    val now = Timestamp.from(Instant.now())
    val allEnvProps = SlkProjectProps
      .byProjectId(projectId)
      .getOrElse(throw new Exception(s"env for project $projectId ot found"))
      .getEnvProps()
    // A service account sent back redacted, as properties shows it, keeps the stored one.
    val stored = allEnvProps.find(_.envName == envProps.envName)
    // A value counts as already redacted when redacting it again changes nothing; such a value is
    // the masked form `properties` sent out, so the stored account is put back in its place. A
    // fresh value is kept as sent.
    def kept(sa: Option[String], storedSa: Option[String]): Option[String] =
      if (sa.exists(s => s.redacted() == s)) storedSa else sa
    val received = envProps.copy(
      deploy = envProps.deploy.map(d => d.copy(sa = kept(d.sa, stored.flatMap(_.deploy).flatMap(_.sa)))),
      run = envProps.run.map(r => r.copy(sa = kept(r.sa, stored.flatMap(_.run).flatMap(_.sa))))
    )
    val newProjectEnvProps =
      // The updated env is dropped from its old position and appended last, so env order in the
      // stored array can change after each save.
      allEnvProps.filter(_.envName != envProps.envName) :+ received
    SlkProjectProps.setProperties(projectId, newProjectEnvProps, now)
  }

  /**
   * Built-in cron presets come first and user presets from `application.schedulePresets` are added
   * over them, so a user key such as `daily` overrides the default of the same name.
   */
  def schedulePresets()(implicit
    settings: Settings
  ): Try[Map[String, String]] = {
    Try {
      val appPath = new Path(DatasetArea.metadata, "application.sl.yml")
      val userSchedulePresets =
        // A missing file or missing `schedulePresets` node is not an error and yields only the
        // defaults.
        if (settings.storageHandler().exists(appPath)) {
          val content = settings.storageHandler().read(appPath)
          val rootNode = YamlSerde.mapper.readTree(content)
          val appNode = rootNode.path("application")
          val schedulePresetsExistingNode = appNode.path("schedulePresets")
          if (!schedulePresetsExistingNode.isMissingNode) {
            YamlSerde.mapper.treeToValue(schedulePresetsExistingNode, classOf[Map[String, String]])
          } else
            Map.empty[String, String]
        } else {
          Map.empty[String, String]
        }
      Settings.defaultCronPresets ++ userSchedulePresets
    } match {
      case Success(value) => Success(value)
      // Any read or parse error is rewrapped with the file name, keeping the original as the
      // cause.
      case Failure(e) =>
        Failure(
          new Exception(
            s"Error while reading metadata/application.sl.yml:${e.getMessage}",
            e
          )
        )
    }
  }

  /**
   * Throws when `application.sl.yml` does not exist; this method only edits an existing file.
   */
  def setSchedulePresets(
    schedulePresets: Map[String, String]
  )(implicit settings: Settings): Try[Unit] = {
    Try {
      val newApp = settings.appConfig.copy(schedulePresets = schedulePresets)
      val appPath = new Path(DatasetArea.metadata, "application.sl.yml")
      if (settings.storageHandler().exists(appPath)) {
        val content = settings.storageHandler().read(appPath)
        val rootNode = YamlSerde.mapper.readTree(content)
        val appExistingNode = rootNode.path("application")
        // Without an `application` node, a fresh document holding only
        // `application.schedulePresets` is used as the root that gets written.
        val newRootNode = if (appExistingNode == null || appExistingNode.isNull || appExistingNode.isMissingNode) {
          YamlSerde.mapper.readTree(s"""
              |{
              |   "application":
              |   {
              |     "schedulePresets": {"_dummy": "dummy"}
              |   }
              |}""".stripMargin)
        } else {
          rootNode
        }
        // Entries whose key matches a default preset are removed before writing, whatever their
        // value, so only non-default keys are stored in the file.
        val userSchedulePresets = schedulePresets -- Settings.defaultCronPresets.keys.toSet
        val schedulePresetsNewNode = YamlSerde.mapper.convertValue(userSchedulePresets, classOf[ObjectNode])
        // `replace` swaps the whole `schedulePresets` node, so presets absent from the argument
        // are removed from the file.
        newRootNode
          .path("application")
          .asInstanceOf[ObjectNode]
          .replace("schedulePresets", schedulePresetsNewNode)
        val data = YamlSerde.mapper.writeValueAsString(newRootNode)
        settings.storageHandler().write(data, appPath)
      } else {
        throw new Exception("Application config not found")
      }
    }
  }

  /**
   * Returns every env's properties with secrets redacted. On a project's first call, when no row
   * exists, one row is created with an empty entry per env file found and `-1L` as a placeholder
   * id.
   */
  private def allProperties(projectId: Long)(implicit settings: Settings) = {
    SlkProjectProps
      .byProjectId(projectId)
      .getOrElse {
        envNames() match {
          case Success(envNames) =>
            val envProps = envNames.map(name => EnvProps(name, None, None, None)).toArray
            val newEnv = SlkProjectProps(-1L, projectId, "").withEnvProps(envProps)
            if (SlkProjectProps.create(newEnv))
              newEnv
            else
              throw new Exception(s"Env $newEnv could not be created for project $projectId")
          case Failure(e) =>
            // A failure listing env files is rethrown so the enclosing `Try` of the caller reports
            // it.
            throw e
        }
      }
      .getEnvProps()
      .map(_.redacted())
  }

  /**
   * With no env name, returns all envs; with a name that has no entry yet, an empty entry is saved
   * first and then returned, so asking for an env also registers it.
   */
  def properties(
    projectId: Long,
    envName: Option[String]
  )(implicit settings: Settings): Try[Array[EnvProps]] = {
    Try {
      val allProps = allProperties(projectId)
      envName match {
        case None => allProps
        case Some(envName) =>
          allProps
            .find(_.envName == envName)
            .map(Array(_))
            .getOrElse {
              val envProp = EnvProps(envName, None, None, None)
              if (setSlkProjectProperties(projectId, envProp))
                Array(envProp)
              else
                throw new Exception(s"Env $envName could not be added for project $projectId")
            }
      }
    }
  }

  /**
   * Names holding `/` or `\` are refused so an env name can never point to a file in another
   * directory.
   */
  private def envPathOf(envName: String)(implicit settings: Settings): Path = {
    if (envName.contains('/') || envName.contains('\\'))
      throw new Exception(s"Invalid env name $envName")
    ProjectArea.env(envName)
  }

  /**
   * Creates the env file with an empty `env:` mapping only if it is absent, so calling it again
   * keeps an existing file's contents.
   */
  def createEnv(
    projectId: Long,
    envName: String
  )(implicit
    settings: Settings
  ): Try[Path] = {
    Try {
      val envPath = envPathOf(envName)
      if (!settings.storageHandler().exists(envPath)) {
        settings.storageHandler().write("env:\n", envPath)
      }
      envPath
    }
  }

  /**
   * The env name `None` stands for the default env here; the error message then names `env.sl.yml`
   * rather than `env.None.sl.yml`.
   */
  def env(envName: String)(implicit
    settings: Settings
  ): Try[EnvDesc] = {
    Try {
      val envPath = envPathOf(envName)
      if (settings.storageHandler().exists(envPath)) {
        val content = settings.storageHandler().read(envPath)
        val rootNode = YamlSerde.mapper.readTree(content)
        YamlSerde.mapper.treeToValue(rootNode, classOf[EnvDesc])
      } else {
        throw new Exception(s"Env $envName not found")
      }
    } match {
      case Success(value) => Success(value)
      case Failure(e) =>
        val envFileName = if (envName.nonEmpty && envName != "None") s"env.$envName.sl.yml" else "env.sl.yml"
        Failure(new Exception(s"Error while reading metadata/$envFileName:${e.getMessage}", e))
    }
  }

  /**
   * Sets the key in the named env and makes sure the default env lists it too, with an empty value
   * if new, so every key used in an env also appears in the default file. A `None` value is stored
   * as an empty string.
   */
  def upsertEnvProperty(key: String, value: Option[String], envName: String)(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      val envDesc = env(envName).getOrElse {
        throw new Exception(s"Env env.$envName.sl.yml not found")
      }
      val updatedEnv = envDesc.copy(env = envDesc.env.updated(key, value.getOrElse("")))
      // `.get` rethrows a write failure so the default env is not touched when the named env could
      // not be saved.
      setEnv(envName, updatedEnv).get

      val defaultEnvDesc = env("None").getOrElse {
        throw new Exception(s"Env env.sl.yml not found")
      }
      // An existing default value is left as is, even when it differs from the one just written.
      defaultEnvDesc.env.get(key) match {
        case Some(_) => // already exists
        case None =>
          val updatedDefaultEnv = defaultEnvDesc.copy(env = defaultEnvDesc.env.updated(key, ""))
          setEnv("None", updatedDefaultEnv).get
      }
    }
  }

  /**
   * Collects messages from env files and from the loaded application config against the same
   * storage; any exception during the checks becomes a `Failure`, not a message.
   */
  def checkApplicationValidity()(implicit
    settings: Settings
  ): Try[scala.List[ValidationMessage]] = {
    Try {
      val storage = settings.storageHandler()
      EnvDesc.checkValidity(storage) ++ settings.appConfig.checkValidity(storage)
    }
  }

  /**
   * Deleting an env that has no file is an error, not a silent no-op.
   */
  def deleteEnv(envName: String)(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      val envPath = envPathOf(envName)
      if (settings.storageHandler().exists(envPath)) {
        settings.storageHandler().delete(envPath)
      } else {
        throw new Exception(s"Env $envName not found")
      }
    }
  }

  /**
   * Every write stamps `_updated` with the current local time, so saved env files always carry
   * that key and it overwrites any `_updated` value passed in.
   */
  def setEnv(envName: String, env: EnvDesc)(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      val updatedEnv = env.copy(env = env.env.updated("_updated", LocalDateTime.now().toString))
      val envPath = envPathOf(envName)
      val data = YamlSerde.mapper.writeValueAsString(updatedEnv)
      settings.storageHandler().write(data, envPath)
    }
  }

  /**
   * The name `None` clears the current env, matching how `env` treats it as the default env.
   */
  def setCurrentEnv(projectId: Long, envName: String): Try[Unit] = {
    Try {
      val env = if (envName == "None") None else Some(envName)
      SlkProject.updateCurrentEnv(projectId, env)
    }
  }

  /**
   * A missing refs file reads as an empty ref list with version 1 rather than a failure.
   */
  def refs()(implicit settings: Settings): Try[RefDesc] = Try {
    {
      val refsPath = ProjectArea.refs
      if (settings.storageHandler().exists(refsPath)) {
        val content = settings.storageHandler().read(refsPath)
        val rootNode = YamlSerde.mapper.readTree(content)
        YamlSerde.mapper.treeToValue(rootNode, classOf[RefDesc])
      } else {
        RefDesc(1, Nil)
      }
    }
  } match {
    case Success(value) => Success(value)
    case Failure(e) =>
      Failure(
        new Exception(
          s"Error while reading metadata/refs.sl.yml:${e.getMessage}",
          e
        )
      )
  }
  /**
   * An empty ref list deletes the refs file instead of writing an empty one, matching how `refs`
   * reads a missing file.
   */
  def setRefs(projectId: Long, refs: RefDesc)(implicit settings: Settings): Try[Unit] = {
    Try {
      val refsPath = ProjectArea.refs
      if (refs.refs.isEmpty) {
        settings.storageHandler().delete(refsPath)
      } else {
        val data = YamlSerde.mapper.writeValueAsString(refs)
        settings.storageHandler().write(data, refsPath)
      }
    }
  }

  /**
   * Pivots env files into a table keyed by variable then env name, including the default env as
   * `None`. For example, `A=1` in PROD only gives `A -> {PROD -> 1, None -> ""}`. Envs whose file
   * fails to read are skipped when gathering keys but still appear in each row with empty values.
   */
  def envs()(implicit settings: Settings): Try[Map[String, Map[String, String]]] =
    Try {
      envNames() match {
        case Success(envNames) =>
          val allEnvNames = envNames :+ "None"
          val okEnvs = allEnvNames.flatMap { envName =>
            this.env(envName) match {
              case Success(envDesc) => Some(envName -> envDesc)
              case Failure(_)       => None
            }
          }
          val maps = okEnvs.map { case (envName, envDesc) => envName -> envDesc.env }.toMap
          val keys = maps.values.flatMap(_.keys).toSet
          keys.map { key =>
            key -> allEnvNames.map { envName =>
              val map = maps.getOrElse(envName, Map.empty[String, String])
              envName -> map.getOrElse(key, "")
            }.toMap
          }.toMap
        case Failure(e) =>
          throw e
      }
    }

  /**
   * The inverse of `envs`: env names come from the inner maps, and each env file is rewritten with
   * every variable, using an empty string where that env has no value. Envs not named in any row
   * are left on disk unchanged.
   */
  def setEnvs(envs: Map[String, Map[String, String]])(implicit settings: Settings): Try[Unit] =
    Try {
      val envNames = envs.values.flatMap(_.keys).toSet
      envNames.foreach { envName =>
        val env = envs.map { case (variable, values) =>
          variable -> values.getOrElse(envName, "")
        }
        val envWithUpdated =
          if (env.isEmpty)
            env + ("_updated" -> LocalDateTime.now().toString)
          else
            env
        // `.get` rethrows so the first failing env write stops the loop and fails the whole call.
        setEnv(envName, EnvDesc(1, envWithUpdated)).get
      }
    }

  /**
   * Lists `.sl.yml` files in the metadata folder, not its subfolders, drops the default
   * `env.sl.yml` and keeps names starting with `env.`. For example, `env.PROD.sl.yml` becomes
   * `PROD`.
   */
  def envNames()(implicit settings: Settings): Try[scala.List[String]] = {
    Try {
      val envPath = DatasetArea.metadata
      val allEnvs = settings
        .storageHandler()
        .list(envPath, ".sl.yml", LocalDateTime.MIN, recursive = false)
        .map(_.path.getName)
      val withoutDefaultEnv = allEnvs.filter(_ != "env.sl.yml")
      withoutDefaultEnv
        .filter(_.startsWith("env."))
        .map(it => it.substring("env.".length, it.indexOf(".sl.yml")))
    }
  }

  /**
   * Reads the bundled JSON schema from the classpath; a missing resource surfaces as a `Failure`.
   */
  def jsonSchema(): Try[String] = {
    Try {
      scala.io.Source.fromResource("garmevik.json").mkString
    }
  }

  /**
   * Reads connections as written in `application.sl.yml`, before env substitution. When a `ducks`
   * list is given, the result instead filters the loaded settings' connections, keeping DuckLake
   * ones if `ducklake` is listed and DuckDB ones if `duckdb` is listed.
   */
  def connections(
    ducks: Option[List[String]]
  )(implicit
    settings: Settings
  ): Try[Map[String, ConnectionInfo]] = {
    Try {
      val applicationYmlPath = new Path(ProjectArea.metadata, "application.sl.yml")
      val applicationYmlContent = settings.storageHandler().read(applicationYmlPath)
      val connectionsNode = YamlSerde
        .deserializeYamlApplicationNode(applicationYmlContent, applicationYmlPath.toString)
        .path("application")
        .path("connections")
      // A file without `application.connections` yields an empty map, while a missing file fails
      // the read and is reported with the file name.
      if (connectionsNode.isMissingNode) {
        Map.empty[String, ConnectionInfo]
      } else {
        val connections =
          YamlSerde.mapper.treeToValue(connectionsNode, classOf[Map[String, ConnectionInfo]])
        ducks match {
          case Some(ducks) =>
            settings.appConfig.connections.filter {
              case (_, connection) =>
                ducks.contains("ducklake") && connection.isDucklake() ||
                ducks.contains("duckdb") && connection.isDuckDb()
            }

          case None =>
            connections
        }
      }
    } match {
      case Success(value) => Success(value)
      case Failure(e) =>
        Failure(
          new Exception(
            s"Error while reading metadata/application.sl.yml:${e.getMessage}",
            e
          )
        )
    }
  }

  /**
   * Removing an unknown connection still rewrites the file unchanged, and a file without a
   * connections node is not written at all.
   */
  def deleteConnection(
    connectionName: String
  )(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      val applicationYmlPath = new Path(ProjectArea.metadata, "application.sl.yml")
      val applicationYmlContent = settings.storageHandler().read(applicationYmlPath)
      val rootNode = YamlSerde.mapper.readTree(applicationYmlContent)
      val connectionsNode = rootNode.path("application").path("connections")
      if (!connectionsNode.isMissingNode) {
        connectionsNode.asInstanceOf[ObjectNode].remove(connectionName)
        val updatedYamlContent = YamlSerde.mapper.writeValueAsString(rootNode)
        settings.storageHandler().write(updatedYamlContent, applicationYmlPath)
      }
    }
  }

  /**
   * `default` chooses between the reference configuration bundled on the classpath and the
   * configuration currently loaded in the settings, both printed as an application document with
   * version 1.
   */
  def getApplication(default: Boolean)(implicit
    settings: Settings
  ): Try[String] =
    Try {
      // load application.conf from classpath
      if (default) {
        val appConfig = Settings.loadConf(Some(Settings.referenceConfig))

        SlkApiSettings.yamlMapper.writeValueAsString(ApplicationDesc(1, appConfig))
      } else
        SlkApiSettings.yamlMapper.writeValueAsString(ApplicationDesc(1, settings.appConfig))
    }

  /**
   * Reads the sample project's connections bundled on the classpath, so a failure here means the
   * packaged resource is missing or malformed rather than a user error.
   */
  def connectionTemplates()(implicit
    settings: Settings
  ): Try[Map[String, ConnectionInfo]] = {
    Try {
      val resource =
        "templates/bootstrap/samples/sample-project/metadata/application.sl.yml"
      val source = scala.io.Source.fromResource(resource)
      val content: String = source.mkString
      source.close()
      val applicationNode = YamlSerde.deserializeYamlApplicationNode(content, resource)
      val connectionsNode = applicationNode.path("application").path("connections")
      import scala.jdk.CollectionConverters._
      connectionsNode.fields().asScala.map { entry =>
        entry.getKey -> YamlSerde.mapper.treeToValue(entry.getValue, classOf[ConnectionInfo])
      }.toMap
    } match {
      case Success(value) => Success(value)
      case Failure(e) =>
        Failure(
          new Exception(
            "Should never happen! Error while reading application.sl.yml from bootstrap template" + e.getMessage,
            e
          )
        )
    }
  }

  /**
   * The connection name is upper-cased into the resource name, so `bigquery` reads
   * `env.BIGQUERY.sl.yml` from the sample project.
   */
  def connectionTemplateVars(
    connection: String
  )(implicit
    settings: Settings
  ): Try[EnvDesc] = {
    Try {
      val resource =
        s"templates/bootstrap/samples/sample-project/metadata/env.${connection.toUpperCase()}.sl.yml"
      val source = scala.io.Source.fromResource(resource)
      val content: String = source.mkString
      source.close()
      YamlSerde.deserializeYamlEnvConfig(content, resource)
    }
  }

  /**
   * Runs the given SQL on an in-memory DuckDB JDBC connection opened just for this call; no
   * project connection or settings are involved.
   */
  def createDuckDBSecret(sql: String)(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      val options = Map(
        "url"    -> "jdbc:duckdb:",
        "driver" -> "org.duckdb.DuckDBDriver"
      )
      JdbcDbUtils.withJDBCConnection(None, options) { conn =>
        JdbcDbUtils.execute(sql, conn)
      }
    }
  }

  /**
   * Lists the secrets DuckDB knows about through `duckdb_secrets()`, using an ad hoc JDBC
   * connection to DuckDB with `sl_duckdb` as the database, not a named project connection.
   */
  def listDuckDBSecrets()(implicit
    settings: Settings
  ): Try[List[List[(String, Any)]]] = {
    AutoTask.executeSelect(
      "__ignore__",
      "__ignore__",
      "FROM duckdb_secrets()",
      drop = false,
      ConnectionInfo(
        ConnectionType.JDBC,
        None,
        None,
        None,
        None,
        Map(
          "url"    -> "jdbc:duckdb:",
          "driver" -> "org.duckdb.DuckDBDriver"
        )
      ),
      accessToken = None,
      database = Some("sl_duckdb"),
      truncate = false,
      test = false,
      10000,
      1,
      None
    )(settings, settings.storageHandler(), settings.schemaHandler())
  }

  /**
   * Writes one connection into `application.sl.yml`, encrypting its password first when a key is
   * given, so the file never holds the password the caller sent when encryption is on.
   */
  def upsertConnection(
    connectionName: String,
    connectionIn: ConnectionInfo,
    aesSecretKey: Option[String]
  )(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      val connection = aesSecretKey match {
        case Some(secretKey) =>
          connectionIn.withEncryptedPassword(secretKey)
        case None =>
          connectionIn
      }
      val applicationYmlPath = new Path(ProjectArea.metadata, "application.sl.yml")
      val applicationYmlContent = settings.storageHandler().read(applicationYmlPath)
      val rootNode = YamlSerde.mapper.readTree(applicationYmlContent)

      // Save connection.SL_DATASETS as application.datasets
      connection.options.get("SL_DATASETS").foreach { datasets =>
        // `put` overwrites any `application.datasets` already present with the connection's
        // `SL_DATASETS` option.
        rootNode.path("application").asInstanceOf[ObjectNode].put("datasets", datasets)
      }

      val connectionsNode = rootNode.path("application").path("connections")
      // The key file is written before the connection is serialized, so the stored entry has
      // `jsonKeyfile` and `projectId` instead of inline key JSON.
      val updatedConnection = storeConnectionJsonKeyFile(connectionName, connection, settings)
      // Without a connections node, one is created holding only this connection.
      if (connectionsNode.isMissingNode) {
        val connections = Map(connectionName -> updatedConnection)
        val connectionsNode =
          YamlSerde.mapper.convertValue(connections, classOf[ObjectNode])
        rootNode
          .path("application")
          .asInstanceOf[ObjectNode]
          .set("connections", connectionsNode)
        val updatedYamlContent = YamlSerde.mapper.writeValueAsString(rootNode)
        settings.storageHandler().write(updatedYamlContent, applicationYmlPath)
      } else {
        // Remove the connection if it exists and add it again
        connectionsNode.asInstanceOf[ObjectNode].remove(connectionName)
        // Removing first and then setting places the entry at the end of the connections mapping
        // and fully replaces its old fields.
        connectionsNode
          .asInstanceOf[ObjectNode]
          .set(connectionName, YamlSerde.mapper.valueToTree(updatedConnection))
        val updatedYamlContent = YamlSerde.mapper.writeValueAsString(rootNode)
        settings.storageHandler().write(updatedYamlContent, applicationYmlPath)
      }
    }
  }

  /**
   * Replaces `application.dagRef` with exactly a `load` and a `transform` entry, dropping any
   * other keys the old node had; `updateDagRefs` is the merging variant.
   */
  def upsertDagRef(orchestratorName: String, loadStrategy: String, transformStrategy: String)(
    implicit settings: Settings
  ): Try[Unit] = {
    Try {
      val applicationYmlPath = new Path(ProjectArea.metadata, "application.sl.yml")
      val applicationYmlContent = settings.storageHandler().read(applicationYmlPath)
      val rootNode = YamlSerde.mapper.readTree(applicationYmlContent)
      val appNode = rootNode.path("application")

      // Remove the existing dagRef entry
      appNode.asInstanceOf[ObjectNode].remove("dagRef")
      // Create the new dagRef entry
      val dagRef = Map("load" -> loadStrategy, "transform" -> transformStrategy)
      val dagRefNodeContent = YamlSerde.mapper.convertValue(dagRef, classOf[ObjectNode])
      appNode.asInstanceOf[ObjectNode].set("dagRef", dagRefNodeContent)

      // Write the updated YAML content back to the file
      val updatedYamlContent = YamlSerde.mapper.writeValueAsString(rootNode)
      settings.storageHandler().write(updatedYamlContent, applicationYmlPath)
    }
  }

  /**
   * When `jsonKeyDecoded` holds a service account key, it is checked, saved as a JSON file in the
   * keys area, and swapped in the options for a `jsonKeyfile` path and the key's `projectId`.
   * Connections without it are returned unchanged, and an invalid key throws.
   */
  private def storeConnectionJsonKeyFile(
    connectionName: String,
    connection: ConnectionInfo,
    settings: Settings
  ) = {
    connection.options.get("jsonKeyDecoded") match {
      case Some(jsonKeyDecoded) =>
        val node = SlkApiSettings.jsonMapper.readTree(jsonKeyDecoded)
        if (node == null || !node.isObject) {
          throw new Exception(
            s"Invalid jsonKeyDecoded for connection $connectionName. It should be a JSON object."
          )
        } else {
          val typ = node.get("type").asText()
          val project_id = node.get("project_id").asText()
          // Both checks must pass: the `type` must be `service_account` and `project_id` must not
          // be empty; either failure throws before anything is written.
          if (typ != "service_account" || project_id.isEmpty) {
            throw new Exception(
              s"Invalid jsonKeyDecoded for connection $connectionName. It should be a JSON object with type 'service_account' and a non-empty 'project_id'."
            )
          } else {
            val keysDirPath = ProjectArea.keys(settings)
            if (!settings.storageHandler().exists(keysDirPath)) {
              settings.storageHandler().mkdirs(keysDirPath)
            }
            // Characters outside letters, digits, `_`, `.` and `-` become `_`, so connection `my
            // conn/1` is saved as `gcp_sa_key_my_conn_1.json`; names that differ only in such
            // characters share one file.
            val keyName = s"gcp_sa_key_${connectionName.replaceAll("[^A-Za-z0-9_.-]", "_")}.json"
            val keyPath = new Path(keysDirPath, keyName)

            settings.storageHandler().write(jsonKeyDecoded, keyPath)
            // `-` and `++` apply left to right, so the decoded key is removed first and the two
            // new options are then added, replacing any earlier values.
            val updatedOptions = connection.options - "jsonKeyDecoded" ++ Map(
              "jsonKeyfile" -> StorageHandler.localFile(keyPath).name,
              "projectId"   -> project_id
            )
            val updatedConnection =
              connection.copy(
                options = updatedOptions
              )
            logger.info(
              s"Removing jsonKeyDecoded from connection $connectionName options and storing it in $keyPath"
            )
            updatedConnection
          }
        }
      case None => connection
    }
  }

  /**
   * The DuckDB mode is the implicit `mode` argument passed back unchanged; only the engine name is
   * derived, from the connection named by `connectionRef`.
   */
  def getDualMode()(implicit
    settings: Settings,
    mode: Boolean
  ): Try[DualMode] = {
    Try {
      val connectionRef = Option(settings.appConfig.connectionRef)
        .getOrElse(throw new Exception("connectionRef not found"))
      val connection = settings.appConfig.connections.getOrElse(
        connectionRef,
        throw new Exception(s"connection $connectionRef not found")
      )

      val engineName =
        // DuckLake is reported by name, since every other connection's engine comes from its JDBC
        // engine name.
        if (connection.isDucklake()) "ducklake" else connection.getJdbcEngineName()

      DualMode(
        duckDbMode = mode,
        engineName = engineName.toString
      )
    }
  }

  /**
   * Local mode is stored per project and user by `updateLocalMode`.
   */
  def setDualMode(projectId: Long, userId: Long, localMode: Boolean): Try[Boolean] = {
    Try(SlkProject.updateLocalMode(projectId, userId, localMode))
  }

  /**
   * The content is rendered with active env vars only to load and validate it; the raw text, Jinja
   * placeholders included, is what gets saved. It is written only when no message has `Error`
   * severity, and warnings are returned either way.
   */
  def setApplication(content: String, env: Option[String])(implicit
    settings: Settings
  ): Try[List[ValidationMessage]] = {
    Try {
      // save application.sl.yml in metadata area
      val appPath = new Path(DatasetArea.metadata, "application.sl.yml")

      // substitute vars
      val vars = settings
        .schemaHandler()
        .activeEnvVars(true, env, Option(settings.appConfig.root))
      val appContent = Utils.parseJinja(content, vars)

      val app = Settings.loadApplication(appContent, appPath, settings.appConfig.root)
      val warningsAndErrors = app.checkValidity(settings.storageHandler())
      if (!warningsAndErrors.exists(_.severity == Severity.Error)) {
        settings.storageHandler().write(content, appPath)
      }
      warningsAndErrors
    }
  }

  /**
   * An unknown section name matches no case, and the resulting `MatchError` is returned as a
   * `Failure`.
   */
  def config(config: String)(implicit settings: Settings): Try[String] = Try {
    config match {
      case "engines"      => YamlSerde.mapper.writeValueAsString(settings.appConfig.jdbcEngines)
      case "general"      => YamlSerde.mapper.writeValueAsString(settings.appConfig)
      case "_"            => YamlSerde.mapper.writeValueAsString(settings.appConfig)
      case "http"         => YamlSerde.mapper.writeValueAsString(settings.appConfig.http)
      case "refs"         => YamlSerde.mapper.writeValueAsString(settings.appConfig.refs)
      case "expectations" => YamlSerde.mapper.writeValueAsString(settings.appConfig.expectations)
      case "audit"        => YamlSerde.mapper.writeValueAsString(settings.appConfig.audit)
      case "kafka"        => YamlSerde.mapper.writeValueAsString(settings.appConfig.kafka)
      case "internal"     => YamlSerde.mapper.writeValueAsString(settings.appConfig.internal)
    }
  }

  def loadPlatform(): Try[Option[SlkPlatform]] = {
    Try(SlkPlatform.load())
  }

  def deletePlatform(): Try[Int] = {
    Try(SlkPlatform.delete())
  }

  /**
   * Merges into `application.dagRef`: incoming keys override existing ones and others are kept, so
   * `{load: a, transform: b}` plus `{load: c}` gives `{load: c, transform: b}`. Without a dagRef
   * node, the incoming map is stored as is.
   */
  def updateDagRefs(
    dagRefs: Map[String, String]
  )(implicit settings: Settings): Try[Unit] = {
    Try {
      val appPath = new Path(DatasetArea.metadata, "application.sl.yml")
      val content = settings.storageHandler().read(appPath)
      val rootNode = YamlSerde.mapper.readTree(content)
      val appNode = rootNode.path("application")
      val dagRefsNode = appNode.path("dagRef")
      if (!dagRefsNode.isMissingNode) {
        val dagRefsExisting =
          YamlSerde.mapper.treeToValue(dagRefsNode, classOf[Map[String, String]])
        val updatedDagRefs = dagRefsExisting ++ dagRefs
        val updatedDagRefsNode =
          YamlSerde.mapper.convertValue(updatedDagRefs, classOf[ObjectNode])
        appNode.asInstanceOf[ObjectNode].replace("dagRef", updatedDagRefsNode)
      } else {
        val updatedDagRefsNode =
          YamlSerde.mapper.convertValue(dagRefs, classOf[ObjectNode])
        appNode.asInstanceOf[ObjectNode].set("dagRef", updatedDagRefsNode)
      }
      val updatedYamlContent = YamlSerde.mapper.writeValueAsString(rootNode)
      settings.storageHandler().write(updatedYamlContent, appPath)
    }
  }

  /**
   * Creates the platform row if none exists; otherwise updates it, where a client id or secret
   * containing `...` is taken as the masked form and replaced by the stored value.
   */
  def upsertPlatform(app: SlkPlatform): Try[Int] = {
    loadPlatform().map {
      case Some(existing) =>
        val withClientId =
          if (app.sf_client_id.contains("..."))
            app.copy(sf_client_id = existing.sf_client_id) // Take existing client id
          else
            app
        val withClientSecret =
          if (app.sf_client_secret.contains("..."))
            withClientId.copy(sf_client_secret = existing.sf_client_secret) // Take existing secret
          else
            withClientId
        SlkPlatform.update(withClientSecret)
      case None =>
        SlkPlatform.create(app)
    }
  }
}
