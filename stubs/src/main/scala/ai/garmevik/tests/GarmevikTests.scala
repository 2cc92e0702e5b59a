// Stand-in for the core library (ai.garmevik.tests): the test area of a project
// (metadata/tests/{load,transform}/<domain>/<table>/<test>/ with data files, `_expected_*`
// files and an `incoming/` folder), its listings, and the test run descriptions.
package ai.garmevik.tests

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.schema.handlers.SchemaHandler
import ai.garmevik.schema.model.ConnectionType

import java.io.File

/** One file of the test area; empty domain/table/test for files at a higher level. */
case class GarmevikTestData(
  domain: String,
  table: String,
  test: String,
  filename: String,
  path: String,
  incoming: Boolean,
  size: Long
)

case class GarmevikTest(
  domain: String,
  table: String,
  name: String,
  data: List[GarmevikTestData],
  expected: List[GarmevikTestData]
)

case class GarmevikTestConfig(
  accessToken: Option[String],
  load: Boolean,
  transform: Boolean,
  domain: Option[String],
  table: Option[String],
  test: Option[String],
  generate: Boolean,
  reportDir: Option[String]
)

case class GarmevikTestResult(
  load: Boolean,
  domain: String,
  table: String,
  test: String,
  expectation: String,
  success: Boolean,
  message: Option[String],
  durationMs: Long
)

case class GarmevikTestCoverage(tested: List[String], untested: List[String], percent: Double)

object GarmevikTestData {
  val duckDbConnectionName = "test_duckdb"

  def root(load: Boolean)(implicit settings: Settings): File =
    new File((if (load) DatasetArea.loadTests else DatasetArea.transformTests).toUri.getPath)

  private def checkSegment(s: String, what: String): String = {
    if (s.isEmpty || s == "." || s.contains("..") || s.contains('/') || s.contains('\\'))
      throw new IllegalArgumentException(s"Invalid $what name: $s")
    s
  }

  private def filesIn(dir: File, domain: String, table: String, test: String, incoming: Boolean): List[GarmevikTestData] =
    Option(dir.listFiles()).map(_.toList).getOrElse(Nil)
      .filter(f => f.isFile && !f.getName.startsWith("env.") && !f.getName.endsWith(".db") && !f.getName.endsWith(".wal"))
      .sortBy(_.getName)
      .map(f => GarmevikTestData(domain, table, test, f.getName, f.getPath, incoming, f.length()))

  private def subdirs(dir: File): List[String] =
    Option(dir.listFiles()).map(_.toList).getOrElse(Nil).filter(_.isDirectory).map(_.getName).sorted

  def rootTestData(load: Boolean)(implicit settings: Settings): List[GarmevikTestData] =
    filesIn(root(load), "", "", "", incoming = false)

  def domainTestData(load: Boolean, domain: String)(implicit settings: Settings): List[GarmevikTestData] =
    filesIn(new File(root(load), checkSegment(domain, "domain")), domain, "", "", incoming = false)

  def taskOrTableTestData(load: Boolean, domain: String, table: String)(implicit settings: Settings): List[GarmevikTestData] =
    filesIn(new File(new File(root(load), checkSegment(domain, "domain")), checkSegment(table, "table")), domain, table, "", incoming = false)

  def testNames(load: Boolean, domain: String, table: String)(implicit settings: Settings): List[String] =
    subdirs(new File(new File(root(load), checkSegment(domain, "domain")), checkSegment(table, "table")))

  private[garmevik] def domainNames(load: Boolean)(implicit settings: Settings): List[String] = subdirs(root(load))
  private[garmevik] def tableNames(load: Boolean, domain: String)(implicit settings: Settings): List[String] =
    subdirs(new File(root(load), domain))

  /** Settings whose only connection is a DuckDB database on `dbFilename`. */
  def createDuckDbSettings(settings: Settings, dbFilename: String): Settings = {
    val connection = ConnectionInfo(
      ConnectionType.JDBC,
      options = Map("url" -> s"jdbc:duckdb:$dbFilename", "driver" -> "org.duckdb.DuckDBDriver")
    )
    settings.copy(appConfig = settings.appConfig.copy(
      connections = Map(duckDbConnectionName -> connection),
      connectionRef = duckDbConnectionName
    ))
  }

  def loadTest(schemaHandler: SchemaHandler, load: Boolean, domain: String, table: String, test: String)(implicit
    settings: Settings
  ): Option[GarmevikTest] = {
    val dir = new File(new File(new File(root(load), checkSegment(domain, "domain")), checkSegment(table, "table")), checkSegment(test, "test"))
    if (!dir.isDirectory) None
    else {
      val files = filesIn(dir, domain, table, test, incoming = false)
      val (expected, data) = files.partition(_.filename.startsWith("_expected"))
      Some(GarmevikTest(domain, table, test, data ++ filesIn(new File(dir, "incoming"), domain, table, test, incoming = true), expected))
    }
  }

  /** A file of the test area (in `incoming/` of the level when asked); names with `..` or
    * separators are refused.
    */
  def getFile(
    load: Boolean,
    domain: Option[String],
    table: Option[String],
    test: Option[String],
    filename: String,
    incoming: Boolean
  )(implicit settings: Settings): File = {
    val levels = List(domain.map(checkSegment(_, "domain")), table.map(checkSegment(_, "table")), test.map(checkSegment(_, "test")))
    if (levels.dropWhile(_.isDefined).exists(_.isDefined)) throw new IllegalArgumentException("Invalid test path")
    val dir = levels.flatten.foldLeft(root(load))(new File(_, _))
    new File(if (incoming) new File(dir, "incoming") else dir, checkSegment(filename, "file"))
  }
}
