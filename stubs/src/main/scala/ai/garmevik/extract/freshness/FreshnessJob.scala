// Stand-in for the core library (ai.garmevik.extract.freshness): the age of each table's last
// update, read from the connection's information_schema where it records one (LAST_ALTERED on
// Snowflake, UPDATE_TIME on MySQL/MariaDB, ...). Connections that keep no such date report
// status "UNKNOWN".
package ai.garmevik.extract.freshness

import ai.garmevik.config.Settings
import ai.garmevik.extract.{JdbcDbUtils, TablesExtractConfig}
import ai.garmevik.schema.handlers.SchemaHandler
import com.typesafe.scalalogging.StrictLogging

import java.sql.Connection
import scala.util.Try

case class FreshnessStatus(
  domain: String,
  table: String,
  lastModified: Option[String],
  ageSeconds: Option[Long],
  status: String
)

object FreshnessJob extends StrictLogging {
  private val dateColumns = List("LAST_ALTERED", "UPDATE_TIME", "LAST_MODIFIED", "LAST_MODIFIED_TIME")

  private def lastModified(conn: Connection, domain: String, table: String): Option[java.sql.Timestamp] = Try {
    val stmt = conn.prepareStatement(
      "SELECT * FROM information_schema.tables WHERE lower(table_schema) = lower(?) AND lower(table_name) = lower(?)")
    try {
      stmt.setString(1, domain); stmt.setString(2, table)
      val rs = stmt.executeQuery()
      try {
        if (!rs.next()) None
        else {
          val md = rs.getMetaData
          val labels = (1 to md.getColumnCount).map(i => md.getColumnLabel(i).toUpperCase -> i).toMap
          dateColumns.flatMap(labels.get).flatMap(i => Option(rs.getTimestamp(i))).headOption
        }
      } finally rs.close()
    } finally stmt.close()
  }.toOption.flatten

  def freshness(config: TablesExtractConfig, schemaHandler: SchemaHandler)(implicit
    settings: Settings
  ): List[FreshnessStatus] = {
    val connection = settings.appConfig.getDefaultConnection()
    if (!connection.isJdbcUrl()) Nil
    else {
      val now = System.currentTimeMillis()
      JdbcDbUtils.withJDBCConnection(None, connection.options) { conn =>
        config.tables.toList.sortBy(_._1).flatMap { case (domain, tables) =>
          tables.sorted.map { table =>
            lastModified(conn, domain, table) match {
              case Some(ts) =>
                FreshnessStatus(domain, table, Some(ts.toInstant.toString), Some((now - ts.getTime) / 1000), "OK")
              case None => FreshnessStatus(domain, table, None, None, "UNKNOWN")
            }
          }
        }
      }
    }
  }
}
