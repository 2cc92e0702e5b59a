/*
 * Groups helpers for the API: container detection, checks on user-supplied folder and test names,
 * key redaction, DuckDB extension loading, zip archiving and launching a core command as a child
 * process. launchGarmevikCommand is the main flow. It prepares the project's output folder, builds
 * the child's environment from project and API settings, and closes this process's Spark session
 * and pooled DuckDB connections. It then runs the command and returns its result together with the
 * captured output and error logs. The only shared state is the precompiled whitespace pattern.
 */
package ai.garmevik.api.utils

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.SlkProject
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.config.{Settings, SparkEnv}
import ai.garmevik.extract.JdbcDbUtils
import ai.garmevik.schema.handlers.StorageHandler
import ai.garmevik.utils.Utils.{obfuscate, runCommand}
import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.StrictLogging
import org.apache.hadoop.fs

import java.io.{File, FileOutputStream}
import java.nio.file._
import java.nio.file.attribute.BasicFileAttributes
import java.sql.DriverManager
import java.util.zip.{ZipEntry, ZipOutputStream}
import scala.io.Source
import scala.util.Try

object Utils extends StrictLogging {

  /**
   * Either signal is enough. If /proc/1/cgroup is missing or unreadable, Try turns the failure
   * into false instead of throwing.
   */
  def isRunningInDocker: Boolean = {
    // Check if we are running inside a Docker container by checking the presence of a file
    // that is present only in Docker containers
    val hasDockerEnv = new File("/.dockerenv").exists

    // Check if the init process has a cgroup indicating a container environment
    val hasCgroupEntry = Try {
      val source = Source.fromFile("/proc/1/cgroup")
      try source.mkString
      finally source.close()
    }.map(c => c.contains("docker") || c.contains("kubepods")).getOrElse(false)

    hasDockerEnv || hasCgroupEntry
  }

  /**
   * Compiled once and reused by every call. It matches a single whitespace character, so find()
   * reports whether any whitespace exists anywhere in the string.
   */
  val pattern = java.util.regex.Pattern.compile("\\s")

  def containsWhitespace(s: String): Boolean = {
    val matcher = pattern.matcher(s)
    matcher.find()
  }

  def assertIsSecureFile(path: String): Unit = {
    // An empty path fails at path.head with NoSuchElementException before any of these checks run.
    val ok =
      path.head != '/' && path.head != '\\' && !path.contains(":") && !path.contains("..") &&
      !path.startsWith("_") && !path.endsWith("_")

    if (!ok)
      throw new Exception(
        "'_', '/', '\\', ':' not allowed at beginning or end of folder name"
      )
  }

  /**
   * The '..', ':' and leading-slash checks run before the regex so each case gets its own message.
   * For example, "a1_b" passes, while "1abc" and "a-b" fail only at the regex.
   */
  def assertIsValidIdentifier(name: String): Unit = {
    if (name.contains("..") || name.contains(":"))
      throw new Exception("Test name cannot contain '..'")
    if (name.startsWith("/") || name.startsWith("\\"))
      throw new Exception("Test name cannot start '/'")
    val regex = """^([a-zA-Z][a-zA-Z\d_]*)$""".r // no dashes, dots or slashes
    val ok = regex.pattern.matcher(name).matches()
    if (!ok)
      throw new Exception(
        "Test name must start with a letter and contain only letters, digits, and underscores"
      )
  }

  /**
   * A 24-character key "abcdefghijklmnopqrstuvwx" becomes "abc...uvwx" and "secret" becomes
   * "s...t". A one-character key "x" becomes "x...x".
   */
  def redactKey(key: String): String = {
    if (key.length >= 20) {
      key.take(3) + "..." + key.takeRight(4)
    } else if (key.nonEmpty) {
      key.take(1) + "..." + key.takeRight(1)
    } else {
      ""
    }
  }

  def loadDuckDbExtensions(extensions: String, conn: java.sql.Connection): Unit = {
    // Blank entries are skipped, so "httpfs, ,json" installs and loads httpfs, then json. Each
    // extension is installed before it is loaded.
    extensions.split(",").foreach { extension =>
      val ext = extension.trim
      if (ext.nonEmpty) {
        logger.info(s"Loading DuckDB extension: $ext")
        JdbcDbUtils.execute(s"INSTALL $ext;", conn)
        JdbcDbUtils.execute(s"LOAD $ext;", conn)
      }
    }
  }

  def initDuckDB(): Unit = {
    logger.info("Initializing DuckDB database...")
    // Nothing follows "jdbc:duckdb:", so this opens an in-memory database. A missing
    // duckdbExtensions key makes ConfigFactory throw.
    ai.garmevik.utils.Utils.withResources(DriverManager.getConnection("jdbc:duckdb:", "", "")) {
      conn =>
        loadDuckDbExtensions(ConfigFactory.load().getString("duckdbExtensions"), conn)
    }
  }

  @throws[Exception]
  def zipFolder(sourceFolderPath: Path, zipPath: Path): Unit = {
    // Entries are prefixed with the folder's own name, so /a/proj/x/y.sql is stored as
    // proj/x/y.sql. Only files become entries, which means empty directories are left out.
    val prefix = sourceFolderPath.getFileName.toString
    val zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile))
    Files.walkFileTree(
      sourceFolderPath,
      new SimpleFileVisitor[Path]() {
        override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
          val javaFilename = file.toFile.getName
          val isTempDir = file.toFile.getParentFile.getName.equals("tmp")
          // This skips files whose direct parent is named tmp, .zip files (including the archive
          // itself if it sits inside the folder) and dot-files.
          if (!isTempDir && !javaFilename.endsWith(".zip") && !javaFilename.startsWith(".")) {
            zos.putNextEntry(new ZipEntry(prefix + "/" + sourceFolderPath.relativize(file)))
            Files.copy(file, zos)
            zos.closeEntry()
          }
          FileVisitResult.CONTINUE
        }
      }
    )
    zos.close()
  }

  @throws[Exception]
  def zipFiles(files: List[Path], zipPath: Path): Unit = {
    val zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile))
    files.foreach { file =>
      // Only the bare file name is kept, so two inputs with the same name make ZipOutputStream
      // throw a duplicate-entry ZipException.
      zos.putNextEntry(new ZipEntry(file.getFileName.toString))
      Files.copy(file, zos)
      zos.closeEntry()
    }
    zos.close()
  }

  def launchGarmevikCommand(
    userId: Long,
    projectId: Long,
    env: Option[String],
    duckDbMode: Boolean,
    outErrFilePrefix: String,
    accessTokenParams: List[String],
    cmdWithoutAccessToken: IndexedSeq[String],
    connectionInfo: Option[ConnectionInfo] = None
  )(implicit
    settings: Settings
  ): (Try[ai.garmevik.utils.Utils.CommandOutput], String, String) = {

    val withAccessToken =
      if (accessTokenParams.isEmpty)
        "without accessToken"
      else
        "with accessToken"
    logger.info(s"Running command: ${cmdWithoutAccessToken.mkString(" ")} $withAccessToken")

    // The token parameters are appended only after the log line above, so they never appear in it.
    val cmd = cmdWithoutAccessToken ++ accessTokenParams

    val baseDir: fs.Path = ProjectArea.project(userId, projectId)
    val outputDir = StorageHandler.localFile(new org.apache.hadoop.fs.Path(baseDir, "output"))
    outputDir.createDirectoryIfNotExists(false)
    val errFile = outputDir / s"$outErrFilePrefix.err.log"
    val outFile = outputDir / s"$outErrFilePrefix.out.log"
    // Old logs are deleted so the contents read after the run come from this run alone.
    errFile.delete(swallowIOExceptions = true)
    outFile.delete(swallowIOExceptions = true)
    val aesSecretKey =
      SlkProject.aesSecretKey(projectId).getOrElse("")
    val duckDBHomeMap =
      connectionInfo
        .flatMap(_.options.get("SL_DUCKDB_HOME"))
        .map(pathStr => Map("SL_DUCKDB_HOME" -> pathStr))

    // SL_SPARK_NO_CATALOG appears twice, and the later entry wins. An existing process variable
    // therefore overrides the computed flag. A project without an AES key gets an empty string.
    val envMap = Map(
      "SL_APP_TYPE"         -> SlkApiSettings.apiConfig.appType,
      "SL_AES_SECRET_KEY"   -> aesSecretKey,
      "SL_SPARK_NO_CATALOG" -> (duckDbMode || settings.appConfig.duckdbMode).toString,
      "SL_DUCKDB_MODE"      -> (duckDbMode || settings.appConfig.duckdbMode).toString,
      "SL_ROOT"             -> StorageHandler.localFile(baseDir).pathAsString,
      "SL_API"              -> "true",
      "SL_SPARK_NO_CATALOG" -> sys.env.getOrElse("SL_SPARK_NO_CATALOG", (duckDbMode || settings.appConfig.duckdbMode).toString),
      "SL_TENANT"           -> projectId.toString
    ) ++ env.map(e => Map("SL_ENV" -> e)).getOrElse(Map.empty) ++ duckDBHomeMap.getOrElse(
      Map.empty
    )
    // On shared keys, the values in envMap replace the core defaults.
    val allEnvVars: Map[String, String] = SlkApiSettings.apiConfig.garmevikCore.coreEnvVarsMap ++ envMap
    logger.info(s"""Environment variables: ${obfuscate(allEnvVars).mkString(", ")}""")
    // This releases the Spark session and pooled DuckDB connections held by this process before
    // the child starts.
    SparkEnv.closeSession()
    JdbcDbUtils.GarmevikConnectionPool.clearDuckdbPool() // close duckdb connection
    val runResult = runCommand(cmd, allEnvVars, outFile, errFile)
    logger.info(s"Err file: ${errFile.pathAsString}")
    logger.info(s"Output file: ${outFile.pathAsString}")
    // A missing log file reads as an empty string. The returned tuple orders output before error.
    val errData = if (errFile.exists) errFile.contentAsString else ""
    val outData = if (outFile.exists) outFile.contentAsString else ""
    (runResult, outData, errData)
  }

  def nameForDucklake(projectName: String, connectionName: String): String = {
    // "my-proj" and "pg-main" give "my_proj_pg_main".
    projectName.replaceAll("-", "_") + "_" + connectionName.replaceAll("-", "_")
  }

  def getDbName(preActions: String): String = {
    // "SET x=1; USE mydb" splits into segments, and the first one containing "USE " is " USE
    // mydb". Its last space-separated word, "mydb", is returned.
    preActions
      .split(";")
      .find(_.contains("USE "))
      .getOrElse(throw new Exception("No USE <<db>> command found in preActions"))
      .split(" ")
      .last
  }

}
