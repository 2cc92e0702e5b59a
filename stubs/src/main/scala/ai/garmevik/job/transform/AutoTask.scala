// Stand-in for the core library (ai.garmevik.job.transform): runs a task's or an ad-hoc query on
// the task's JDBC connection (SELECTs paged, updates, table checks, the audit table). Non-JDBC
// engines (BigQuery, Spark) are not available in this build and give a Failure.
package ai.garmevik.job.transform

import ai.garmevik.config.Settings
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.extract.JdbcDbUtils
import ai.garmevik.schema.handlers.{SchemaHandler, StorageHandler}
import ai.garmevik.schema.model.AutoTaskInfo
import com.typesafe.scalalogging.StrictLogging

import java.sql.{Connection, ResultSet}
import java.util.Base64
import scala.util.{Failure, Try}

class AutoTask(val taskInfo: AutoTaskInfo, val accessToken: Option[String])(implicit settings: Settings)
    extends StrictLogging {

  /** Whether `domain.table` exists on the task's sink connection (JDBC metadata). */
  def tableExists: Boolean = {
    val connection = taskInfo.getSinkConnection()
    AutoTask.jdbcOnly(connection).get
    JdbcDbUtils.withJDBCConnection(None, connection.options) { conn =>
      AutoTask.tableExists(conn, taskInfo.domain, taskInfo.table)
    }
  }

  /** Creates the audit schema and table on the task's connection (sl_duckdb by default). */
  def createAuditTable(): Try[Boolean] = {
    val ref = taskInfo.connectionRef.getOrElse("sl_duckdb")
    settings.appConfig.connection(ref) match {
      case None =>
        logger.warn(s"No connection $ref: audit table not created")
        Try(false)
      case Some(connection) =>
        val schema = Option(taskInfo.domain).filter(_.nonEmpty).getOrElse("audit")
        val table = taskInfo._auditTableName.getOrElse("audit")
        Try {
          JdbcDbUtils.withJDBCConnection(None, connection.options) { conn =>
            JdbcDbUtils.createSchema(conn, schema).get
            JdbcDbUtils.execute(
              s"""CREATE TABLE IF NOT EXISTS $schema.$table (
                 |jobid VARCHAR, paths VARCHAR, domain VARCHAR, tablename VARCHAR, success BOOLEAN,
                 |count BIGINT, countAccepted BIGINT, countRejected BIGINT, timestamp TIMESTAMP,
                 |duration BIGINT, message VARCHAR, step VARCHAR, database VARCHAR, tenant VARCHAR)""".stripMargin,
              conn
            ).get
          }
        }
    }
  }
}

object AutoTask extends StrictLogging {
  type Rows = List[List[(String, Any)]]

  private val maxValueLength = 1000

  def fromAutoTaskInfo(info: AutoTaskInfo, accessToken: Option[String])(implicit settings: Settings): AutoTask =
    new AutoTask(info, accessToken)

  private[garmevik] def jdbcOnly(connection: ConnectionInfo): Try[Unit] =
    if (connection.isJdbcUrl()) Try(())
    else Failure(new UnsupportedOperationException(
      s"Only JDBC connections can be queried in this build (got ${connection.getJdbcEngineName()})"))

  private def connectionByName(name: String)(implicit settings: Settings): ConnectionInfo =
    settings.appConfig.connection(name).getOrElse(throw new Exception(s"Connection $name not found"))

  private[garmevik] def tableExists(conn: Connection, domain: String, table: String): Boolean = {
    val md = conn.getMetaData
    List((domain, table), (domain.toUpperCase, table.toUpperCase), (domain.toLowerCase, table.toLowerCase)).exists {
      case (d, t) =>
        val rs = md.getTables(null, d, t, null)
        try rs.next() finally rs.close()
    }
  }

  /** A JDBC value as something the JSON mappers write: numbers, booleans and strings as they are,
    * arrays as lists, everything else (dates, decimals, structs...) as text.
    */
  private[garmevik] def jsonValue(v: Any, truncate: Boolean): Any = v match {
    case null                             => null
    case b: java.math.BigDecimal          => b
    case n @ (_: java.lang.Number | _: java.lang.Boolean) => n
    case s: String                        => if (truncate && s.length > maxValueLength) s.take(maxValueLength) + "..." else s
    case a: Array[Byte]                   => Base64.getEncoder.encodeToString(a)
    case a: java.sql.Array                =>
      val arr = a.getArray
      (0 until java.lang.reflect.Array.getLength(arr)).toList.map(i => jsonValue(java.lang.reflect.Array.get(arr, i), truncate))
    case other                            => jsonValue(other.toString, truncate)
  }

  private[garmevik] def readRows(rs: ResultSet, skip: Int, take: Int, truncate: Boolean): Rows = {
    val md = rs.getMetaData
    val names = (1 to md.getColumnCount).map(md.getColumnLabel).toList
    var skipped = 0
    while (skipped < skip && rs.next()) skipped += 1
    val rows = List.newBuilder[List[(String, Any)]]
    var n = 0
    while ((take <= 0 || n < take) && rs.next()) {
      rows += names.zipWithIndex.map { case (name, i) => name -> jsonValue(rs.getObject(i + 1), truncate) }
      n += 1
    }
    rows.result()
  }

  /** Runs the query (or, for `summarizeOnly`, a summary of `domain.table`) and returns one page
    * of rows as (column -> value) lists; `truncate` shortens long text values.
    */
  private def select(
    domain: String,
    table: String,
    sql: String,
    summarizeOnly: Boolean,
    connection: ConnectionInfo,
    truncate: Boolean,
    pageSize: Int,
    pageNumber: Int
  ): Try[Rows] = jdbcOnly(connection).flatMap { _ =>
    Try {
      val query =
        if (!summarizeOnly) sql
        else if (connection.jdbcUrl.startsWith("jdbc:duckdb:")) s"SUMMARIZE $domain.$table"
        else s"SELECT COUNT(*) AS count FROM $domain.$table"
      val skip = if (pageSize > 0) (math.max(pageNumber, 1) - 1) * pageSize else 0
      JdbcDbUtils.withJDBCConnection(None, connection.options) { conn =>
        val stmt = conn.createStatement()
        try {
          if (pageSize > 0) stmt.setMaxRows(skip + pageSize)
          if (stmt.execute(query)) {
            val rs = stmt.getResultSet
            try readRows(rs, skip, pageSize, truncate) finally rs.close()
          } else Nil
        } finally stmt.close()
      }
    }
  }

  /** Shape used with a connection name, `test` before `truncate`. */
  def executeSelect(
    domain: String,
    table: String,
    sql: String,
    summarizeOnly: Boolean,
    connectionName: String,
    accessToken: Option[String],
    test: Boolean,
    truncate: Boolean,
    pageSize: Int,
    pageNumber: Int,
    jobId: Option[String]
  )(settings: Settings, storageHandler: StorageHandler, schemaHandler: SchemaHandler): Try[Rows] =
    Try(connectionByName(connectionName)(settings))
      .flatMap(select(domain, table, sql, summarizeOnly, _, truncate, pageSize, pageNumber))

  /** Shape used with a connection name, `truncate` before `test` (the last argument is None). */
  def executeSelect(
    domain: String,
    table: String,
    sql: String,
    drop: Boolean,
    connectionName: String,
    accessToken: Option[String],
    truncate: Boolean,
    test: Boolean,
    pageSize: Int,
    pageNumber: Int,
    jobId: None.type
  )(settings: Settings, storageHandler: StorageHandler, schemaHandler: SchemaHandler): Try[Rows] =
    Try(connectionByName(connectionName)(settings))
      .flatMap(select(domain, table, sql, drop, _, truncate, pageSize, pageNumber))

  /** Shape used with a connection given inline; `database` names it in logs only. */
  def executeSelect(
    domain: String,
    table: String,
    sql: String,
    drop: Boolean,
    connection: ConnectionInfo,
    accessToken: Option[String],
    database: Option[String],
    truncate: Boolean,
    test: Boolean,
    pageSize: Int,
    pageNumber: Int,
    jobId: Option[String]
  )(settings: Settings, storageHandler: StorageHandler, schemaHandler: SchemaHandler): Try[Rows] = {
    logger.debug(s"executeSelect on ${database.getOrElse(connection.jdbcUrl)}")
    select(domain, table, sql, drop, connection, truncate, pageSize, pageNumber)
  }

  /** Runs a statement that returns no rows (DDL/DML) on the named connection. */
  def executeUpdate(sql: String, connectionName: String, accessToken: Option[String])(implicit
    settings: Settings
  ): Try[Boolean] = Try(connectionByName(connectionName)).flatMap { connection =>
    jdbcOnly(connection).flatMap { _ =>
      Try(JdbcDbUtils.withJDBCConnection(None, connection.options)(JdbcDbUtils.execute(sql, _))).flatten
    }
  }
}
