/*
 * Runs Flyway schema migrations against the API database, taking its scripts from a classpath
 * folder named after the JDBC engine in the url property. During construction it decides whether
 * Flyway must create a baseline. For a Snowflake native app it first creates the GARMEVIK database
 * and schema, then checks the Flyway history table. In every other case it assumes migrations
 * already exist. The single Flyway instance is built in the constructor and shared by migrate and
 * clean.
 */
package ai.garmevik.api.utils

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.extract.JdbcDbUtils
import com.typesafe.scalalogging.StrictLogging
import org.flywaydb.core.Flyway
import org.flywaydb.core.api.MigrationVersion

import java.util.Properties
import scala.util.{Failure, Success, Try}

case class DBMigration(properties: Properties) extends StrictLogging {
  private val url = properties.getProperty("url")
  private val user = properties.getProperty("user")
  private val password = properties.getProperty("password")
  private val driver = properties.getProperty("driver")
  private val engineName = url.split(':')(1).toLowerCase()

  println(s"""-------- DBMigration --------
         |${SlkApiSettings.apiConfig.apiDbUrl}
         |$user
         |$driver
         |""".stripMargin)

  /**
   * Returns EMPTY when the history table is missing, unreadable or empty, and LATEST when it has
   * rows or the app is not a Snowflake native app.
   */
  private def createSnowDB(): MigrationVersion = {
    logger.info("App type is {}", SlkApiSettings.apiConfig.appType)
    SlkApiSettings.apiConfig.appType match {
      // Both the configured app type and the runtime check must agree; otherwise the default case
      // returns LATEST.
      case "snowflake_native_app" if MultiDbUtils.isSnowflakeNativeApp =>
        MultiDbUtils.getSPCSDBConnectionToDefaultDatabase match {
          case Success(conn) =>
            // Copies the Properties into an immutable Map, the form withJDBCConnection takes.
            val scalaMap: Map[String, String] = properties
              .stringPropertyNames()
              .toArray
              .map(_.toString)
              .map { key =>
                key -> properties.getProperty(key)
              }
              .toMap
            JdbcDbUtils.withJDBCConnection(None, scalaMap, Some(conn)) { conn =>
              JdbcDbUtils.createDatabase(conn, "GARMEVIK_DATABASE")
              JdbcDbUtils.createSchema(conn, "GARMEVIK_DATABASE.GARMEVIK_SCHEMA")
              val stmt = conn.createStatement()
              val res =
                // A missing history table makes the query fail, which the Try turns into EMPTY
                // instead of an exception.
                Try(
                  stmt.executeQuery(
                    "SELECT count(*) FROM GARMEVIK_DATABASE.GARMEVIK_SCHEMA.flyway_schema_history"
                  )
                ) match {
                  case Success(res) =>
                    if (res.next()) {
                      val count = res.getInt(1)
                      if (count == 0)
                        MigrationVersion.EMPTY
                      else
                        MigrationVersion.LATEST
                    } else {
                      MigrationVersion.EMPTY // No rows in the result set
                    }
                  case Failure(_) =>
                    MigrationVersion.EMPTY // Query failed
                }
              stmt.close()
              res
            }
          case Failure(e) =>
            // A connection failure propagates and aborts construction of DBMigration.
            throw e
        }
      case _ => // Nothing to do
        MigrationVersion.LATEST
    }
  }
  def migrate(): Unit = {
    flyway.migrate()
  }

  def clean(): Unit = {
    flyway.clean()
  }
  /**
   * Declared after url, user, password and engineName because vals initialise in order; placed
   * above them, it would read nulls.
   */
  private val flyway = {
    val migrationVersion = createSnowDB()
    logger.info("Migration version is {}", migrationVersion)
    val fwBase = Flyway
      .configure()
      .locations(s"classpath:db/migration/$engineName")
      .cleanDisabled(false)
      .validateOnMigrate(false)
      .dataSource(SlkApiSettings.apiConfig.apiDbUrl, Option(user).getOrElse(""), password)
    // Baselining at version 0 lets Flyway start on a schema with objects but no history table, and
    // every script above version 0 then runs.
    if (migrationVersion == MigrationVersion.EMPTY) {
      logger.info("No migration found, creating baseline")
      fwBase.baselineVersion(MigrationVersion.fromVersion("0")).baselineOnMigrate(true).load();
    } else {
      logger.info("Migration found, skipping baseline")
      fwBase.load()
    }
  }
}
