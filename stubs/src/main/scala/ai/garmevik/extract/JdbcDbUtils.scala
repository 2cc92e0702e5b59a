// Stand-in for the core library (ai.garmevik.extract): JDBC helpers and the DuckDB connection pool,
// written from the calls the project makes.
package ai.garmevik.extract

import com.typesafe.scalalogging.StrictLogging
import org.duckdb.DuckDBConnection

import java.sql.{Connection, DriverManager}
import java.util.Properties
import java.util.concurrent.{ConcurrentHashMap, Executors, TimeUnit}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object JdbcDbUtils extends StrictLogging {

  /** Options that are ours, not the driver's. */
  private val nonDriverKeys =
    Set("url", "driver", "user", "password", "preActions", "storageType", "dbtable", "database",
      "schema", "projectId", "location", "authType", "authenticator", "account", "jsonKeyDecoded")

  def isDuckDbUrl(url: String): Boolean = url.startsWith("jdbc:duckdb:")

  /** An in-memory DuckDB database is private to its connection, so it is never pooled. */
  private def isInMemory(url: String): Boolean = {
    val rest = url.stripPrefix("jdbc:duckdb:").takeWhile(_ != '?')
    rest.isEmpty || rest == ":memory:" || rest.startsWith(":memory:")
  }

  /** Drops the keys DuckDB's driver would reject as unknown configuration options. */
  def removeNonDuckDbProperties(options: Map[String, String]): Map[String, String] =
    options.filter { case (k, _) =>
      !nonDriverKeys.contains(k) && !k.startsWith("SL_") && !k.startsWith("sl_") &&
      !k.startsWith("fs.") && k.matches("[a-z][a-z0-9_.]*")
    }

  private def properties(url: String, options: Map[String, String]): Properties = {
    val props = new Properties()
    val kept =
      if (isDuckDbUrl(url)) removeNonDuckDbProperties(options)
      else
        options.filter { case (k, _) =>
          !Set("url", "driver", "preActions").contains(k) && !k.startsWith("SL_") && !k.startsWith("fs.")
        }
    kept.foreach { case (k, v) => props.setProperty(k, v) }
    props
  }

  private def openConnection(options: Map[String, String]): Connection = {
    val url = options.getOrElse("url", throw new IllegalArgumentException("No url in connection options"))
    options.get("driver").foreach(d => Try(Class.forName(d)))
    if (isDuckDbUrl(url) && !isInMemory(url) && !url.startsWith("jdbc:duckdb:md:")) // DuckDB creates the file, not its folder
      Option(new java.io.File(url.stripPrefix("jdbc:duckdb:").takeWhile(_ != '?')).getAbsoluteFile.getParentFile).foreach(_.mkdirs())
    val conn = DriverManager.getConnection(url, properties(url, options))
    if (isDuckDbUrl(url)) setDuckDbHome(conn, options)
    conn
  }

  private def setDuckDbHome(conn: Connection, options: Map[String, String]): Unit =
    options.get("SL_DUCKDB_HOME").filter(_.nonEmpty).foreach { home =>
      execute(s"SET home_directory='${home.replace("'", "''")}'", conn)
    }

  /** Runs f on `existing` when given (left open), else on a connection opened from the options
    * (pooled for DuckDB files) with its preActions applied, closed afterwards.
    */
  def withJDBCConnection[T](
    dataBranch: Option[String],
    options: Map[String, String],
    existing: Option[Connection] = None
  )(f: Connection => T): T = existing match {
    case Some(conn) => f(conn)
    case None =>
      dataBranch.foreach(b => logger.debug(s"data branch $b: connections are not branch-aware here"))
      val conn = GarmevikConnectionPool.getConnection(dataBranch, options)
      try {
        runDuckLakePreActions(conn, options, None)
        f(conn)
      } finally Try(conn.close())
  }

  def execute(sql: String, conn: Connection): Try[Boolean] = Try {
    val stmt = conn.createStatement()
    try stmt.execute(sql)
    finally stmt.close()
  }

  def executeUpdate(sql: String, conn: Connection): Try[Int] = Try {
    val stmt = conn.createStatement()
    try stmt.executeUpdate(sql)
    finally stmt.close()
  }

  def createDatabase(conn: Connection, name: String): Try[Boolean] =
    execute(s"CREATE DATABASE IF NOT EXISTS $name", conn)

  def createSchema(conn: Connection, name: String): Try[Boolean] =
    execute(s"CREATE SCHEMA IF NOT EXISTS $name", conn)

  /** Runs each `;`-separated statement of the preActions (given, or the connection's own). A
    * statement that fails (e.g. an ATTACH already done on a shared DuckDB database) is logged.
    */
  def runDuckLakePreActions(
    conn: Connection,
    options: Map[String, String],
    preActions: Option[String]
  ): Unit =
    preActions.orElse(options.get("preActions")).toList.flatMap(_.split(';')).map(_.trim).filter(_.nonEmpty).foreach {
      sql =>
        execute(sql, conn) match {
          case Failure(e) if String.valueOf(e.getMessage).toLowerCase.contains("already") =>
            logger.debug(s"preAction skipped: ${e.getMessage}") // e.g. ATTACH done earlier on a shared database
          case Failure(e) => logger.warn(s"preAction failed: ${e.getMessage}")
          case Success(_) =>
        }
    }

  /** One DuckDB connection per database file (DuckDB allows one open database per file and
    * process); callers get duplicates of it, which they close. Other URLs open plain connections.
    */
  object GarmevikConnectionPool {
    private case class Entry(conn: DuckDBConnection, var lastUsed: Long)
    private val duckdbPool = new ConcurrentHashMap[String, Entry]()
    @volatile private var scheduler: Option[java.util.concurrent.ScheduledExecutorService] = None

    def apply(): this.type = this

    private def fileKey(url: String): String = {
      val path = url.stripPrefix("jdbc:duckdb:").takeWhile(_ != '?')
      Try(new java.io.File(path).getCanonicalPath).getOrElse(path)
    }

    def getConnection(dataBranch: Option[String], options: Map[String, String]): Connection = {
      val url = options.getOrElse("url", throw new IllegalArgumentException("No url in connection options"))
      if (!isDuckDbUrl(url) || isInMemory(url)) openConnection(options)
      else {
        val key = fileKey(url)
        synchronized {
          val entry = Option(duckdbPool.get(key)).filter(e => !e.conn.isClosed).getOrElse {
            val opened = openConnection(options).unwrap(classOf[DuckDBConnection])
            val e = Entry(opened, System.currentTimeMillis())
            duckdbPool.put(key, e)
            e
          }
          entry.lastUsed = System.currentTimeMillis()
          val dup = entry.conn.duplicate()
          setDuckDbHome(dup, options)
          dup
        }
      }
    }

    /** Closes the cached DuckDB connections unused for more than idleTimeout seconds. */
    def startCleanupScheduler(idleTimeout: Int): Unit = synchronized {
      if (scheduler.isEmpty && idleTimeout > 0) {
        val s = Executors.newSingleThreadScheduledExecutor { r =>
          val t = new Thread(r, "duckdb-pool-cleanup"); t.setDaemon(true); t
        }
        val period = math.max(1, idleTimeout / 2).toLong
        s.scheduleAtFixedRate(() => closeIdle(idleTimeout * 1000L), period, period, TimeUnit.SECONDS)
        scheduler = Some(s)
      }
    }

    private def closeIdle(idleMillis: Long): Unit = synchronized {
      val now = System.currentTimeMillis()
      duckdbPool.asScala.toList.foreach { case (key, e) =>
        if (now - e.lastUsed > idleMillis) {
          duckdbPool.remove(key)
          Try(e.conn.close())
        }
      }
    }

    def clearDuckdbPool(): Unit = synchronized {
      duckdbPool.asScala.toList.foreach { case (key, e) =>
        duckdbPool.remove(key)
        Try(e.conn.close())
      }
    }
  }
}
