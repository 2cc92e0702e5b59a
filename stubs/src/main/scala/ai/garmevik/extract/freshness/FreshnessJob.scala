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

  /** One status per table, read on the table's (or task's) sink connection. */
  def freshness(config: TablesExtractConfig, schemaHandler: SchemaHandler)(implicit
    settings: Settings
  ): List[FreshnessStatus] = {
    val domains = schemaHandler.domains()
    val tasks = schemaHandler.tasks()
    def connectionRef(domain: String, table: String): String =
      domains.find(_.finalName == domain).flatMap(d => d.tables.find(_.finalName == table).map(t =>
        t.mergedMetadata(d.metadata).getSinkConnectionRef()))
        .orElse(tasks.find(t => t.domain == domain && t.name == table).map(_.getSinkConnectionRef()))
        .getOrElse(settings.appConfig.connectionRef)
    val now = System.currentTimeMillis()
    val wanted = config.tables.toList.flatMap { case (d, ts) => ts.map(t => (d, t)) }.sorted
    wanted.groupBy { case (d, t) => connectionRef(d, t) }.toList.flatMap { case (ref, tables) =>
      val connection = settings.appConfig.connection(ref).filter(_.isJdbcUrl())
      val found: Map[(String, String), Option[java.sql.Timestamp]] = connection match {
        case Some(c) =>
          Try(JdbcDbUtils.withJDBCConnection(None, c.options) { conn =>
            tables.map(dt => dt -> lastModified(conn, dt._1, dt._2)).toMap
          }).getOrElse(Map.empty)
        case None => Map.empty
      }
      tables.map { case (d, t) =>
        found.get((d, t)).flatten match {
          case Some(ts) => FreshnessStatus(d, t, Some(ts.toInstant.toString), Some((now - ts.getTime) / 1000), "OK")
          case None     => FreshnessStatus(d, t, None, None, "UNKNOWN")
        }
      }
    }.sortBy(s => (s.domain, s.table))
  }
}
