// Stand-in for the core library (ai.garmevik.workflow): the entry points of loads, task runs and
// tests. What runs here runs as SQL over JDBC: loads of DSV/JSON files into DuckDB sinks (DuckDB's
// own readers, no per-type validation or rejection), task queries on their connection, and
// load/transform tests in a DuckDB database per test. Spark and BigQuery engines and Python
// tasks are not available in this build and give a Failure; `recursive` task runs run the named
// task only.
package ai.garmevik.workflow

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.extract.JdbcDbUtils
import ai.garmevik.job.ingest.LoadConfig
import ai.garmevik.job.transform.{AutoTask, TransformConfig}
import ai.garmevik.schema.handlers.{SchemaHandler, StorageHandler}
import ai.garmevik.schema.model.{DomainInfo, Format, SchemaInfo}
import ai.garmevik.sql.SQLUtils
import ai.garmevik.tests._
import ai.garmevik.utils.{JsonSerializer, Utils}
import com.manticore.jsqlformatter.JSQLFormatter
import com.typesafe.scalalogging.StrictLogging

import java.io.File
import java.sql.Connection
import java.util.UUID
import scala.util.{Failure, Success, Try}

case class IngestionCounters(inputCount: Long, acceptedCount: Long, rejectedCount: Long, paths: List[String], jobid: String)

case class LoadJobResult(counters: Option[IngestionCounters])

class IngestionWorkflow(storageHandler: StorageHandler, schemaHandler: SchemaHandler)(implicit settings: Settings)
    extends StrictLogging {

  /** (domain, table) of every table whose pattern matches the file name. */
  def findAllFilenameMatchers(filename: String, domain: Option[String], table: Option[String]): List[(String, String)] = {
    val name = new File(filename).getName
    schemaHandler.domains()
      .filter(d => domain.forall(n => d.name.equalsIgnoreCase(n) || d.finalName.equalsIgnoreCase(n)))
      .flatMap(d => d.tables.filter(t => table.forall(_.equalsIgnoreCase(t.name))).collect {
        case t if t.pattern.matcher(name).matches() => (d.name, t.name)
      })
  }

  private def lit(s: String) = "'" + s.replace("'", "''") + "'"
  private def q(s: String) = "\"" + s.replace("\"", "\"\"") + "\""

  /** A DuckDB reader expression over the files, per the table's format. */
  private def reader(files: List[String], table: SchemaInfo, domain: DomainInfo): String = {
    val m = table.mergedMetadata(domain.metadata)
    val list = files.map(lit).mkString("[", ", ", "]")
    val format = m.resolveFormat()
    if (format == Format.JSON || format == Format.JSON_FLAT) s"read_json_auto($list)"
    else {
      val opts = List(s"header=${m.withHeader.getOrElse(true)}") ++ m.separator.map(s => s"delim=${lit(s)}") ++
        m.quote.map(s => s"quote=${lit(s)}") ++ m.escape.map(s => s"escape=${lit(s)}")
      s"read_csv_auto($list, ${opts.mkString(", ")})"
    }
  }

  private def projection(table: SchemaInfo): String =
    if (table.attributes.isEmpty) "*"
    else table.attributes.filterNot(_.ignore.contains(true))
      .map(a => if (a.rename.exists(_.nonEmpty)) s"${q(a.name)} AS ${q(a.rename.get)}" else q(a.name)).mkString(", ")

  private def count(conn: Connection, sql: String): Long = {
    val st = conn.createStatement()
    try { val rs = st.executeQuery(sql); rs.next(); rs.getLong(1) } finally st.close()
  }

  private def exec(conn: Connection, sql: String): Unit = JdbcDbUtils.execute(sql, conn).get

  /** Appends the files into `domain.table` on `conn` (created from the files when missing). */
  private def loadFiles(conn: Connection, domain: DomainInfo, table: SchemaInfo, files: List[String], overwrite: Boolean): Long = {
    val target = s"${q(domain.finalName)}.${q(table.finalName)}"
    val select = s"SELECT ${projection(table)} FROM ${reader(files, table, domain)}"
    exec(conn, s"CREATE SCHEMA IF NOT EXISTS ${q(domain.finalName)}")
    if (overwrite) exec(conn, s"DROP TABLE IF EXISTS $target")
    exec(conn, s"CREATE TABLE IF NOT EXISTS $target AS $select LIMIT 0")
    val before = count(conn, s"SELECT COUNT(*) FROM $target")
    exec(conn, s"INSERT INTO $target BY NAME $select")
    count(conn, s"SELECT COUNT(*) FROM $target") - before
  }

  def load(config: LoadConfig): Try[LoadJobResult] = Try {
    val domains = schemaHandler.domains(config.domains, config.tables, reload = true)
    val jobid = UUID.randomUUID().toString
    val results = domains.flatMap { d =>
      d.tables.map { t =>
        val sink = t.mergedMetadata(d.metadata).getSinkConnection()
        if (!sink.jdbcUrl.startsWith("jdbc:duckdb:"))
          throw new UnsupportedOperationException(s"Loading into ${sink.getJdbcEngineName()} is not available in this build")
        val files = config.files.getOrElse {
          List(DatasetArea.stage(d.name), DatasetArea.incoming(d.name)).flatMap(dir =>
            storageHandler.list(dir, recursive = false).map(_.path).filter(p => t.pattern.matcher(p.getName).matches()))
            .map(p => StorageHandler.localFile(p).pathAsString)
        }
        if (files.isEmpty) (0L, Nil)
        else JdbcDbUtils.withJDBCConnection(None, sink.options) { conn =>
          (loadFiles(conn, d, t, files, overwrite = false), files)
        }
      }
    }
    val accepted = results.map(_._1).sum
    LoadJobResult(Some(IngestionCounters(accepted, accepted, 0, results.flatMap(_._2), jobid)))
  }

  private def task(config: TransformConfig) = schemaHandler.taskOnly(config.name).get

  /** (the task's SQL as written, the SQL with the project's variables substituted). */
  def compileAutoJob(config: TransformConfig): Try[(String, String)] = Try {
    val t = task(config)
    val raw = config.query.orElse(t.sql).getOrElse(throw new IllegalArgumentException(s"Task ${config.name} has no SQL"))
    val compiled = Utils.parseJinja(raw, schemaHandler.activeEnvVars() ++ Map("sl_domain" -> t.domain, "sl_table" -> t.table))
    (raw, if (config.format) SQLUtils.format(compiled, JSQLFormatter.OutputFormat.PLAIN) else compiled)
  }

  /** Interactive: one page of the query's rows as JSON; otherwise appends the result into the
    * task's table on its sink connection.
    */
  def autoJob(config: TransformConfig): Try[String] = compileAutoJob(config.copy(format = false)).flatMap { case (_, sql) =>
    val t = task(config)
    if (t.python.isDefined) Failure(new UnsupportedOperationException("Python tasks are not available in this build"))
    else if (config.dryRun) Try(JsonSerializer.mapper.writeValueAsString(List(List("sql" -> sql))))
    else if (config.interactive.isDefined) {
      val connection = t.getRunConnection()
      AutoTask.executeSelect(t.domain, t.table, sql, false, connection, config.accessToken, None, true, false,
        config.pageSize, config.pageNumber, None)(settings, storageHandler, schemaHandler)
        .map(JsonSerializer.mapper.writeValueAsString)
    } else {
      val connection = t.getSinkConnection()
      AutoTask.jdbcOnly(connection).flatMap { _ =>
        Try(JdbcDbUtils.withJDBCConnection(None, connection.options) { conn =>
          val target = s"${t.domain}.${t.table}"
          exec(conn, s"CREATE SCHEMA IF NOT EXISTS ${t.domain}")
          if (config.truncate) exec(conn, s"DROP TABLE IF EXISTS $target")
          exec(conn, s"CREATE TABLE IF NOT EXISTS $target AS SELECT * FROM ($sql) AS _q WHERE 1 = 0")
          exec(conn, s"INSERT INTO $target SELECT * FROM ($sql) AS _q")
          "[]"
        })
      }
    }
  }

  // ------------------------------------------------------------------------------------ tests

  private def dataFileTable(name: String): Option[(String, String)] = name.split('.').toList match {
    case d :: t :: ext :: Nil if Set("csv", "json").contains(ext.toLowerCase) && !d.startsWith("_") => Some((d, t))
    case _ => None
  }

  private def fileReader(f: File): String =
    if (f.getName.toLowerCase.endsWith(".json")) s"read_json_auto(${lit(f.getPath)})" else s"read_csv_auto(${lit(f.getPath)}, header=true)"

  /** Runs one test folder in a fresh DuckDB database under the report folder. */
  private def runTest(load: Boolean, domain: String, table: String, test: String, config: GarmevikTestConfig): List[GarmevikTestResult] = {
    val start = System.currentTimeMillis()
    def result(exp: String, ok: Boolean, msg: Option[String]) =
      GarmevikTestResult(load, domain, table, test, exp, ok, msg, System.currentTimeMillis() - start)
    val root = GarmevikTestData.root(load)
    val levels = List(root, new File(root, domain), new File(new File(root, domain), table))
    val testDir = new File(levels.last, test)
    val kind = if (load) "load" else "transform"
    val reportRoot = config.reportDir.getOrElse(new File(DatasetArea.metadata.toUri.getPath, "../test-reports").getPath)
    val dbDir = new File(new File(new File(new File(reportRoot, kind), domain), table), test)
    dbDir.mkdirs()
    val dbFile = new File(dbDir, s"$test.db")
    JdbcDbUtils.GarmevikConnectionPool.clearDuckdbPool()
    dbFile.delete(); new File(dbFile.getPath + ".wal").delete()
    Try {
      JdbcDbUtils.withJDBCConnection(None, Map("url" -> s"jdbc:duckdb:${dbFile.getPath}")) { conn =>
        val data = (levels :+ testDir).flatMap(d => Option(d.listFiles()).map(_.toList).getOrElse(Nil))
          .filter(_.isFile).flatMap(f => dataFileTable(f.getName).map(f -> _))
          .groupBy(_._2).values.map(_.last).toList
        data.foreach { case (f, (d, t)) =>
          exec(conn, s"CREATE SCHEMA IF NOT EXISTS ${q(d)}")
          exec(conn, s"CREATE OR REPLACE TABLE ${q(d)}.${q(t)} AS SELECT * FROM ${fileReader(f)}")
        }
        if (load) {
          val d = schemaHandler.domains(List(domain), List(table)).headOption
            .getOrElse(throw new IllegalArgumentException(s"Table $domain.$table not found"))
          val t = d.tables.headOption.getOrElse(throw new IllegalArgumentException(s"Table $domain.$table not found"))
          val incoming = Option(new File(testDir, "incoming").listFiles()).map(_.toList).getOrElse(Nil).filter(_.isFile).map(_.getPath).sorted
          if (incoming.nonEmpty) loadFiles(conn, d, t, incoming, overwrite = true)
        } else {
          val (_, sql) = compileAutoJob(TransformConfig(name = s"$domain.$table")).get
          exec(conn, s"CREATE SCHEMA IF NOT EXISTS ${q(domain)}")
          exec(conn, s"CREATE OR REPLACE TABLE ${q(domain)}.${q(table)} AS $sql")
        }
        val expected = Option(testDir.listFiles()).map(_.toList).getOrElse(Nil)
          .filter(f => f.getName.startsWith("_expected_") && (f.getName.endsWith(".csv") || f.getName.endsWith(".json")))
          .sortBy(_.getName)
        expected.map { f =>
          val name = f.getName.stripPrefix("_expected_").replaceAll("\\.[^.]*$", "")
          val sqlFile = new File(testDir, s"_expected_$name.sql")
          val actual = Some(sqlFile).filter(_.isFile).map(s => new String(java.nio.file.Files.readAllBytes(s.toPath)).trim)
            .filter(s => s.nonEmpty && s != "*").getOrElse(s"SELECT * FROM ${q(domain)}.${q(table)}")
          Try {
            val exp = s"SELECT * FROM ${fileReader(f)}"
            count(conn, s"SELECT COUNT(*) FROM (($exp EXCEPT ALL SELECT * FROM ($actual) AS _a) UNION ALL (SELECT * FROM ($actual) AS _b EXCEPT ALL $exp)) AS _d")
          } match {
            case Success(0L) => result(name, ok = true, None)
            case Success(n)  => result(name, ok = false, Some(s"$n row(s) differ from the expected data"))
            case Failure(e)  => result(name, ok = false, Some(e.getMessage))
          }
        }
      }
    } match {
      case Success(rs) => rs
      case Failure(e)  => List(result("", ok = false, Some(Option(e.getMessage).getOrElse(e.toString))))
    }
  }

  private def runTests(load: Boolean, config: GarmevikTestConfig): (List[GarmevikTestResult], GarmevikTestCoverage) = {
    val results = for {
      d <- GarmevikTestData.domainNames(load) if config.domain.forall(_ == d)
      t <- GarmevikTestData.tableNames(load, d) if config.table.forall(_ == t)
      test <- GarmevikTestData.testNames(load, d, t) if config.test.forall(_ == test)
      r <- runTest(load, d, t, test, config)
    } yield r
    val all =
      if (load) schemaHandler.domains().flatMap(d => d.tables.map(t => s"${d.name}.${t.name}"))
      else schemaHandler.tasks().map(t => s"${t.domain}.${t.name}")
    (results, coverage(all, results))
  }

  private def coverage(all: List[String], results: List[GarmevikTestResult]): GarmevikTestCoverage = {
    val tested = results.map(r => s"${r.domain}.${r.table}").distinct.sorted
    val untested = all.filterNot(tested.contains).sorted
    GarmevikTestCoverage(tested, untested, if (all.isEmpty) 0.0 else 100.0 * all.count(tested.contains) / all.size)
  }

  /** With `generate`, writes the report page index.html of the report folder: results, coverage, test databases. */
  private def report(config: GarmevikTestConfig, run: (List[GarmevikTestResult], GarmevikTestCoverage)) = {
    def h(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    if (config.generate) {
      val (results, cov) = run
      val rows = results.map { r =>
        val db = s"${if (r.load) "load" else "transform"}/${r.domain}/${r.table}/${r.test}/${r.test}.db"
        List(s"${r.domain}.${r.table}", r.test, r.expectation, if (r.success) "passed" else "failed", r.message.getOrElse(""))
          .map(v => s"<td>${h(v)}</td>").mkString("<tr>", "", s"""<td><a href="${h(db)}">${h(r.test)}.db</a></td></tr>""")
      }
      val dir = new File(config.reportDir.getOrElse(new File(DatasetArea.metadata.toUri.getPath, "../test-reports").getPath))
      dir.mkdirs()
      java.nio.file.Files.writeString(new File(dir, "index.html").toPath,
        s"""<!DOCTYPE html><html><head><meta charset="utf-8"><title>Test report</title></head><body><h1>Test report</h1>
           |<table border="1"><tr><th>Table</th><th>Test</th><th>Expectation</th><th>Result</th><th>Message</th><th>Database</th></tr>
           |${rows.mkString("\n")}
           |</table>
           |<h2>Coverage: ${"%.1f".format(cov.percent)}%</h2>
           |<p>Tested: ${h(cov.tested.mkString(", "))}</p><p>Untested: ${h(cov.untested.mkString(", "))}</p></body></html>
           |""".stripMargin)
    }
    run
  }

  def testLoad(config: GarmevikTestConfig): (List[GarmevikTestResult], GarmevikTestCoverage) = report(config, runTests(load = true, config))
  def testTransform(config: GarmevikTestConfig): (List[GarmevikTestResult], GarmevikTestCoverage) = report(config, runTests(load = false, config))

  def testLoadAndTransform(config: GarmevikTestConfig): (List[GarmevikTestResult], GarmevikTestCoverage) = {
    val (l, lc) = runTests(load = true, config)
    val (t, tc) = runTests(load = false, config)
    val tested = (lc.tested ++ tc.tested).distinct
    val untested = (lc.untested ++ tc.untested).distinct
    val total = tested.size + untested.size
    report(config, (l ++ t, GarmevikTestCoverage(tested, untested, if (total == 0) 0.0 else 100.0 * tested.size / total)))
  }
}
