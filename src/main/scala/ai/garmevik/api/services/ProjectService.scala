/*
 * Manages the lifecycle of user projects: listing, access checks, creation, restore, download,
 * upload and demo seeding. Creation is the central path. It inserts the project row and reads it
 * back by code to learn its id. It then prepares the project folder by git clone, git init,
 * symlink or unzip, builds Settings rooted at that folder, bootstraps metadata and the audit
 * table, and finally registers the warehouse connection and orchestrator DAG reference.
 * Per-project Settings come from CaffeineSettingsManager, keyed by project id and root and using
 * the project's AES key. Most public methods wrap their work in Try, so access checks that throw
 * inside it reach callers as Failure.
 */
package ai.garmevik.api.services

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model._
import ai.garmevik.api.utils.Utils.{loadDuckDbExtensions, nameForDucklake, redactKey, zipFolder}
import ai.garmevik.api.utils.{MetadataImporter, MultiDbUtils, ProjectArea}
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.job.bootstrap.Bootstrap
import ai.garmevik.job.ingest.LoadConfig
import ai.garmevik.job.transform.AutoTask
import ai.garmevik.migration.ProjectMigrator
import ai.garmevik.schema.handlers.ValidateConfig
import ai.garmevik.schema.model.{AutoTaskInfo, ConnectionType, ValidationMessage}
import ai.garmevik.serve.CaffeineSettingsManager
import ai.garmevik.utils.{Utils, YamlSerde}
import better.files.File
import com.fasterxml.jackson.databind.node.ObjectNode
import com.typesafe.scalalogging.StrictLogging
import org.apache.hadoop.fs.Path
import sttp.tapir.TapirFile

import java.nio.file.{Files, Paths}
import java.sql.{DriverManager, Timestamp}
import java.time.Instant
import java.util.UUID
import scala.concurrent.Future
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

class ProjectService extends StrictLogging {

  /**
   * One instance serves every clone and init call made through this service.
   */
  val gitService = new GitService()

  /**
   * Used with matcher(...).matches(), so the whole name must fit: a leading letter, then 1 to 256
   * letters, digits, underscores or hyphens, for 2 to 257 characters in total. "ab" and
   * "my-proj_1" pass; "a" is too short and "1ab" starts with a digit, so both fail.
   */
  val projectNamePattern: Regex = "[a-zA-Z][a-zA-Z0-9_-]{1,256}".r

  def list(currentUserId: Long, active: Boolean): Try[List[SlkProject]] = {
    Try {
      val projects =
        // Newest update first: the list is sorted ascending on updated, then reversed.
        SlkProject.byOwner(currentUserId, active).sortBy(_.updated).reverse
      // Only the logged copies have pat and ai_api_key redacted; the returned list keeps the
      // stored values.
      logger.info(
        "projects: {}",
        projects.map(p => p.copy(pat = p.pat.map(redactKey), ai_api_key = p.ai_api_key.map(redactKey)))
      )
      projects
    }
  }

  def countAll(currentUserId: Long): Try[Long] = {
    Try {
      SlkProject.countAll(currentUserId)
    }
  }

  /**
   * Only READ level is required, because expandAccess(READ) accepts ADMIN, WRITE and READ. The
   * same call either deletes or restores, depending on the flag.
   */
  def markDeleted(currentUserId: Long, projectId: Long, deleted: Boolean): Try[Boolean] = {
    Try {
      assertHasAccess(currentUserId, projectId, SlkProjectAccess.READ)
      SlkProject.markDeleted(projectId, deleted)
    }
  }

  def update(
    currentUserId: Long,
    projectId: Long,
    name: String,
    description: String,
    dagFolder: Option[String]
  )(implicit settings: Settings): Try[Boolean] = {
    Try {
      // Requires WRITE or ADMIN. The project and the invites that name it as master are updated
      // first. The user's active row is then read to learn whether it belongs to a master project.
      assertHasAccess(currentUserId, projectId, SlkProjectAccess.WRITE)
      SlkProject.updateNameAndDescriptionAndDagFolder(projectId, name, description, dagFolder)
      SlkProjectInvite.updateNameAndDescriptionForMaster(projectId, name, description)
      SlkProject.byOwnerAndIdActive(currentUserId, projectId) match {
        case Some(project) =>
          // A positive master id marks this row as a member copy of another project, so the master
          // row gets the same name, description and DAG folder. A value of zero or less leaves
          // only this row changed.
          if (project.master > 0)
            SlkProject.updateNameAndDescriptionAndDagFolder(
              project.master,
              name,
              description,
              dagFolder
            )
          true
        case None =>
          throw new Exception(s"Unknown project $projectId")
      }
    }
  }

  /**
   * Returns the user's active project with pat and ai_api_key redacted. As a side effect, it
   * rebuilds the working copy when the metadata folder seen by the implicit settings is absent, so
   * callers must pass settings rooted at this project.
   */
  def byId(currentUserId: Long, projectId: Long)(implicit
    settings: Settings
  ): Option[SlkProject] = {
    val project = SlkProject.byOwnerAndIdActive(currentUserId, projectId)
    project match {
      case Some(project) =>
        val metadata = DatasetArea.metadata
        if (!settings.storageHandler().exists(metadata)) {
          val currentUser = SlkMember
            .byId(currentUserId)
            .getOrElse(throw new Exception(s"Unknown user id $currentUserId"))
          logger.info(s"Cloning project ${project.id} for user ${currentUser.email}")
          logger.info(s"project.isHosted:${project.isSelfHosted()}")
          // The parent of the metadata path is removed before cloning so the clone starts from an
          // empty folder; IO errors during this deletion are ignored.
          File(metadata.getParent.toString).delete(swallowIOExceptions = true)
          if (project.isSelfHosted()) {
            gitService.cloneSelfHosted(
              currentUser.email,
              currentUser.email,
              currentUserId,
              project.id
            )
          } else {
            // A repository-backed project needs a stored PAT; without one the method throws
            // instead of returning None.
            val pat = project.pat.getOrElse(
              throw new Exception(s"Unknown PAT for project $projectId and member $currentUserId")
            )
            gitService.clone(
              currentUser.email,
              currentUser.email,
              currentUserId,
              project.id,
              pat,
              project.repository
            )
          }
        }
      case None =>
    }
    // Redaction applies to the returned copy whether or not a clone happened; a missing project
    // gives None.
    project.map { p =>
      val pat = p.pat.map(redactKey)
      val apiKey = p.ai_api_key.map(redactKey)
      p.copy(pat = pat, ai_api_key = apiKey)
    }
  }

  /**
   * Returns true whenever SlkProject.byCode finds a row for the code, otherwise false; lookup
   * errors become a Failure.
   */
  def existsCode(code: String)(implicit
    settings: Settings
  ): Try[Boolean] = {
    Try {
      SlkProject.byCode(code) match {
        case None => false
        case Some(_) =>
          true
      }
    }
  }

  /**
   * Everything runs inside one Try, and on Failure any row found under projectCode is deleted
   * together with its props. The default code is a fresh random UUID evaluated on each call.
   * sampleZipProjectFile, when set, replaces bootstrap with extraction of that archive.
   */
  def create(
    currentUserId: Long,
    currentUserEmail: String,
    projectCreate: SlkProjectCreate,
    projectCode: String = UUID.randomUUID().toString,
    sampleZipProjectFile: Option[String] // The file to the demo project
  )(settings: Settings): Try[SlkProject] = {
    val t = Try {
      // A name that fails projectNamePattern raises AssertionError, which Try captures; no row
      // exists yet, so cleanup finds nothing.
      assert(projectNamePattern.pattern.matcher(projectCreate.project.name).matches())
      val appType = SlkApiSettings.apiConfig.appType
      val now = Timestamp.from(Instant.now)
      val project = projectCreate.project
      val pat = projectCreate.pat
      // Master projects always get OP on DEV, STAGING and PROD and ADMIN access, overriding the
      // request; other projects keep the values they were given.
      val airflowRole = if (project.isMaster) "DEV:OP,STAGING:OP,PROD:OP" else project.airflow_role
      val access = if (project.isMaster) SlkProjectAccess.ADMIN else project.access
      val aiApiKey =
        // In the Snowflake native app, a missing AI key is taken from the warehouse connection's
        // password option. options("password") throws NoSuchElementException when that option is
        // absent, which fails the whole creation.
        if (appType == "snowflake_native_app" && projectCreate.project.ai_api_key.isEmpty) {
          projectCreate.dwhConnection.map(_.options("password"))
        } else {
          projectCreate.project.ai_api_key
        }
      val envProps = projectCreate.envProps
      // An explicit projectLocation takes precedence over external_project on the submitted
      // project.
      val externalProject = projectCreate.projectLocation.orElse(project.external_project)
      SlkProject.create(
        project.copy(
          code = projectCode,
          owner = currentUserId,
          owner_email = currentUserEmail,
          access = access,
          airflow_role = airflowRole,
          created = now,
          updated = now,
          external_project = externalProject,
          ai_api_key = aiApiKey,
          deleted = false
        )
      )
      // The row is read back by the code just assigned to get the generated id used below for
      // props, folders and settings.
      val createdProject = SlkProject
        .byCode(projectCode)
        .getOrElse(throw new Exception(s"Could not get project id of project code $projectCode"))

      // Create env variables
      val projectEnv = SlkProjectProps(createdProject.id, envProps)
      // Environment properties from the request are stored against the new id before any file work
      // starts.
      SlkProjectProps.create(projectEnv)

      // clone or init project
      val currentUser = SlkMember
        .byId(currentUserId)
        .getOrElse(throw new Exception(s"Unknown user id $currentUserId"))
      val root = ProjectArea.project(currentUserId, createdProject.id)
      // Delete the 'out' directory if it exists
      val outDir = File(root.toString) / "out"
      // A leftover out directory under the project root is removed, and IO errors are ignored.
      outDir.delete(swallowIOExceptions = true)
      // A self-hosted project is either linked to an external folder or initialised as a new git
      // repository. Any other project stores its PAT and clones the remote repository.
      if (createdProject.isSelfHosted()) {
        createdProject.external_project match {
          case Some(externalProjectPath) =>
            // Symbolic link to the external project
            createExternalProjectSymlink(root, externalProjectPath)(settings)
          case None =>
            // Init new project
            File(root.toString).createDirectories()
            gitService.init(currentUser.email, currentUser.email, currentUserId, createdProject.id) match {
              case Success(output) =>
                logger.info(s"git init output: $output")
              case Failure(e) =>
                Utils.logException(logger, e)
                // Rethrowing inside the outer Try turns a git failure into a failed creation,
                // which triggers row cleanup.
                throw e
            }
        }
      } else {
        // Update PAT
        SlkProject.updatePAT(createdProject.id, currentUserId, pat)
        // We clone the project
        gitService.clone(
          currentUser.email,
          currentUser.email,
          currentUserId,
          createdProject.id,
          pat,
          createdProject.repository
        ) match {
          case Success(output) =>
            logger.info(s"git clone output: $output")
            // A clone that ran but exited non-zero counts as a failure, and its error output goes
            // into the exception message.
            if (output.exit != 0) {
              logger.error(output.error)
              throw new Exception(s"Could not clone project: ${output.error}")
            }
          case Failure(e) =>
            Utils.logException(logger, e)
            throw e
        }
      }

      // Settings rooted at the new project folder; all file and connection work below uses these
      // rather than the caller's settings.
      val settingsForCreatedProject =
        newSettingsForCreatedProject(createdProject, root, projectCreate.dwhConnection)

      createdProject.external_project match {
        case Some(_) =>
          // For an external project, bootstrap is requested only when the linked folder has no
          // metadata yet, so an existing project is reused as it is. Orchestrator "all" means
          // initNewProject prunes no DAG files.
          val metadataFolder = File(DatasetArea.metadata(settingsForCreatedProject).toString)
          initNewProject(
            createdProject,
            root,
            bootstrap = !metadataFolder.exists,
            projectTemplate = "empty-project",
            orchestratorName = "all"
          )(settingsForCreatedProject)
        case None =>
          sampleZipProjectFile match {
            // A sample archive replaces the project folder entirely: the folder is deleted and the
            // zip is extracted into it with unzip -o. The !! operator throws when unzip exits
            // non-zero and returns its output otherwise. initNewProject is not called on this
            // path.
            case Some(zipFilePath) =>
              // Unzip the file
              val root = ProjectArea.project(currentUserId, createdProject.id).toString
              File(
                root
              ).delete(swallowIOExceptions = true)
              val cmd = s"unzip -o -d $root $zipFilePath"
              logger.info(s"Executing command: $cmd")
              val result = sys.process.Process(cmd).!!
              logger.info(s"Unzip result: $result")
            // Without an archive, settings are rebuilt and switched to DuckDB mode before
            // bootstrapping an empty project. The orchestrator name defaults to "all" when none
            // was given, and the warehouse connection options are passed to the template.
            case None =>
              // We create the metadata folder
              val settingsForCreatedProject =
                newSettingsForCreatedProject(createdProject, root, projectCreate.dwhConnection)
              Settings.duckDBMode(settingsForCreatedProject)
              initNewProject(
                createdProject,
                root,
                bootstrap = true,
                projectTemplate = "empty-project",
                orchestratorName = projectCreate.orchestratorConnection
                  .map(_.name)
                  .getOrElse("all"),
                connectionOptions =
                  projectCreate.dwhConnection.map(_.options).getOrElse(Map.empty[String, String])
              )(settingsForCreatedProject)
          }
      }

      // Changes env.sl.yml only when bootstrap or the archive produced that file.
      addProjectIdToEnvFile(createdProject.id, settingsForCreatedProject)
      // Create Connection
      (projectCreate.dwhConnectionName, projectCreate.dwhConnection) match {
        // A connection is registered only when both a name and a definition are supplied; either
        // one alone is ignored.
        case (Some(connectionName), Some(connection)) =>
          val settingsService = new SettingsService()
          // upsertConnection uses this key to store the connection for this project.
          val aesSecretKey = SlkProject.aesSecretKey(createdProject.id)

          val dbName = nameForDucklake(createdProject.name, connectionName)

          val projectRoot = ProjectArea.project(currentUserId, createdProject.id)

          // DuckDB and DuckLake connections get SL_DUCKDB_HOME set to the user's root folder. The
          // same entry goes on the connection that creates the secrets and on the stored
          // connection options.
          val duckDbHomeKV = if (connection.isDucklake() || connection.isDuckDb()) {
            // HERE WE JUST NEED THE ROOT FOLDER

            Map("SL_DUCKDB_HOME" -> ProjectArea.userRoot(currentUserId).toString)
          } else Map.empty[String, String]

          // Only for the ducklake app type. A database named dbName is created through
          // GenericAccess, then DuckDB persistent secrets are written, and finally the connection
          // is rewritten to attach the lake.
          val connectionAsAutoDucklake = if (SlkApiSettings.apiConfig.appType == "ducklake") {
            GenericAccess
              .executeNoTransaction(s"CREATE DATABASE $dbName")
            logger
              .info(
                s"Created database $dbName"
              )
            val awsKey = connection.options.get("fs.s3a.access.key")
            val awsSecret = connection.options.get("fs.s3a.secret.key")
            val awsRegion = connection.options.get("fs.s3a.endpoint.region")
            val awsEndpoint = connection.options.get("fs.s3a.endpoint")
            // SL_DATA_PATH wins over DATA_PATH; when neither is set, data goes to
            // ducklake_files/dbName under the project root.
            val awsDataPath = connection.options.get("SL_DATA_PATH").orElse(connection.options.get("DATA_PATH"))

            val dataPath = awsDataPath.getOrElse(s"$projectRoot/ducklake_files/$dbName")

            // Secret pg_$dbName carries the API's own JDBC host, port, user and password and
            // targets the database just created.
            val pgSecretCreate =
              Some(s"""CREATE OR REPLACE PERSISTENT SECRET pg_$dbName (
                              |    TYPE postgres,
                              |    HOST '${SlkApiSettings.apiConfig.jdbcOptions.host}',
                              |    PORT ${SlkApiSettings.apiConfig.jdbcOptions.port},
                              |    DATABASE $dbName,
                              |    USER '${SlkApiSettings.apiConfig.jdbcOptions.user}',
                              |    PASSWORD '${SlkApiSettings.apiConfig.jdbcOptions.password}'
                              |);""".stripMargin)

            // The local ducklake_files folder is created even when dataPath points somewhere else.
            File(s"$projectRoot/ducklake_files/$dbName").createDirectories()

            // The ducklake secret is named dbName itself and points its metadata catalog at
            // pg_$dbName.
            val ducklakeSecretCreate =
              Some(s"""CREATE OR REPLACE PERSISTENT SECRET $dbName (
                  |TYPE ducklake,METADATA_PATH '',
                  |DATA_PATH '$dataPath',
                  |METADATA_PARAMETERS MAP {'TYPE': 'postgres', 'SECRET': 'pg_$dbName'});""".stripMargin)
            // An S3 secret is built only when key, secret, region and endpoint are all present; if
            // any one is missing there is none.
            val s3SecretCreate = (awsKey, awsSecret, awsRegion, awsEndpoint) match {
              case (Some(awsKey), Some(awsSecret), Some(awsRegion), Some(endpoint)) =>
                val storageType = connection.options.getOrElse("storageType", "S3").toUpperCase
                val noSchemeEndpoint = if (endpoint.contains("://")) {
                  endpoint.split("://").last
                } else {
                  endpoint
                }
                val useSSL = if (endpoint.startsWith("https:")) "true" else "false"
                val urlStyle = if (noSchemeEndpoint.contains("s3.amazonaws.com")) "vhost" else "path"
                Some(s"""CREATE OR REPLACE PERSISTENT SECRET s3_$dbName (
                  |TYPE $storageType,
                  |KEY '$awsKey',
                  |SECRET '$awsSecret',
                  |REGION '$awsRegion',
                  |SCOPE '$dataPath',
                  |ENDPOINT '$noSchemeEndpoint',
                  |USE_SSL '$useSSL',
                  |URL_STYLE '$urlStyle',
                  |);""".stripMargin)
              case _ =>
                None
            }
            val settingsForCreatedProject =
              newSettingsForCreatedProject(createdProject, root, projectCreate.dwhConnection)
            // Each present statement runs through AutoTask.executeSelect on an in-memory DuckDB
            // connection (url "jdbc:duckdb:" with no file). The order pg, ducklake, s3 defines the
            // postgres secret before the ducklake secret that names it.
            List(pgSecretCreate, ducklakeSecretCreate, s3SecretCreate).flatten.foreach { sql =>
              AutoTask.executeSelect(
                "__ignore__",
                "__ignore__",
                sql,
                false,
                ConnectionInfo(
                  ConnectionType.JDBC,
                  None,
                  None,
                  None,
                  None,
                  Map(
                    "url"    -> "jdbc:duckdb:",
                    "driver" -> "org.duckdb.DuckDBDriver"
                  ) ++ duckDbHomeKV
                ),
                None,
                Some("sl_duckdb"),
                false,
                false,
                10000,
                1,
                None
              )(
                settingsForCreatedProject,
                settingsForCreatedProject.storageHandler(),
                settingsForCreatedProject.schemaHandler()
              )
            }

            // The stored connection points at a per-database DuckDB file under
            // {{SL_ROOT}}/datasets. Its preActions install, load and attach 'ducklake:$dbName',
            // the same name as the ducklake secret, then USE it. These entries override same-named
            // options from the request.
            val options = connection.options ++ Map(
              "SL_DATA_PATH" -> dataPath,
              "url"          -> s"jdbc:duckdb:{{SL_ROOT}}/datasets/$dbName.db",
              "driver"       -> "org.duckdb.DuckDBDriver",
              "preActions" ->
              s"INSTALL ducklake;LOAD ducklake;ATTACH IF NOT EXISTS 'ducklake:$dbName' AS $dbName;USE $dbName;"
            ) ++ duckDbHomeKV
            connection.copy(options = options)
          } else {
            connection
          }
          // A connection named exactly "duckdb" is forced to datasets/duckdb.db, overriding any
          // url set by the ducklake branch.
          val connectionWithOptions = if (connectionName == "duckdb") {
            connectionAsAutoDucklake.copy(options =
              connectionAsAutoDucklake.options ++ Map(
                "url"    -> "jdbc:duckdb:{{SL_ROOT}}/datasets/duckdb.db",
                "driver" -> "org.duckdb.DuckDBDriver"
              ) ++ duckDbHomeKV
            )
          } else {
            connectionAsAutoDucklake
          }
          // If the orchestrator connection's options contain sl_task_schema, it is copied onto the
          // warehouse connection.
          val connectionWithSnowflakeTaskSchema = projectCreate.orchestratorConnection
            .flatMap(conn => conn.options)
            .getOrElse(Map.empty[String, String])
            .get("sl_task_schema") match {
            case Some(schema) =>
              val updatedOptions = connectionWithOptions.options + ("sl_task_schema" -> schema)
              connectionWithOptions.copy(options = updatedOptions)
            case None =>
              connectionWithOptions
          }
          // OAuth is chosen when authenticator is already oauth, or when account, user and
          // password all hold the exact placeholder values checked here. account, user and
          // password are then removed and authenticator is set to oauth.
          val connectionWithAuthenticator =
            if (
              connectionWithSnowflakeTaskSchema.options
                .get("authenticator")
                .contains("oauth") ||
              (connectionWithSnowflakeTaskSchema.options
                .get("account")
                .contains("SL_GARMEVIK_ACCOUNT") &&
              connectionWithSnowflakeTaskSchema.options
                .get("user")
                .contains("SL_GARMEVIK_USERNAME") &&
              connectionWithSnowflakeTaskSchema.options
                .get("password")
                .contains("SL_GARMEVIK_PASSWORD"))
            ) {
              val options = connectionWithSnowflakeTaskSchema.options
                .removed("account")
                .removed("user")
                .removed("password")
                .updated("authenticator", "oauth")
              val nativeOptions =
                // In the Snowflake native app the connection is further set to the SPCS URL and
                // account from MultiDbUtils, with the Snowflake driver, full tracing and
                // SL_APP_TYPE.
                if (SlkApiSettings.apiConfig.isSnowflakeNativeApp) {
                  options
                    .updated(
                      "allowUnderscoresInHost",
                      "true"
                    )
                    .updated(
                      "account",
                      MultiDbUtils.SNOWFLAKE_ACCOUNT
                    )
                    .updated(
                      "url",
                      MultiDbUtils.getSPCSSnowUrlNoParams
                    )
                    .updated(
                      "driver",
                      "net.snowflake.client.jdbc.SnowflakeDriver"
                    )
                    .updated(
                      "tracing",
                      "ALL"
                    )
                    .updated(
                      "SL_APP_TYPE",
                      "snowflake_native_app"
                    )
                } else {
                  options
                }
              connectionWithSnowflakeTaskSchema.copy(
                options = nativeOptions
              )
            } else {
              connectionWithSnowflakeTaskSchema
            }
          // The connection is stored under its name with the project AES key, then made active
          // through the activeConnection env property.
          settingsService.upsertConnection(
            connectionName,
            connectionWithAuthenticator,
            aesSecretKey
          )(settingsForCreatedProject)
          settingsService.upsertEnvProperty(
            "activeConnection",
            Option(connectionName),
            "None"
          )(settingsForCreatedProject)
        case _ =>
      }
      projectCreate.orchestratorConnection match {
        case Some(connection) =>
          val name = connection.name
          val maybeOptions = connection.options
          val options = maybeOptions.getOrElse(Map.empty)
          // upsert dag ref
          val orchestratorMap = Map(
            "airflow"   -> ("airflow_load_shell", "airflow_transform_shell"),
            "dagster"   -> ("dagster_load_shell", "dagster_transform_shell"),
            "snowflake" -> ("snowflake_load_sql", "snowflake_transform-top-down_sql")
          )
          // Each supported orchestrator maps to a pair of load and transform DAG template names.
          // Map apply throws NoSuchElementException for any other name, which fails creation after
          // files and the connection have already been written.
          val (loadStrategy, transformStrategy) = orchestratorMap(name)
          val settingsService = new SettingsService()
          settingsService.upsertDagRef(name, loadStrategy, transformStrategy)(
            settingsForCreatedProject
          )
        case None =>
      }

      // The row is read again so the result reflects the PAT and other updates made during
      // creation.
      SlkProject.byCode(createdProject.code).getOrElse(throw new Exception("Should never happen"))
    }
    t match {
      case Success(value) =>
        Success(value)
      // Cleanup removes the project row and its props found by code; when the failure came before
      // the insert, byCode finds nothing.
      case Failure(e) =>
        // clean up
        SlkProject.byCode(projectCode).foreach { p =>
          SlkProject.delete(p.id)
          SlkProjectProps.deleteByProjectId(p.id)
        }
        Failure(e)
    }
  }

  /**
   * Loads Settings for the root through CaffeineSettingsManager with reloadConfigNowAndReplaceIt
   * true and the project's AES key, keeping the first element of the returned pair. When the
   * warehouse connection has SL_DATASETS, appConfig.datasets is replaced with it; otherwise the
   * loaded value stays.
   */
  private def newSettingsForCreatedProject(
    createdProject: SlkProject,
    root: Path,
    dwConnection: Option[ConnectionInfo]
  ): Settings = {
    // We need to update the datasets path from the connection
    val aesSecretKey = SlkProject.aesSecretKey(createdProject.id)
    val updatedSettings =
      CaffeineSettingsManager.getUpdatedSettings(
        createdProject.id.toString,
        root.toString,
        None,
        reloadConfigNowAndReplaceIt = true,
        aesSecretKey
      )
    val settingsForCreatedProject = updatedSettings._1
    dwConnection
      .flatMap(_.options.get("SL_DATASETS"))
      .map { datasets =>
        settingsForCreatedProject.copy(
          appConfig = settingsForCreatedProject.appConfig.copy(datasets = datasets)
        )
      }
      .getOrElse(settingsForCreatedProject)
  }

  /**
   * Optionally bootstraps metadata, then runs project migration, creates the audit table and
   * installs DuckDB extensions. An audit-table failure or a missing sl_duckdb connection is logged
   * and rethrown; an extension failure is only logged.
   */
  private def initNewProject(
    createdProject: SlkProject,
    root: Path,
    bootstrap: Boolean,
    projectTemplate: String,
    orchestratorName: String,
    connectionOptions: Map[String, String] = Map.empty
  )(implicit
    settingsForCreatedProject: Settings
  ): Unit = {
    // Bootstrap is skipped when the metadata folder already exists, so bootstrap true on a
    // populated project leaves its files alone.
    if (bootstrap) {
      val metadataFolder = File(DatasetArea.metadata.toString)
      if (!metadataFolder.exists) {
        logger.info(s"Creating metadata for project ${createdProject.id}")
        // We create the metadata folder
        Bootstrap.bootstrap(
          Some(projectTemplate),
          connectionOptions
        )(settingsForCreatedProject)
        val dagFolder =
          metadataFolder / "dags"
        orchestratorName match {
          // For a named orchestrator, only its own DAG configs remain. With "airflow",
          // dags/dagster_x.sl.yml is deleted and dags/airflow_x.sl.yml kept; any other name, such
          // as "all", keeps every file.
          case "airflow" | "snowflake" | "dagster" =>
            dagFolder
              .list(file =>
                file.name.endsWith(
                  ".sl.yml"
                ) && !file.name.startsWith(orchestratorName)
              )
              .foreach { file =>
                logger.info(s"Removing file: ${file.pathAsString}")
                file.delete(swallowIOExceptions = true)
              }
          case _ =>
        }
      } else {
        logger.info(s"Folder ${metadataFolder.pathAsString} already exists.")
      }
    }
    // The cached entry for this root is removed before settings are requested again with
    // reloadConfigNowAndReplaceIt false. Those fresh settings build the audit task, while
    // migration uses the settings passed in.
    CaffeineSettingsManager.remove(root.toString, None)
    val aesSecretKey = SlkProject.aesSecretKey(createdProject.id)
    val updatedSettings =
      CaffeineSettingsManager.getUpdatedSettings(
        createdProject.id.toString,
        root.toString,
        None,
        reloadConfigNowAndReplaceIt = false,
        aesSecretKey
      )
    val settingsAfterProjectCreated = updatedSettings._1
    new ProjectMigrator(settingsForCreatedProject).migrate()

    Try {
      // We create the duckdb audit table
      val info = AutoTaskInfo(
        name = "__IGNORE__",
        sql = None,
        database = None,
        domain = "audit",
        table = "audit",
        connectionRef = Some("sl_duckdb"),
        _auditTableName = Some("audit")
      )
      // The task carries no SQL and is built only to call createAuditTable for domain and table
      // "audit" on the sl_duckdb connection.
      val autoTask = AutoTask.fromAutoTaskInfo(
        info,
        None
      )(settingsAfterProjectCreated)
      autoTask.createAuditTable()

      // sl_duckdb must exist in the project's connections; if it is absent, the exception reaches
      // the outer match, which logs and rethrows it.
      settingsForCreatedProject.appConfig.connections.get("sl_duckdb") match {
        case Some(duckDBConnection) =>
          Try {
            // withResources closes the JDBC connection after the configured extensions are loaded.
            Utils.withResources(DriverManager.getConnection(duckDBConnection.jdbcUrl)) { conn =>
              loadDuckDbExtensions(
                settingsForCreatedProject.appConfig.duckdbExtensions,
                conn
              )
            }
          } match {
            case Success(_) =>
              logger.info("DuckDB extensions installed")
            case Failure(e) =>
              logger.warn(
                "DuckDB extensions failed to install, please check your api external connection"
              )
              Utils.logException(logger, e)
          }
        case None =>
          throw new Exception("No connection to DuckDB")
      }
    } match {
      case Success(_) =>
        logger.info("Audit table created")
      case Failure(e) =>
        Utils.logException(logger, e)
        throw e
    }
  }

  /**
   * Relinks an external folder for an existing project, reloads its settings, then migrates and
   * creates the audit table without bootstrapping. It also stamps SL_PROJECT_ID and clears the
   * deleted flag. Linking is skipped when the root path already exists.
   */
  def restoreExternalProject(currentUserId: Long, project: SlkProject, externalProjectName: String)(
    implicit settings: Settings
  ): Unit = {
    val projectId = project.id
    val root = ProjectArea.project(currentUserId, projectId)
    createExternalProjectSymlink(root, externalProjectName)(settings)
    val settingsForCreatedProject = newSettingsForCreatedProject(project, root, None)
    initNewProject(
      project,
      root,
      bootstrap = false,
      projectTemplate = "empty-project",
      orchestratorName = "all"
    )(settingsForCreatedProject)
    addProjectIdToEnvFile(projectId, settingsForCreatedProject)
    SlkProject.markDeleted(projectId, false)
  }

  /**
   * Sets env.SL_PROJECT_ID in metadata/env.sl.yml when that file exists; otherwise nothing
   * changes. If the file has no env mapping, path returns a MissingNode and the cast throws
   * ClassCastException. The whole tree is serialized back over the file.
   */
  private def addProjectIdToEnvFile(projectId: Long, settings: Settings): Unit = {
    // Update env.sl.yml to add an env variable SL_PROJECT_ID
    val envFilePath =
      new Path(
        DatasetArea.metadata(settings),
        "env.sl.yml"
      )
    if (settings.storageHandler().exists(envFilePath)) {
      val envContent = settings.storageHandler().read(envFilePath)
      val envDesc = YamlSerde.mapper.readTree(envContent)
      val envNode = envDesc.path("env").asInstanceOf[ObjectNode]
      envNode.put("SL_PROJECT_ID", projectId.toString)
      settings
        .storageHandler()
        .write(YamlSerde.mapper.writeValueAsString(envDesc), envFilePath)
    }
  }

  /**
   * Makes the project root a symbolic link to an external project. When anything already exists at
   * the root path, no link is made.
   */
  private def createExternalProjectSymlink(root: Path, externalProjectPath: String)(implicit
    settings: Settings
  ): Unit = {
    val symbolicLinkPath = Paths.get(root.toString)

    // Create the link only if it does not exist
    if (!symbolicLinkPath.toFile.exists) {
      // Only the parent directories are created, because createSymbolicLink needs the root itself
      // to be absent.
      Files.createDirectories(symbolicLinkPath.getParent)
      if (externalProjectPath.startsWith("/")) {
        // Absolute path
        val targetPath = Paths.get(externalProjectPath)
        require(targetPath.toFile.exists, s"External project path does not exist: $externalProjectPath")
        Files.createSymbolicLink(symbolicLinkPath, targetPath)
        logger.info(s"Absolute symbolic link created: $symbolicLinkPath -> $targetPath")
      } else {
        // Rejects any path containing an exact ".." segment, such as "a/../b"; "a..b" passes
        // because only whole segments are compared.
        require(
          !externalProjectPath.split("/").contains(".."),
          s"External project path must stay inside the share: $externalProjectPath"
        )
        if (SlkApiSettings.apiConfig.externalProjectsShare.name.startsWith("/")) {
          // Mounted share as absolute path
          val targetPath =
            Paths.get(s"${SlkApiSettings.apiConfig.externalProjectsShare.name}/$externalProjectPath")
          Files.createSymbolicLink(symbolicLinkPath, targetPath)
          logger.info(s"Absolute symbolic link created: $symbolicLinkPath -> $targetPath")
        } else {
          // Relative path
          val targetPath = Paths.get(
            s"../../${SlkApiSettings.apiConfig.externalProjectsShare.name}/$externalProjectPath"
          )
          // A relative target is resolved from the link's own directory, so
          // "../../shares/team/proj" (share "shares", path "team/proj") climbs two levels above
          // the folder holding the root.
          Files.createSymbolicLink(symbolicLinkPath, targetPath)
          logger.info(s"Relative symbolic link created: $symbolicLinkPath -> $targetPath")
        }
      }
    } else {
      logger.info(s"Symlink $symbolicLinkPath already exists, skip creation.")
    }
  }

  /**
   * Lists every project in the group that shares one master: the members from byMaster, with the
   * master appended last. A member id is first resolved to its master, so any project in the group
   * yields the same list.
   */
  def members(projectId: Long): Try[List[SlkProject]] = {
    Try {
      val project = SlkProject
        .byId(projectId)
        .getOrElse(throw new Exception(s"$projectId not found"))
      val masterProject =
        if (project.master > 0)
          SlkProject
            .byId(project.master)
            .getOrElse(throw new Exception(s"${project.master} not found"))
        else
          project
      SlkProject.byMaster(masterProject.id) :+ masterProject
    }
  }

  /**
   * Validation runs with DuckDB mode off, and only the message list from the handler's pair is
   * returned.
   */
  def checkValidity(session: SessionData, reload: Boolean): Try[List[ValidationMessage]] = {
    val settings: Settings = session.withDuckDbMode(false).settings(reload)
    settings.schemaHandler().checkValidity(ValidateConfig(reload)).map(_._1)
  }

  /**
   * Resolves the user by email and returns that user's active copy of the project; unknown emails
   * and non-members both give Failure.
   */
  def member(projectId: Long, userEmail: String): Try[SlkProject] = {
    Try {
      val member = SlkMember
        .byEmail(userEmail)
        .getOrElse(throw new Exception(s"Unknown user $userEmail"))
      SlkProject
        .byOwnerAndIdActive(member.id, projectId)
        .getOrElse(throw new Exception(s"User ${member.id} not member of project $projectId"))
    }
  }

  def updatePAT(currentUserId: Long, projectId: Long, pat: String): Try[Boolean] = {
    Try {
      // An empty PAT raises AssertionError, which Try turns into Failure; storing the PAT also
      // needs WRITE or ADMIN.
      assert(!pat.isEmpty, "PAT cannot be empty")
      assertHasAccess(currentUserId, projectId, SlkProjectAccess.WRITE)
      SlkProject.updatePAT(projectId, currentUserId, pat)
    }
  }

  def updateApiKey(
    currentUserId: Long,
    projectId: Long,
    provider: String,
    apiKey: String
  ): Try[Boolean] = {
    Try {
      assertHasAccess(currentUserId, projectId, SlkProjectAccess.WRITE)
      SlkProject.updateAiApiKey(projectId, currentUserId, provider, apiKey)
    }
  }

  def removePAT(currentUserId: Long, projectId: Long): Try[Boolean] = {
    Try {
      SlkProject.removePAT(projectId, currentUserId)
    }
  }

  def removeApiKey(currentUserId: Long, projectId: Long): Try[Boolean] = {
    Try {
      SlkProject.removeAiApiKey(projectId, currentUserId)
    }
  }

  /**
   * Throws unless the user's row for the project holds the required level or a higher one, and
   * returns true otherwise. Example: required WRITE expands to {ADMIN, WRITE}, so a READ member
   * fails and an ADMIN member passes.
   */
  private def assertHasAccess(
    currentUserId: Long,
    projectId: Long,
    accessLevel: SlkProjectAccess
  ): Boolean = {

    def expandAccess(acc: SlkProjectAccess): Set[SlkProjectAccess] = {
      acc match {
        case SlkProjectAccess.ADMIN =>
          Set(SlkProjectAccess.ADMIN)
        case SlkProjectAccess.WRITE =>
          Set(SlkProjectAccess.ADMIN, SlkProjectAccess.WRITE)
        case SlkProjectAccess.READ =>
          Set(SlkProjectAccess.ADMIN, SlkProjectAccess.WRITE, SlkProjectAccess.READ)
        // Any other required level accepts every member of SlkProjectAccess.all.
        case _ =>
          SlkProjectAccess.all
      }
    }

    val accessLevels = expandAccess(accessLevel)
    val access = SlkProject
      .byOwnerAndId(currentUserId, projectId)
      .getOrElse(throw new Exception(s"$currentUserId not member of project $projectId"))
      .access
    val hasAccess = accessLevels.contains(access)
    if (!hasAccess)
      throw new Exception(s"$currentUserId not allowed to add members to project $projectId")
    true
  }

  /**
   * A missing or inactive membership becomes a Failure carrying the exception.
   */
  def access(currentUserId: Long, projectId: Long): Try[SlkProjectAccess] = {
    SlkProject
      .byOwnerAndIdActive(currentUserId, projectId)
      .map(_.access)
      .toRight(new Exception(s"$currentUserId not member of project $projectId"))
      .toTry
  }

  /**
   * Zips the whole projects root into garmevik-projects.zip inside that same root. The previous
   * archive is deleted first so it is not packed into the new one.
   */
  def downloadAllProjects(userId: Long): Try[TapirFile] = {
    Try {
      val projectFolder = File(ProjectArea.projectsRoot)
      val zipFile =
        File(
          projectFolder,
          "garmevik-projects.zip"
        )
      zipFile.delete(swallowIOExceptions = true)
      zipFolder(projectFolder.path, zipFile.path)
      zipFile.toJava
    }
  }

  /**
   * Copies the project's generated DAGs into metadata/dags/generated, then zips either the whole
   * project folder (includeData) or only metadata into <projectId>.zip inside the project folder.
   */
  def downloadProject(
    currentUserId: Long,
    projectId: Long,
    includeData: Boolean
  )(implicit settings: Settings): Try[TapirFile] = {
    Try {
      val projectPath = ProjectArea.project(currentUserId, projectId)
      val metadataPath = new Path(projectPath, "metadata")
      val projectFolder = File(projectPath.toString)
      val metadataDir = File(metadataPath.toString)
      val project = SlkProject
        .byOwnerAndIdActive(currentUserId, projectId)
        .getOrElse(throw new Exception(s"Unknown project $projectId"))
      val targetDagFolder =
        metadataDir / "dags" / "generated"
      // The generated folder is recreated empty so the archive holds only the current DAG output.
      targetDagFolder.delete(swallowIOExceptions = true)
      targetDagFolder.createDirectories()
      // The DAG source is dagFolder/<name>-<id>; when it is absent it is created empty so copyTo
      // has a source.
      val sourceDagFolder = File(s"${SlkApiSettings.apiConfig.dagFolder}/${project.name}-$projectId")
      if (!sourceDagFolder.exists)
        sourceDagFolder.createDirectories()
      sourceDagFolder.copyTo(
        targetDagFolder,
        overwrite = true
      )
      val zipFile = File(projectFolder, s"$projectId.zip")
      zipFile.delete(swallowIOExceptions = true)
      if (includeData)
        zipFolder(projectFolder.path, zipFile.path)
      else
        zipFolder(metadataDir.path, zipFile.path)
      zipFile.toJava
    }
  }

  /**
   * The WRITE check runs before Try, so an access failure is thrown rather than returned as
   * Failure.
   */
  def uploadProject(currentUserId: Long, file: File, projectId: Long)(implicit
    settings: Settings
  ): Try[Boolean] = {
    assertHasAccess(currentUserId, projectId, SlkProjectAccess.WRITE)
    Try {
      val destination = File.newTemporaryDirectory()
      // The upload is normalized into a fresh temporary directory, whose tree is then copied into
      // the project root through the storage handler.
      MetadataImporter.normalize(file.pathAsString, destination.pathAsString)
      logger.info(destination.pathAsString)
      val prefixLen = destination.pathAsString.length
      destination
        .listRecursively(File.VisitOptions.default)
        .foreach { f =>
          logger.info(f.pathAsString)
          val fullFilePath = f.pathAsString
          // Stripping the temp prefix leaves a path that starts with "/". Destination /tmp/d and
          // file /tmp/d/metadata/a.sl.yml give /metadata/a.sl.yml, which is appended to the
          // project root.
          val fileProjectPath = fullFilePath.substring(prefixLen)
          val to = new Path(ProjectArea.project(currentUserId, projectId).toString + fileProjectPath)
          val filenameIndex = fullFilePath.lastIndexOf('/') + 1
          val filename = fullFilePath.substring(filenameIndex)
          if (f.isDirectory) {
            settings.storageHandler().mkdirs(to)
          } else if (!filename.startsWith(".")) {
            settings.storageHandler().copyFromLocal(new Path(f.pathAsString), to)
          }
        }
      // The uploaded file and the temp directory are deleted only after the full copy; an
      // exception earlier leaves both in place.
      file.delete()
      destination.delete()
      true
    }
  }

  /**
   * Returns true when .git/config exists under the project root according to the storage handler.
   */
  def isGitEnabled(
    currentUserId: Long,
    projectId: Long
  )(implicit settings: Settings): Try[Boolean] = {
    // check if the project .git/config file exists
    Try {
      val projectPath = ProjectArea.project(currentUserId, projectId)
      val gitPath = new Path(new Path(projectPath.toString, ".git"), "config")
      settings.storageHandler().exists(gitPath)
    }
  }

  def getPAT(currentUserId: Long, projectId: Long): Try[String] = {
    Try {
      // A missing project or a missing PAT passes an empty string to redactKey.
      val pat = SlkProject.byOwnerAndIdActive(currentUserId, projectId).flatMap(_.pat).getOrElse("")
      redactKey(pat)
    }
  }

  /**
   * Example: with model m and a stored key the result is "m,redacted". With no key it is "m,", and
   * with no active project it is ",".
   */
  def getAiApiKey(currentUserId: Long, projectId: Long): Try[String] = {
    Try {
      val (provider, apiKey) = SlkProject
        .byOwnerAndIdActive(currentUserId, projectId)
        .map(it => (it.ai_model_name.getOrElse(""), it.ai_api_key.getOrElse("")))
        .getOrElse(("", ""))

      // an empty apiKey is returned as is, otherwise it is redacted
      if (apiKey.isEmpty) {
        s"$provider,$apiKey"
      } else {
        s"$provider,redacted"
      }
    }
  }

  /**
   * projectAccess.id is read as the master project's id and projectAccess.owner as the member. The
   * member's own copy under that master gets the new access and airflow role.
   */
  def updateProjectAccess(projectAccess: SlkProject): Try[Boolean] = {
    Try {
      // Find a secondary project with the same owner id & master project id
      val slaveProject =
        SlkProject
          .byOwnerAndMaster(projectAccess.owner, projectAccess.id)
          .getOrElse(
            throw new Exception(
              s"${projectAccess.owner} not a member of master project ${projectAccess.id}"
            )
          )
      // Update the project access
      SlkProject.updateAccess(
        slaveProject.id,
        slaveProject.owner,
        projectAccess.access,
        projectAccess.airflow_role
      )
    }
  }

  /**
   * Creates the starbake demo from the zip at path, with no warehouse connection, so create skips
   * connection registration and DAG reference setup. The empty code is overwritten by the
   * projectCode passed to create.
   */
  def createStarbakeSampleProject(
    userId: Long,
    userEmail: String,
    path: File
  )(implicit settings: Settings): Try[SlkProject] = {
    val starbake = SlkProject(
      id = -1,
      code = "",
      name = "starbake",
      description = "My favorite bakery on DuckDB",
      repository = "",
      pat = Some(""),
      owner = userId,
      owner_email = userEmail,
      access = SlkProjectAccess.ADMIN,
      airflow_role = "DEV:OP,STAGING:OP,PROD:OP",
      created = Timestamp.from(Instant.now()),
      updated = Timestamp.from(Instant.now()),
      external_project = None
    )

    this.create(
      currentUserId = userId,
      currentUserEmail = userEmail,
      projectCreate = SlkProjectCreate(
        starbake,
        pat = ""
      ),
      projectCode = UUID.randomUUID().toString,
      sampleZipProjectFile = Some(path.pathAsString)
    )(settings)
  }

  /**
   * Like starbake, but with a DuckDB connection named ducklake_local whose preActions attach
   * tpch001_ducklake_local, with SL_DUCKDB_HOME at the user's root. The name is not "duckdb", so
   * its url is kept unless the ducklake app type rewrites the connection inside create.
   */
  def createTpchDucklakeSampleProject(userId: Long, userEmail: String, path: File)(implicit
    settings: Settings
  ): Try[SlkProject] = {
    val connectionInfo: ConnectionInfo = ConnectionInfo(
      ConnectionType.JDBC,
      Some("native"),
      None,
      None,
      None,
      Map(
        "preActions" ->
        "INSTALL ducklake;LOAD ducklake;ATTACH IF NOT EXISTS 'ducklake:tpch001_ducklake_local' AS tpch001_ducklake_local;USE tpch001_ducklake_local;",
        "url"            -> "jdbc:duckdb:{{SL_ROOT}}/datasets/tpch001_ducklake_local.db",
        "storageType"    -> "local",
        "driver"         -> "org.duckdb.DuckDBDriver",
        "SL_DUCKDB_HOME" -> ProjectArea.userRoot(userId).toString()
      )
    )

    val tpch = SlkProject(
      id = -1,
      code = "",
      name = "tpch001",
      description = "TPCH 0.01% on DuckLake",
      repository = "",
      pat = Some(""),
      owner = userId,
      owner_email = userEmail,
      access = SlkProjectAccess.ADMIN,
      airflow_role = "DEV:OP,STAGING:OP,PROD:OP",
      created = Timestamp.from(Instant.now()),
      updated = Timestamp.from(Instant.now()),
      external_project = None
    )

    this.create(
      currentUserId = userId,
      currentUserEmail = userEmail,
      projectCreate = SlkProjectCreate(
        tpch,
        pat = "",
        dwhConnectionName = Some("ducklake_local"),
        dwhConnection = Some(connectionInfo)
      ),
      projectCode = UUID.randomUUID().toString,
      sampleZipProjectFile = Some(path.pathAsString)
    )(settings)
  }

  /**
   * Acts only in the Snowflake native app. Every env.*.sl.yml in the metadata folder is deleted,
   * including env.sl.yml itself. Then env.sl.yml, env.snowflake.sl.yml and application.sl.yml are
   * written with the Snowflake connection active.
   */
  private def initStarbakeSampleSnowflakeNativeProject(
    settings: Settings
  ): Unit = {
    // remove the env*.sl.yml files from the metadata folder and write the snowflake configuration
    if (SlkApiSettings.apiConfig.isSnowflakeNativeApp) {
      val metadataPath = DatasetArea.metadata(settings)
      logger.info(s"Metadata folder: $metadataPath")
      settings
        .storageHandler()
        .list(metadataPath, extension = "sl.yml", recursive = false)
        .foreach { fileInfo =>
          val filename = fileInfo.path.getName
          if (filename.startsWith("env.") && filename.endsWith(".sl.yml")) {
            settings.storageHandler().delete(fileInfo.path)
          }
        }
      // suffix appends to the path string, giving metadata/env.sl.yml.
      val envFile = metadataPath.suffix(s"/env.sl.yml")
      settings
        .storageHandler()
        .write(
          """version: 1
            |env:
            |  root_path: "{{SL_ROOT}}"
            |  incoming_path: "{{SL_ROOT}}/datasets/incoming"
            |  activeConnection: snowflake""".stripMargin,
          envFile
        )
      val snowEnvFile = metadataPath.suffix(s"/env.snowflake.sl.yml")
      settings
        .storageHandler()
        .write(
          """version: 1
            |env:
            |  activeConnection: "snowflake"
            |  loader: "native"""".stripMargin,
          snowEnvFile
        )
      val applicationFile = metadataPath.suffix(s"/application.sl.yml")
      settings
        .storageHandler()
        .write(
          """---
            |version: 1
            |application:
            |  connectionRef: "{{activeConnection}}"
            |
            |  audit:
            |    sink:
            |      connectionRef: "{{activeConnection}}"
            |
            |  connections:
            |    snowflake:
            |      type: jdbc
            |      options:
            |        url: "jdbc:snowflake://SL_GARMEVIK_ACCOUNT.snowflakecomputing.com/"
            |        driver: "net.snowflake.client.jdbc.SnowflakeDriver"
            |        account: "SL_GARMEVIK_ACCOUNT"
            |        user: "SL_GARMEVIK_USER"
            |        password: "SL_GARMEVIK_PASSWORD"
            |        keep_column_case: "off"
            |        preActions: "alter session set TIMESTAMP_TYPE_MAPPING = 'TIMESTAMP_LTZ';ALTER SESSION SET QUOTED_IDENTIFIERS_IGNORE_CASE = true"
            |  dagRef:
            |    load: "snowflake_load_sql"
            |    transform: "snowflake_scheduled_transform_sql"
            |  schedulePresets:
            |    daily: "0 0 * * *"
            |
            |
            |""".stripMargin,
          applicationFile
        )
    }
  }
  /**
   * Seeds demo projects for a user who has none, then returns that user's project listing, active
   * by default.
   */
  def createSampleProjects(session: SessionData, active: Option[Boolean]): Try[List[SlkProject]] = {
    countAll(session.currentUserId) match {
      case Failure(exception) =>
        Future.failed(exception)
      case Success(value) =>
        // Samples are created only when countAll reports zero; if countAll fails, the method goes
        // straight to the listing.
        if (value == 0) {
          // Each zip is looked for under projectsRoot/demo first, then under /app/demo; when
          // neither exists, only a warning is logged.
          val starbakeZipFile1 = File(s"${SlkApiSettings.apiConfig.projectsRoot}/demo/starbake.zip")
          val starbakeZipFile2 = File(s"/app/demo/starbake.zip")
          val starbakeZipFile = if (starbakeZipFile1.exists) {
            Some(starbakeZipFile1)
          } else if (starbakeZipFile2.exists) {
            Some(starbakeZipFile2)
          } else {
            None
          }
          starbakeZipFile match {
            case Some(file) =>
              this.createStarbakeSampleProject(
                session.currentUserId,
                session.email,
                file
              )(
                session.settings()
              )
            case None =>
              logger.warn(
                s"Starbake sample project not found at ${SlkApiSettings.apiConfig.projectsRoot}/demo/starbake.zip"
              )
          }
          // The TPCH sample is created only for the ducklake app type.
          if (SlkApiSettings.apiConfig.appType == "ducklake") {
            val tpchZipFile1 = File(s"${SlkApiSettings.apiConfig.projectsRoot}/demo/tpch001.zip")
            val tpchZipFile2 = File(s"/app/demo/tpch001.zip")
            val tpchZipFile = if (tpchZipFile1.exists) {
              Some(tpchZipFile1)
            } else if (tpchZipFile2.exists) {
              Some(tpchZipFile2)
            } else {
              None
            }
            tpchZipFile match {
              case Some(file) =>
                val tpchProject = this.createTpchDucklakeSampleProject(
                  session.currentUserId,
                  session.email,
                  file
                )(session.settings())
                // load the tpch tables

                val schemaNames = List(
                  "nation"   -> "nation.csv",
                  "region"   -> "region.csv",
                  "part"     -> "part.csv",
                  "supplier" -> "supplier.csv",
                  "partsupp" -> "partsupp.csv",
                  "customer" -> "customer-001.csv",
                  "orders"   -> "orders-001.csv",
                  "lineitem" -> "lineitem-001.csv"
                )

                tpchProject match {
                  case Failure(exception) => Future.failed(exception)
                  case Success(createdProject) =>
                    val projectRoot =
                      ProjectArea.project(session.currentUserId, createdProject.id)
                    val settingsForCreatedProject =
                      newSettingsForCreatedProject(createdProject, projectRoot, None)
                    val service = new SchemaService()
                    schemaNames.foreach { case (schemaName, filename) =>
                      val filePath = new Path(projectRoot, s"datasets/stage/tpch/$filename")
                      val config = LoadConfig(
                        List("tpch"),
                        List(schemaName),
                        Map.empty,
                        None,
                        false,
                        Some(List(filePath.toString)),
                        None,
                        Nil,
                        None
                      )
                      // The native app uses a Snowflake login token for the session user;
                      // elsewhere the session's account token is used.
                      val accessToken =
                        if (SlkApiSettings.apiConfig.isSnowflakeNativeApp)
                          MultiDbUtils.loginToken(session.snowflakeUser)
                        else
                          session.accountUserAndAccessToken
                      // The load result is turned into a JSON tree but not kept.
                      service
                        .load(
                          userId = session.currentUserId,
                          projectId = createdProject.id,
                          config = config,
                          env = session.env,
                          duckDbMode = false,
                          truncate = false,
                          accessToken = accessToken
                        )(settingsForCreatedProject)
                        .map(it =>
                          SlkApiSettings.jsonMapper.readTree(SlkApiSettings.jsonMapper.writeValueAsString(it))
                        )
                    }
                    val taskService = new TaskService()
                    // The 22 kpi tasks run after all loads, each saved with dryRun off; their
                    // results are discarded.
                    val taskNames = List(
                      "q10_returned_item",
                      "q11_important_stock_id",
                      "q12_shipping_modes_order",
                      "q13_customer_distribution",
                      "q14_promotion_effect",
                      "q15_top_supplier",
                      "q16_part_supplier_rel",
                      "q17_small_qty_order_revenue",
                      "q18_large_volume_customer",
                      "q19_discounted_revenue",
                      "q1_pricing_summary",
                      "q20_potential_part",
                      "q21_suppliers_waiting",
                      "q22_global_sales",
                      "q2_minimum_cost_supplier",
                      "q3_shipping_priority",
                      "q4_order_priority",
                      "q5_local_supplier_volume",
                      "q6_forecasting_revenue_change",
                      "q7_volume_shipping_query",
                      "q8_national_market_share",
                      "q9_product_type_profit_measure"
                    )
                    taskNames.foreach { taskName =>
                      taskService.runSQLOrPython(
                        userId = session.currentUserId,
                        projectId = createdProject.id,
                        env = None,
                        duckDbMode = false,
                        dataBranch = session.dataBranch,
                        jobName = "kpi",
                        taskName = taskName,
                        recursive = None,
                        accessToken = None,
                        query = None,
                        dryRun = false,
                        save = true,
                        drop = false,
                        taskType = "sql",
                        pageSize = 1000,
                        pageNumber = 1
                      )(settingsForCreatedProject)
                      ()
                    }
                }
              case None =>
                logger.warn(
                  s"TPCH sample project not found at ${SlkApiSettings.apiConfig.projectsRoot}/demo/tpch001.zip"
                )
            }
          }
        }
    }
    // The returned value is this listing; it does not depend on the Try values from the sample
    // creations above.
    list(session.currentUserId, active.getOrElse(true))
  }
}
