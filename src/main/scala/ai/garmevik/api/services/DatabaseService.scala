/*
 * Exposes database operations for an API layer: resolving SQL, listing schemas and tables,
 * checking that tables exist, validating and running queries, and returning a database file for
 * download. Every public method takes an implicit Settings. Each one looks up a named connection
 * in appConfig or asks the schema handler, then hands the work to ExtractSchema, JdbcDbUtils or
 * AutoTask. Results come back as Try. Some lookups throw inside a Try block, so the error becomes
 * a Failure, but execute throws its lookup error directly to the caller. No mutable state is
 * shared between calls.
 */
package ai.garmevik.api.services

import ai.garmevik.config.Settings
import ai.garmevik.extract.{ExtractSchema, JdbcDbUtils, ParUtils}
import ai.garmevik.job.transform.AutoTask
import ai.garmevik.schema.model.{AutoTaskInfo, SchemaInfo}
import ai.garmevik.sql.SQLUtils
import ai.garmevik.utils.Utils
import com.typesafe.scalalogging.StrictLogging
import sttp.tapir.TapirFile

import scala.util.{Failure, Success, Try}

class DatabaseService extends StrictLogging {

  /** @param sql
    *   : sql statement
    * @return
    */
  def resolve(sql: String)(implicit settings: Settings): Try[String] = {
    logger.info("resolve")
    Try(SQLUtils.resolveStar(sql))
  }

  def tableColumns(
    domainName: String,
    tableName: String,
    connectionName: Option[String],
    accessToken: Option[String]
  )(implicit settings: Settings): Try[SchemaInfo] = {
    new ExtractSchema(settings.schemaHandler())
      .extractTable(
        domainName,
        tableName,
        connectionName,
        accessToken
      )
      .map(domainSchema => {
        // Any NoSuchElementException from head on an empty table list is caught by Try.map and
        // turned into a Failure.
        domainSchema.tables.head
      })
  }

  def databaseName(
    connectionName: Option[String],
    accessToken: Option[String]
  )(implicit settings: Settings): Try[Option[String]] = Try {
    // The app-wide default database wins. Only when it is empty does the code use the named
    // connection. If the name is absent or unknown, it falls back to the default connection.
    val database = settings.appConfig.getDefaultDatabase()
    database.orElse {
      val connection =
        connectionName
          .flatMap(connectionName => settings.appConfig.connection(connectionName))
          .getOrElse(settings.appConfig.getDefaultConnection())
      connection.getDatabaseName()
    }
  }

  def tableNames(
    connectionName: Option[String],
    accessToken: Option[String]
  )(implicit settings: Settings): Try[List[DomainAndTableNames]] = {
    val tableNames =
      // Schema extraction runs inside the executor that ParUtils.withExecutor provides, with
      // Some(1) passed as its size.
      ParUtils.withExecutor(Some(1)) { implicit extractEC =>
        ExtractSchema.extractSchemaNames(connectionName, accessToken)
      }
    tableNames match {
      case Success(tableNames) =>
        val tables: List[DomainAndTableNames] =
          // Each (domain, tables) pair becomes one DomainAndTableNames, and the order of the list
          // is kept.
          tableNames.map { case (domain, tables) => DomainAndTableNames(domain, tables) }
        Success(tables)
      case Failure(exception) =>
        Failure(exception)
    }
  }

  def download(connectionName: String)(implicit settings: Settings): Try[TapirFile] = Try {
    logger.info(s"download $connectionName")
    val connection = settings.appConfig
      .connection(connectionName)
      .getOrElse(
        throw new Exception(s"Connection not found $connectionName")
      )
    connection.options.get("url") match {
      case Some(url) =>
        // writes to the file what the open database still holds in its .wal
        JdbcDbUtils.withJDBCConnection(None, connection.options)(JdbcDbUtils.execute("CHECKPOINT", _)).get
        // The file path is the text after the last colon. For example, jdbc:duckdb:/data/db.duckdb
        // gives /data/db.duckdb.
        val fileName = url.split(":").last // jdbc:duckdb:nimportequoiindie
        new java.io.File(fileName)
      case None =>
        throw new Exception("URL not found in connection options")
    }
  }

  private def isSafeQuery(sql: String): Boolean = {
    val rawSQL = SQLUtils.stripComments(sql)
    val uppercaseSQL = rawSQL.toUpperCase
    val safeKeywords = Set(
      "SELECT",
      "WITH",
      "SHOW",
      "DESCRIBE",
      "EXPLAIN",
      "INSERT",
      "UPDATE",
      "DELETE",
      "DROP"
    )
    // The text passes when its uppercased form starts with any listed keyword. For example,
    // "select 1" passes.
    safeKeywords.exists(uppercaseSQL.startsWith)
  }

  private def isSafeSelectQuery(sql: String): Boolean = {
    val rawSQL = SQLUtils.stripComments(sql)
    val uppercaseSQL = rawSQL.toUpperCase
    val safeKeywords = Set("SELECT", "WITH")
    safeKeywords.exists(uppercaseSQL.startsWith)
  }

  def execute(dataBranch: Option[String], sql: String, connectionName: String)(implicit
    settings: Settings
  ): Try[Boolean] = {
    logger.info(s"execute $sql")
    val connection = settings.appConfig
      .connection(connectionName)
      .getOrElse(
        throw new Exception(s"Connection not found $connectionName")
      )
    // only option names are logged, values may hold credentials
    connection.options.foreach { case (k, _) =>
      logger.info(s"===> Connection option: $k")
    }
    val options = connection.options
    JdbcDbUtils.withJDBCConnection(dataBranch, options) { conn =>
      JdbcDbUtils.execute(sql, conn)
    }
  }

  def tableExists(domainName: String, tableName: String, accessToken: Option[String])(implicit
    settings: Settings
  ): Try[Boolean] = Try {
    // The sink connection of a known task for domain.table is used when there is one. Otherwise
    // the app-wide connectionRef is used.
    val connectionRef = settings.schemaHandler().taskOnly(s"$domainName.$tableName").map { info =>
      info.getSinkConnectionRef()
    }.getOrElse(settings.appConfig.connectionRef)
    val info =
      AutoTaskInfo(
        name = "__IGNORE__",
        sql = None,
        database = None,
        domain = domainName,
        table = tableName,
        connectionRef = Some(connectionRef)
      )
    // The placeholder task exists only to reuse AutoTask's tableExists check against that
    // connection.
    val task = AutoTask.fromAutoTaskInfo(info, accessToken)
    task.tableExists
  }

  def validateSQL(sql: String, connectionName: String, accessToken: Option[String])(implicit
    settings: Settings
  ): Try[List[String]] = Try {
    logger.info("validateSQL")
    if (!isSafeSelectQuery(sql))
      // Statements other than SELECT or WITH are not checked, so no errors are reported for them.
      Nil
    else {
      val fullTableNames = SQLUtils
        .extractTableNames(sql)
        .filter(_.contains('.')) // consider only fully qualified table names
      // Each qualified table is probed with SELECT 1, using page size 1 and page 1. A failure
      // yields one message per table. For example, in "SELECT * FROM sales.orders JOIN x", only
      // sales.orders is probed.
      fullTableNames.flatMap { fullTableName =>
        AutoTask.executeSelect(
          "__ignore__",
          "__ignore__",
          s"SELECT 1 FROM $fullTableName",
          false,
          connectionName = connectionName,
          accessToken = accessToken,
          test = false,
          truncate = false,
          1,
          1,
          None
        )(settings, settings.storageHandler(), settings.schemaHandler()) match {
          case Success(_) => None
          case Failure(e) =>
            Utils.logException(logger, e)
            Some(s"Table $fullTableName does not exist")
        }
      }
    }
  }

  /** @param sql
    *   : any sql statement
    * @return
    */
  def executeSelectOrUpdate(
    domainName: String,
    tableName: String,
    sql: String,
    summarizeOnly: Boolean,
    connectionName: String,
    accessToken: Option[String],
    pageSize: Int,
    pageNumber: Int
  )(implicit
    settings: Settings
  ): Try[List[List[(String, Any)]]] = Try {
    logger.info("query")
    val rawSQL = SQLUtils.stripComments(sql)
    val uppercaseSQl = rawSQL.toUpperCase

    val result =
      // Unless summarizeOnly is set, text not starting with SELECT or WITH goes to executeUpdate
      // and returns Nil. For example, "delete from a.b" takes the update path. A summary always
      // takes the select path, even with empty SQL.
      if (
        !summarizeOnly && !Set("SELECT", "WITH").exists(
          uppercaseSQl.startsWith
        )
      ) {
        AutoTask.executeUpdate(rawSQL, connectionName, accessToken).map(_ => Nil)
      } else {
        val storageHandler = settings.storageHandler()
        val schemaHandler = settings.schemaHandler()
        AutoTask.executeSelect(
          domainName,
          tableName,
          rawSQL,
          summarizeOnly,
          connectionName = connectionName,
          accessToken = accessToken,
          test = false,
          truncate = false,
          pageSize,
          pageNumber,
          None
        )(settings, storageHandler, schemaHandler)
      }
    result match {
      case Success(value) => value
      case Failure(exception) =>
        // The inner Failure is rethrown so the surrounding Try reports it unchanged.
        throw exception

    }
  }

  def summarize(domain: String, table: String, connectionName: String, accessToken: Option[String])(
    implicit settings: Settings
  ): Try[List[List[(String, Any)]]] = {
    // The SQL is empty and summarizeOnly is true, so executeSelect builds the summary, with page
    // size 200 and page 1.
    this.executeSelectOrUpdate(
      domain,
      table,
      "",
      summarizeOnly = true,
      connectionName = connectionName,
      accessToken = accessToken,
      200,
      1
    )
  }

  def countAll(domain: String, table: String, connectionName: String, accessToken: Option[String])(
    implicit settings: Settings
  ): Try[List[List[(String, Any)]]] = {
    // Both names are checked before they are put into the SQL text. For example, "sales" passes,
    // while "a" fails because the pattern needs at least two characters.
    if (!isValidName(domain) || !isValidName(table))
      Failure(new IllegalArgumentException(s"Invalid table name $domain.$table"))
    else
      this.executeSelectOrUpdate(
      domain,
      table,
      s"SELECT COUNT(*) AS CNT FROM $domain.$table",
      summarizeOnly = false,
      connectionName = connectionName,
      accessToken = accessToken,
      200,
      1
    )
  }

  /**
   * A valid name starts with a letter and has 1 to 256 more letters, digits, underscores or dots.
   */
  private val tablePattern = "[a-zA-Z][a-zA-Z0-9_.]{1,256}".r

  private def isValidName(name: String): Boolean =
    // A null name is rejected before the matcher runs. matches() requires the whole string to fit
    // the pattern.
    name != null && tablePattern.pattern.matcher(name).matches()

}
