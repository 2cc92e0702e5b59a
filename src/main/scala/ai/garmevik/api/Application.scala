/*
 * Boots the HTTP API server. Loading the object prints both build times and creates the actor
 * system. main handles the optional init-duckdb command, logs the configuration with secrets
 * masked, then runs start() once. start() checks the ducklake/PostgreSQL requirement, initialises
 * the database, may watch local projects, and sets up the Airflow client, JDBC dialects and pool
 * cleanup; appStarted makes later calls do nothing. main then binds MainRoutes to the configured
 * interface and port, and registers a shutdown hook that waits for the binding before terminating
 * the actor system.
 */
package ai.garmevik.api

import ai.garmevik.api.buildinfo.BuildInfo
import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.daemon.ExternalLocalProjectsWatcher
import ai.garmevik.api.model.SlkDatabase
import ai.garmevik.api.routes.MainRoutes
import ai.garmevik.api.utils.{AirflowClient, Utils}
import ai.garmevik.extract.JdbcDbUtils
import ai.garmevik.sql.GarmevikJdbcDialects
import com.typesafe.scalalogging.StrictLogging
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.RouteResult._

import scala.concurrent.Await
import scala.concurrent.duration.Duration

object Application extends StrictLogging {

  // Runs once, when the object is first accessed, so before main's body.
  println(s"API Build Time: ${BuildInfo.buildTime}")
  println(s"Core Build Time: ${ai.garmevik.buildinfo.BuildInfo.buildTime}")

  /**
   * Set only as the last step of start(), so if any step throws, the flag stays false and a later
   * call repeats every step.
   */
  private var appStarted: Boolean = false

  def isAppStarted: Boolean = appStarted

  def start(): Unit = {
    if (!appStarted) {
      // An app type matching "ducklake" in any case needs a driver class name containing
      // "postgresql"; otherwise require throws IllegalArgumentException before the database is
      // touched.
      if (SlkApiSettings.apiConfig.appType.equalsIgnoreCase("ducklake")) {
        require(
          SlkApiSettings.apiConfig.jdbcOptions.driver.contains("postgresql"),
          "SL_API_APP_TYPE=ducklake requires PostgreSQL as the database. " +
          "Please set SL_API_JDBC_DRIVER=org.postgresql.Driver and configure a PostgreSQL JDBC URL."
        )
      }
      SlkDatabase.init()
      // if env is local and app is web then start watching changes
      if (
        "LOCAL".equalsIgnoreCase(
          SlkApiSettings.apiConfig.apiMode
        ) && SlkApiSettings.apiConfig.appType == "web"
      ) {
        ExternalLocalProjectsWatcher.watchProjects()
      }

      AirflowClient.init()
      GarmevikJdbcDialects.registerDialects()
      JdbcDbUtils.GarmevikConnectionPool.startCleanupScheduler(
        SlkApiSettings.apiConfig.duckdbIdleTimeout
      )
      appStarted = true
    }
  }

  /**
   * Built during object initialisation; its dispatcher also runs the routes and the shutdown
   * callbacks.
   */
  implicit val actorSystem: ActorSystem = ActorSystem()

  def main(args: Array[String]): Unit = {
    // Any first argument ends the JVM, with 0 after DuckDB init and 1 for unknown values, so the
    // server starts only with no arguments.
    if (args.length > 0) {
      args(0) match {
        case "init-duckdb" =>
          Utils.initDuckDB()
          System.exit(0)
        case _ =>
          println(
            s"""Invalid argument: ${args(0)}
               |Usage: Application [init-duckdb]
               |  init-duckdb: Initialize the duckdb database""".stripMargin
          )
          System.exit(1)
      }
    }
    // The settings are logged with their keys, passwords and credentials masked
    val config = SlkApiSettings.apiConfig
    logger.info(
      config
        .copy(
          cliKey = "****",
          docsPassword = "****",
          gizmoApiKey = "****",
          gizmoPassword = "****",
          airflowAuthCredentials = "****",
          jdbcOptions = config.jdbcOptions.copy(password = "****", airflowPassword = "****"),
          email = config.email.copy(smtp = config.email.smtp.copy(password = "****")),
          ai = config.ai.copy(applicationKey = "****"),
          auth = config.auth.copy(providers = config.auth.providers.map { case (name, provider) =>
            // clientSecret is an Option, so an absent secret stays None and a present one becomes
            // "****".
            name -> provider.copy(clientSecret = provider.clientSecret.map(_ => "****"))
          })
        )
        .toString
    )
    println(s"API Interface: ${SlkApiSettings.apiConfig.http.apiInterface}")
    start()
    val bind = Http()
      .newServerAt(SlkApiSettings.apiConfig.http.apiInterface, SlkApiSettings.apiConfig.http.port)
      .bindFlow(
        routeToFlow(
          new MainRoutes(
            SlkApiSettings.apiConfig,
            actorSystem.dispatcher
          )(actorSystem).routes
        )
      )
    logger.info(
      s"""-------------------
         |Listening on ${SlkApiSettings.apiConfig.http.apiInterface}:${SlkApiSettings.apiConfig.http.port}""".stripMargin
    )
    // Waits without a timeout for the bind future. It then terminates the actor system whether
    // binding succeeded or failed, and keeps the bind result.
    sys.addShutdownHook {
      logger.info("Terminating...")
      Await.result(
        bind.transformWith(r => actorSystem.terminate().transform(_ => r)(actorSystem.dispatcher))(
          actorSystem.dispatcher
        ),
        Duration.Inf
      )
      logger.info("Terminated... ")
    }
  }
}
