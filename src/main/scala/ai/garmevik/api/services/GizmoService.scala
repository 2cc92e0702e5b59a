/*
 * Starts, stops and lists Gizmo processes for Ducklake connections by passing requests to one
 * shared GizmoProcessClient, and wraps each call in a Future that runs on the actor system's
 * dispatcher. startProcess looks up the named connection and checks that it is a Ducklake one. It
 * then takes the PostgreSQL host and port from the API's JDBC URL and builds the environment
 * variables for the process: database credentials, storage credentials when the storage is gcs or
 * s3, and a fresh JWT secret. The other methods pass their request straight to the client.
 */
package ai.garmevik.api.services

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.config.Settings
import ai.garmevik.api.utils.{ProjectArea, Utils}
import ai.garmevik.job.gizmo._
import com.typesafe.scalalogging.StrictLogging
import org.apache.pekko.actor.ActorSystem

import java.security.SecureRandom
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Random

class GizmoService(implicit val actorSystem: ActorSystem)
    extends StrictLogging {
  implicit private val ec: ExecutionContext = actorSystem.dispatcher
  /**
   * Lazy, so the client is built on the first call that needs it, not when the service is created.
   */
  private lazy val processClient = new GizmoProcessClient(
    SlkApiSettings.apiConfig.gizmoOnDemandUrl,
    Some(SlkApiSettings.apiConfig.gizmoApiKey)
  )

  def startProcess(
    userId: Long,
    projectName: String,
    projectId: Long,
    connectionName: String,
    gizmoProcessPort: Option[Int]
  )(implicit
    settings: Settings
  ): Future[Either[GizmoErrorResponse, StartProcessResponse]] = {
    Future {
      logger.info(s"Starting Gizmo Process")
      val connection = settings.appConfig
        .connection(connectionName)
        .getOrElse(throw new Exception(s"Connection not found $connectionName"))
      // A missing preActions becomes an empty string, which fails this check; any throw in this
      // block fails the Future rather than returning a Left.
      assert(
        connection.options.getOrElse("preActions", "").contains("'ducklake:"),
        "Connection is not a Ducklake connection"
      )
      // An explicit port wins; otherwise SL_DUCKDB_PORT is parsed, and a non-numeric value fails
      // the Future with NumberFormatException; with neither, the port is None.
      val finalGizmoPort = gizmoProcessPort.orElse(connection.options.get("SL_DUCKDB_PORT").map(_.toInt))
      val jdbcUrl = SlkApiSettings.apiConfig.jdbcOptions.url
      if (!jdbcUrl.startsWith("jdbc:postgresql://")) {
        throw new Exception(
          s"JDBC URL is not a PostgreSQL URL. Exiting."
        )
      }

      val projectRoot = ProjectArea.project(userId, projectId)

      // Direct lookup is safe here because the assertion above already required preActions to
      // exist.
      val dbName = Utils.getDbName(connection.options("preActions"))
      val dataPath = s"$projectRoot/ducklake_files/$dbName"
      val awsAccessKey = connection.options.getOrElse("fs.s3a.access.key", "")
      val awsSecretKey = connection.options.getOrElse("fs.s3a.secret.key", "")
      val awsRegion = connection.options.getOrElse("fs.s3a.endpoint.region", "us-east-1")
      val awsEndpoint = connection.options.getOrElse("fs.s3a.endpoint", "https://s3.amazonaws.com")
      // With no SL_DATA_PATH option, the scope falls back to the project-local ducklake_files
      // folder for this database.
      val awsScope = connection.options
        .get("SL_DATA_PATH")
        .orElse(connection.options.get("SL_DATA_PATH"))
        .getOrElse(dataPath)
      val storageType = connection.options.getOrElse("storageType", "local")
      val jdbcUrlPrefix = jdbcUrl.drop("jdbc:postgresql://".length).split("\\?").head // strip query parameters

      val hostAndPort = jdbcUrlPrefix.split("/").head
      val host = hostAndPort.split(":").head
      val port = if (hostAndPort.contains(":")) hostAndPort.split(":").last else "5432"

      val extraVars =
        // The match ignores case, so "S3" also gets storage variables; every other storage type
        // gets none.
        if (Set("gcs", "s3").contains(storageType.toLowerCase))
          Map(
            "AWS_KEY_ID" -> awsAccessKey,
            "AWS_SECRET" -> awsSecretKey,
            "AWS_REGION" -> awsRegion,
            "AWS_ENDPOINT" -> awsEndpoint,
            "STORAGE_TYPE" -> storageType,
            "AWS_SCOPE" -> awsScope
          )
        else
          Map.empty
      // Localhost is rewritten to Docker's host alias so a process in a container can reach a
      // database on the host; the JWT secret is 32 random alphanumeric characters, new on each
      // start.
      val envVars = Map(
        "PG_HOST"           -> (if (host == "localhost") "host.docker.internal" else host),
        "PG_PORT"           -> port,
        "PG_USERNAME"       -> SlkApiSettings.apiConfig.jdbcOptions.user,
        "PG_PASSWORD"       -> SlkApiSettings.apiConfig.jdbcOptions.password,
        "SL_DB_ID"          -> dbName,
        "SL_DATA_PATH"      -> awsScope,
        "GIZMOSQL_USERNAME" -> SlkApiSettings.apiConfig.gizmoUsername,
        "GIZMOSQL_PASSWORD" -> SlkApiSettings.apiConfig.gizmoPassword,
        "GIZMOSQL_LOG_LEVEL" -> "debug",
        "DATABASE_FILENAME" -> ":memory:",
        "JWT_SECRET_KEY"    -> new Random(new SecureRandom()).alphanumeric.take(32).mkString
      ) ++ extraVars
      // values may hold credentials, so only the keys are logged
      envVars.foreach { case (k, _) => logger.info(s"$k=***") }
      // The process name joins project name, project id and connection name with dots, for example
      // "sales.42.lake".
      processClient.startProcess(
        StartProcessRequest(
          s"$projectName.$projectId.$connectionName",
          connectionName,
          finalGizmoPort,
          envVars
        )
      )
    }
  }

  /**
   * The name goes to the client unchanged.
   */
  def stopProcess(processName: String): Future[Either[GizmoErrorResponse, StopProcessResponse]] = {
    Future {
      logger.info(s"Stopping Gizmo Process for project $processName")
      processClient.stopProcess(StopProcessRequest(processName))
    }
  }

  def listProcesses(): Future[Either[GizmoErrorResponse, ListProcessesResponse]] = {
    Future {
      logger.info(s"Listing all Gizmo Processes")
      processClient.listProcesses()
    }
  }

  def stopAll(): Future[Either[GizmoErrorResponse, StopProcessResponse]] = {
    Future {
      logger.info(s"Stopping all Gizmo Processes")
      processClient.stopAll()
    }
  }
}
