/*
 * Backs the test-management API: it reads and writes test folders, environment files,
 * expected-result files and test input files under the load or transform test areas, and runs
 * tests through IngestionWorkflow. Every method takes a `load` flag that picks the load tree
 * (domains and tables) or the transform tree (jobs and tasks). Test folders are laid out as
 * root/domain/taskOrTable/test, and names are checked before any path is built from them. Most
 * methods wrap their work in Try, so file and validation errors come back as Failure. The
 * exceptions are `tables` and `query`, whose checks run before any Try.
 */
package ai.garmevik.api.services

import ai.garmevik.api.model.TestExpectation
import ai.garmevik.api.utils.{ProjectArea, Utils}
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.extract.{ExtractSchema, ParUtils}
import ai.garmevik.job.transform.AutoTask
import ai.garmevik.schema.model.EnvDesc
import ai.garmevik.tests.{
  GarmevikTest,
  GarmevikTestConfig,
  GarmevikTestCoverage,
  GarmevikTestData,
  GarmevikTestResult
}
import ai.garmevik.utils.YamlSerde
import ai.garmevik.workflow.IngestionWorkflow
import org.apache.commons.io.FileUtils

import java.io.File
import java.nio.file.{Files, StandardCopyOption}
import scala.reflect.io.Directory

class TestService {

  def rootTestData(load: Boolean)(implicit settings: Settings): scala.util.Try[List[GarmevikTestData]] = {
    scala.util.Try(GarmevikTestData.rootTestData(load))
  }

  /**
   * Resolves the env.sl.yml at the most specific level the given options name. For example, domain
   * "sales" with table "orders" and no test reads loadTests/sales/orders/env.sl.yml. A missing
   * file yields an empty EnvDesc rather than a Failure.
   */
  def env(load: Boolean, domainName: Option[String], taskOrTableName: Option[String], testName: Option[String])(implicit
    settings: Settings
  ): scala.util.Try[EnvDesc] = {
    scala.util.Try {
      val rootPath =
        (if (load) DatasetArea.loadTests else DatasetArea.transformTests)
      // Only these prefix combinations are matched. Any other shape, such as a table without a
      // domain, falls through to the root env file, and the options it carries are ignored.
      val envPath = (domainName, taskOrTableName, testName) match {
        case (Some(domain), Some(table), Some(test)) =>
          assert(DomainService.isDomainNameValid(domain))
          assert(SchemaService.isTableNameValid(table))
          Utils.assertIsValidIdentifier(test)
          new org.apache.hadoop.fs.Path(rootPath, s"$domain/$table/$test/env.sl.yml")
        case (Some(domain), Some(table), None) =>
          assert(DomainService.isDomainNameValid(domain))
          assert(SchemaService.isTableNameValid(table))
          new org.apache.hadoop.fs.Path(rootPath, s"$domain/$table/env.sl.yml")
        case (Some(domain), None, None) =>
          assert(DomainService.isDomainNameValid(domain))
          new org.apache.hadoop.fs.Path(rootPath, s"$domain/env.sl.yml")
        case _ =>
          new org.apache.hadoop.fs.Path(rootPath, "env.sl.yml")
      }
      if (settings.storageHandler().exists(envPath)) {
        val envContent = settings.storageHandler().read(envPath)
        YamlSerde.deserializeYamlEnvConfig(envContent, envPath.toString)
      } else {
        EnvDesc(Map.empty)
      }
    }
  }

  /**
   * Writes `envDesc` to the same env.sl.yml location that `env` reads, using the same match, so a
   * value saved here is found there for the same arguments.
   */
  def setEnv(load: Boolean, envDesc: EnvDesc, domainName: Option[String], taskOrTableName: Option[String], testName: Option[String])(implicit
    settings: Settings
  ): scala.util.Try[Unit] = {
    scala.util.Try {
      implicit val storageHandler = settings.storageHandler()
      val rootPath =
        (if (load) DatasetArea.loadTests else DatasetArea.transformTests)
      val envPath = (domainName, taskOrTableName, testName) match {
        case (Some(domain), Some(table), Some(test)) =>
          assert(DomainService.isDomainNameValid(domain))
          assert(SchemaService.isTableNameValid(table))
          Utils.assertIsValidIdentifier(test)
          new org.apache.hadoop.fs.Path(rootPath, s"$domain/$table/$test/env.sl.yml")

        case (Some(domain), Some(table), None) =>
          assert(DomainService.isDomainNameValid(domain))
          assert(SchemaService.isTableNameValid(table))
          new org.apache.hadoop.fs.Path(rootPath, s"$domain/$table/env.sl.yml")

        case (Some(domain), None, None) =>
          assert(DomainService.isDomainNameValid(domain))
          new org.apache.hadoop.fs.Path(rootPath, s"$domain/env.sl.yml")

        case _ =>
          new org.apache.hadoop.fs.Path(rootPath, "env.sl.yml")
      }
      YamlSerde.serializeToPath(envPath, envDesc)
    }
  }

  /**
   * For load tests the "domains" are schema domains; for transform tests they are job names, so
   * callers get the matching tree for each mode.
   */
  def domainNames(load: Boolean)(implicit settings: Settings): scala.util.Try[List[String]] = {
    if (load) {
      new DomainService().names()
    } else {
      new JobService().names()
    }
  }

  def taskOrTableNames(load: Boolean, domainName: String)(implicit
    settings: Settings
  ): scala.util.Try[List[String]] = {
    if (load) {
      new SchemaService().names(domainName)
    } else {
      new TaskService().names(domainName)
    }
  }

  def testNames(load: Boolean, domainName: String, taskOrTableName: String)(implicit
    settings: Settings
  ): scala.util.Try[List[String]] = {

    scala.util.Try {
      GarmevikTestData.testNames(load, domainName, taskOrTableName)(settings).sorted
    }
  }

  /**
   * Creates an empty test folder. It fails with a Failure if the folder already exists, or, for
   * load tests, if the table is deep.
   */
  def addTestName(load: Boolean, domainName: String, taskOrTableName: String, testName: String)(implicit
    settings: Settings
  ): scala.util.Try[Unit] = {
    scala.util.Try {
      val testFolder = getTestFolder(load, domainName, taskOrTableName, testName)(settings)
      // Load tests first load the table's YAML from the domain's load folder, so an unknown table
      // fails here before any folder is created.
      if (load) {
        val domainPath = new org.apache.hadoop.fs.Path(DatasetArea.load, domainName)
        val storageHandler = settings.storageHandler()
        val schemaHandler = settings.schemaHandler()
        val tableDesc = schemaHandler.loadTableRef(taskOrTableName + ".sl.yml", isTable = true, domainPath)
        if (tableDesc.table.isDeep) {
          throw new Exception(s"Sorry: Test on deep tables not supported yet")
        }
      }
      // `mkdirs` also creates the missing domain and table folders above the test folder.
      if (!testFolder.exists()) {
        testFolder.mkdirs()
      } else {
        throw new Exception(s"Test $testName already exists")
      }
    }
  }

  /**
   * Validates all three names before joining them into root/domain/taskOrTable/test, so each one
   * stays a single path segment. It only builds the File; it does not check that the folder
   * exists.
   */
  private def getTestFolder(
    load: Boolean,
    domainName: String,
    taskOrTableName: String,
    testName: String
  )(implicit settings: Settings): File = {
    assert(DomainService.isDomainNameValid(domainName))
    assert(SchemaService.isTableNameValid(taskOrTableName))
    Utils.assertIsValidIdentifier(testName)
    val path = (if (load) DatasetArea.loadTests else DatasetArea.transformTests).toString
    val domainFolder = new File(path, domainName)
    val taskOrTableFolder = new File(domainFolder, taskOrTableName)
    new File(taskOrTableFolder, testName)
  }
  /**
   * Pairs each `_expected_<name>.json` or `.csv` file with an optional `_expected_<name>.sql`. A
   * missing or blank SQL file becomes "*".
   */
  def expectationsData(load: Boolean, domainName: String, taskOrTableName: String, testName: String)(implicit
    settings: Settings
  ): scala.util.Try[Array[TestExpectation]] = {
    scala.util.Try {
      val testFolder = getTestFolder(load, domainName, taskOrTableName, testName)(settings)

      // `listFiles` returns null when the folder is missing, so a missing test folder yields an
      // empty array instead of an error.
      Option(testFolder.listFiles()).getOrElse(Array.empty[File]).flatMap { file =>
        val name = file.getName
        val dataOK = name.startsWith("_expected") && (name.endsWith(".json") || name.endsWith(".csv"))
        if (dataOK) {
          // Files such as "_expected.csv" pass the first check but lack the underscore after
          // "expected", so they are skipped.
          if (name.startsWith("_expected_")) {
            // The name ends at the last dot. For "_expected_totals.csv", exName is "totals"; for
            // "_expected_a.b.json", exName is "a.b".
            val split = name.lastIndexOf('.')
            val exName = name.substring("_expected_".length, split)
            val exType = name.substring(split + 1)
            val exContent = Files.readString(file.toPath)
            val sqlName = s"_expected_$exName.sql"
            val sqlFile = new File(testFolder, sqlName)
            val sqlContent = if (sqlFile.exists()) {
              val content = Files.readString(sqlFile.toPath)
              if (content.trim.isEmpty) {
                "*"
              } else {
                content
              }
            } else {
              "*"
            }
            val expectation = TestExpectation(
              exName,
              exContent,
              sqlContent
            )
            Some(expectation)
          } else {
            None
          }
        } else {
          None
        }
      }
    }
  }

  /**
   * Replaces every expectation in the test folder. Each file whose name starts with "_expected" is
   * removed first, including the .sql files, and then each given expectation is written.
   */
  def addExpectationsData(
    load: Boolean,
    domainName: String,
    taskOrTableName: String,
    testName: String,
    expectations: Array[TestExpectation]
  )(implicit settings: Settings): scala.util.Try[Unit] = {
    scala.util.Try {
      val testFolder = getTestFolder(load, domainName, taskOrTableName, testName)(settings)
      Option(testFolder.listFiles()).getOrElse(Array.empty[File]).foreach { file =>
        val name = file.getName
        if (name.startsWith("_expected")) {
          file.delete()
        }
      }
      // If the test folder does not exist, nothing was deleted above, and the first `writeString`
      // throws because its parent folder is missing, giving a Failure.
      expectations.foreach { expectation =>
        val exName = expectation.name
        val exContent = expectation.content.trim()
        // The file type is guessed from the trimmed content. "[{...}]" or "{...}" is saved as
        // .json; anything else, including an empty string, is saved as .csv.
        val exType = if (exContent.startsWith("{") || exContent.startsWith("[")) {
          "json"
        } else {
          "csv"
        }
        val exFileName = s"_expected_$exName.$exType"
        val exFile = new File(testFolder, exFileName)
        Files.writeString(exFile.toPath, exContent)

        val sqlName = s"_expected_$exName.sql"
        val sqlFile = new File(testFolder, sqlName)
        // The SQL file is always written, even when `expectation.sql` is "*" or empty. On read,
        // `expectationsData` turns a blank file back into "*".
        Files.writeString(sqlFile.toPath, expectation.sql)
      }
    }
  }

  def domainData(load: Boolean, domainName: String)(implicit
    settings: Settings
  ): scala.util.Try[List[GarmevikTestData]] = {
    scala.util.Try {
      GarmevikTestData.domainTestData(load, domainName)(settings)
    }
  }

  def taskOrTableData(load: Boolean, domainName: String, taskOrTableName: String)(implicit
    settings: Settings
  ): scala.util.Try[List[GarmevikTestData]] = {
    scala.util.Try {
      GarmevikTestData.taskOrTableTestData(load, domainName, taskOrTableName)(settings)
    }
  }

  /**
   * Returns true when an existing test folder was removed recursively, and false when there was
   * nothing to delete.
   */
  def deleteTest(load: Boolean, domainName: String, taskOrTableName: String, testName: String)(implicit
    settings: Settings
  ): scala.util.Try[Boolean] = {
    scala.util.Try {
      val testFolder = getTestFolder(load, domainName, taskOrTableName, testName)(settings)
      if (testFolder.exists()) {
        FileUtils.deleteDirectory(testFolder)
        true
      } else {
        false
      }
    }
  }

  /**
   * Lists the schemas and tables held in a test's report database, found at
   * <project>/test-reports/<load|transform>/<domain>/<table>/<test>/<test>.db.
   */
  def tables(userId: Long, projectId: Long, load: Boolean, domainName: String, taskOrTableName: String, testName: String)(implicit
                                                                                                                       osettings: Settings
  ): scala.util.Try[List[DomainAndTableNames]] = {
    // These checks run before any Try, so an invalid name throws to the caller instead of
    // returning a Failure.
    assert(DomainService.isDomainNameValid(domainName)(osettings))
    assert(SchemaService.isTableNameValid(taskOrTableName)(osettings))
    Utils.assertIsValidIdentifier(testName)
    val projectRoot = ProjectArea.project(userId, projectId).toString
    val reportsFolder = new File(projectRoot, "test-reports")
    val testType = if (load) "load" else "transform"
    val testsFolder = new Directory(new File(reportsFolder, testType))
    val domainFolder = new Directory(new File(testsFolder.jfile, domainName))
    val tableFolder = new Directory(new File(domainFolder.jfile, taskOrTableName))
    val testFolder = new Directory(new File(tableFolder.jfile, testName))
    val dbFilename = new File(testFolder.jfile, testName + ".db").getPath
    // Shadows the incoming settings, so the extraction below runs against settings built for this
    // test's .db file rather than the project's own settings.
    implicit val settings: Settings = GarmevikTestData.createDuckDbSettings(osettings, dbFilename)
    val tableNames: scala.util.Try[List[(String, List[String])]] = ParUtils.withExecutor(Some(2)) { extractEC =>
      // The first connection name is taken if there is one; with no connections, None is passed.
      ExtractSchema.extractSchemaNames(
        settings.appConfig.connections.keys.headOption,
        None
      )(
        settings,
        extractEC
      )
    }

    tableNames match {
      case scala.util.Success(value) =>
        // Each (schema, tables) pair from the extraction becomes a DomainAndTableNames; a Failure
        // is passed on unchanged.
        val domainTables: List[DomainAndTableNames] = value.map {
          case (domain, tables) =>
            DomainAndTableNames(domain, tables)
        }
        scala.util.Success(domainTables)
      case scala.util.Failure(exception) => scala.util.Failure(exception)
    }
  }

  /**
   * Reads rows from one table in a test's report database, using the same .db path as `tables`.
   * The five name checks run outside Try, so a bad name throws.
   */
  def query(userId: Long, projectId: Long, load: Boolean, domainName: String, taskOrTableName: String, testName: String, domainNameQuery: String, tableNameQuery: String)(implicit
                                                                               osettings: Settings
  ): scala.util.Try[List[List[(String, Any)]]] = {
    implicit val storageHandler = osettings.storageHandler()
    implicit val schemaHandler = osettings.schemaHandler()
    assert(DomainService.isDomainNameValid(domainName))
    assert(SchemaService.isTableNameValid(taskOrTableName))
    Utils.assertIsValidIdentifier(testName)
    // The queried schema and table are checked before they are placed into the SQL text below. For
    // example, "sales" and "orders" give `SELECT * FROM sales.orders`.
    assert(DomainService.isDomainNameValid(domainNameQuery))
    assert(SchemaService.isTableNameValid(tableNameQuery))
    val projectRoot = ProjectArea.project(userId, projectId).toString
    val reportsFolder = new File(projectRoot, "test-reports")
    val testType = if (load) "load" else "transform"
    val testsFolder = new Directory(new File(reportsFolder, testType))
    val domainFolder = new Directory(new File(testsFolder.jfile, domainName))
    val tableFolder = new Directory(new File(domainFolder.jfile, taskOrTableName))
    val testFolder = new Directory(new File(tableFolder.jfile, testName))
    val dbFilename = new File(testFolder.jfile, testName + ".db").getPath
    val settings: Settings = GarmevikTestData.createDuckDbSettings(osettings, dbFilename)
    // Uses the first connection of the report-database settings, both its value and its key. With
    // no connections, `head` throws instead of returning a Failure.
    AutoTask.executeSelect(
      domainNameQuery,
      tableNameQuery,
      s"SELECT * FROM $domainNameQuery.$tableNameQuery",
      false,
      settings.appConfig.connections.values.head,
      None,
      Some(settings.appConfig.connections.keys.head),
      true,
      false,
      200,
      1,
      None
    )(settings, storageHandler, schemaHandler)
  }

  /**
   * Runs the selected tests and returns their results with coverage. Reports are written to
   * test-reports, a sibling of the metadata folder.
   */
  def runTests(
    load: Boolean,
    transform: Boolean,
    domainName: Option[String],
    taskOrTableName: Option[String],
    testName: Option[String],
    generate: Boolean
  )(implicit settings: Settings): scala.util.Try[(List[GarmevikTestResult], GarmevikTestCoverage)] = {
    scala.util.Try {
      val testReportRoot =
        new org.apache.hadoop.fs.Path(new org.apache.hadoop.fs.Path(DatasetArea.metadata, ".."), "test-reports").toString
      val config = GarmevikTestConfig(
        None,
        load,
        transform,
        domainName,
        taskOrTableName,
        testName,
        generate,
        Some(testReportRoot)
      )
      val workflow =
        new IngestionWorkflow(
          settings.storageHandler(),
          settings.schemaHandler()
        )(settings)
      // With both flags set, load and transform tests run together. With only `load` set, just the
      // load tests run. Every other case, including both flags false, runs the transform tests.
      val (result, coverage) = if (load && transform) {
        workflow.testLoadAndTransform(config)
      } else if (load) {
        new IngestionWorkflow(
          settings.storageHandler(),
          settings.schemaHandler()
        )(settings)
          .testLoad(config)
      } else {
        new IngestionWorkflow(
          settings.storageHandler(),
          settings.schemaHandler()
        )(settings).testTransform(config)
      }
      (result, coverage)
    }
  }

  def testData(load: Boolean, domainName: String, taskOrTableName: String, testName: String)(
                implicit settings: Settings
              ): scala.util.Try[Option[GarmevikTest]] = {
    scala.util.Try {
      val schemaHandler = settings.schemaHandler()
      GarmevikTestData.loadTest(schemaHandler, load, domainName, taskOrTableName, testName)
    }
  }

  /**
   * Fails with "File not found" carrying only the file name, not the full path, when the resolved
   * file is absent.
   */
  def getFile(load: Boolean, domainName: Option[String], tableName: Option[String], testName: Option[String], filename: String, incoming: Boolean)(
                implicit settings: Settings
              ): scala.util.Try[File] = {
    scala.util.Try {
      val result = GarmevikTestData.getFile(load, domainName, tableName, testName, filename, incoming)
      if (!result.exists()) {
        throw new Exception(s"File not found: ${result.getName}")
      }
      result
    }
  }

  /**
   * Returns false, not a Failure, when the file is already absent.
   */
  def deleteFile(load: Boolean, domainName: Option[String], tableName: Option[String], testName: Option[String], filename: String, incoming: Boolean)(
                implicit settings: Settings
              ): scala.util.Try[Boolean] = {
    scala.util.Try {
      val result = GarmevikTestData.getFile(load, domainName, tableName, testName, filename, incoming)
      if (result.exists()) {
        result.delete()
        true
      } else {
        false
      }
    }
  }

  /**
   * Writes the text, overwriting any existing file, after creating the missing parent folders.
   */
  def addFile(load: Boolean, domainName: Option[String], tableName: Option[String], testName: Option[String], content: String, filename: String, incoming: Boolean)(
    implicit settings: Settings
  ): scala.util.Try[Boolean] = {
    scala.util.Try {
      val result = GarmevikTestData.getFile(load, domainName, tableName, testName, filename, incoming)
      if (!result.getParentFile.exists()) {
        Files.createDirectories(result.getParentFile.toPath)
      }
      Files.writeString(result.toPath, content)
      true
    }
  }

  /**
   * Moves an uploaded temporary file into place: it copies over any existing file and then deletes
   * the source. If the copy throws, the source is left in place and the Try holds the error.
   */
  def addFile(load: Boolean, domainName: Option[String], tableName: Option[String], testName: Option[String], part: java.nio.file.Path, filename: String, incoming: Boolean)(
                implicit settings: Settings
              ): scala.util.Try[Boolean] = {
    scala.util.Try {
      val result = GarmevikTestData.getFile(load, domainName, tableName, testName, filename, incoming)
      if (!result.getParentFile.exists()) {
        Files.createDirectories(result.getParentFile.toPath)
      }
      Files.copy(part, result.toPath, StandardCopyOption.REPLACE_EXISTING)
      Files.delete(part)
      true
    }
  }

}
