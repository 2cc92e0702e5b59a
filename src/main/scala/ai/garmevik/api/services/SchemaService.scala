/*
 * Serves table schema operations for the API over YAML files kept under the load area, one
 * `<domain>/<table>.sl.yml` per table, along with the domain's file areas and ingestion runs. Each
 * method takes the implicit Settings and asks it for a storage handler or schema handler. Methods
 * that change files write or delete through the storage handler and then call tableAdded or
 * tableDeleted, so the schema handler learns of the change. Methods that build a path from a
 * domain, table or file name check that name first. Many methods wrap their work in Try, so failed
 * assertions and exceptions come back as Failure.
 */
package ai.garmevik.api.services

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.SchemaService.isTableNameValid
import ai.garmevik.api.utils.{ApiUtils, Utils}
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.job.infer.InferSchemaJob
import ai.garmevik.job.ingest.LoadConfig
import ai.garmevik.job.transform.AutoTask
import ai.garmevik.schema.handlers.{FileInfo, SchemaHandler}
import ai.garmevik.schema.model._
import ai.garmevik.utils.ProcessRunner.CommandOutput
import ai.garmevik.utils.{GcpCredentials, JsonSerializer, Utils => GarmevikUtils, YamlSerde}
import ai.garmevik.workflow.IngestionWorkflow
import better.files.File
import com.typesafe.scalalogging.StrictLogging
import org.apache.hadoop.fs.Path

import java.nio.charset.StandardCharsets
import java.nio.{file => nio}
import scala.util.{Failure, Success, Try}

class SchemaService() extends StrictLogging {

  /**
   * Used only by delete, to run DROP TABLE when drop is requested.
   */
  private val dbService = new DatabaseService

  /**
   * Rejects names that would leave or cross directories once pasted into a path: ".", "..", and
   * anything containing "/" or "\\". It throws AssertionError, which a caller's Try turns into
   * Failure; e.g. domain "../x" fails with "domain name ../x is invalid".
   */
  private def assertSinglePathSegment(name: String, kind: String): Unit =
    assert(
      name != "." && name != ".." && !name.contains("/") && !name.contains("\\"),
      s"$kind name $name is invalid"
    )

  /**
   * Lists the domain folder for .sl.yml files without descending into subfolders, drops the
   * domain's _config.sl.yml, strips the suffix and sorts the names; e.g. orders.sl.yml and
   * _config.sl.yml give List("orders").
   */
  def names(domain: String)(implicit settings: Settings): Try[List[String]] = {
    Try {
      assertSinglePathSegment(domain, "domain")

      val path = new Path(DatasetArea.load.toString + s"/$domain")

      val storageHandler = settings.storageHandler()

      val tablePaths = storageHandler
        .list(path, ".sl.yml", recursive = false)
        .filter(!_.path.getName().equals("_config.sl.yml"))
      tablePaths
        .map(_.path.getName())
        .map(_.replace(".sl.yml", ""))
        .sorted
    }
  }

  /**
   * The table-name assert runs outside any Try, so an invalid name throws here instead of
   * returning Failure.
   */
  def loadAsDict(domainName: String, schemaName: String)(implicit settings: Settings): Try[Map[String, Any]] = {
    assert(isTableNameValid(schemaName), s"table name $schemaName is invalid")
    loadAsYaml(domainName, schemaName).map { yamlData =>
      ApiUtils.yamlTablesToMap(yamlData)
    }
  }

  /**
   * Asks an ingestion workflow which tables match filename, passing domain and table through as
   * given, and renders each match as "domain.table".
   */
  def findAllFilenameMatchers(filename: String, domain: Option[String], table: Option[String])(implicit
    settings: Settings
  ): Try[List[String]] = {
    Try {
      val schemaHandler = settings.schemaHandler()
      val workflow = new IngestionWorkflow(settings.storageHandler(), schemaHandler)
      workflow.findAllFilenameMatchers(filename, domain, table).map { case (domain, table) =>
        s"$domain.$table"
      }
    }
  }

  /**
   * Reads the raw YAML text of one table file; both names are checked before the path is built, so
   * the path stays inside the domain folder. A read error is caught by Try.
   */
  def loadAsYaml(domainName: String, schemaName: String)(implicit settings: Settings): Try[String] = {
    Try {
      assert(isTableNameValid(schemaName), s"table name $schemaName is invalid")
      assertSinglePathSegment(domainName, "domain")
      val storageHandler = settings.storageHandler()
      val path = new Path(DatasetArea.load.toString + s"/$domainName/$schemaName.sl.yml")
      storageHandler.read(path)
    }
  }

  def formats()(implicit settings: Settings): Try[List[String]] = {
    Try(Format.formats.map(_.value).toList)
  }

  /**
   * Infers a table schema from the file at inputPath or, when that is absent, from the sample text
   * written to tempDir/input, and writes the result under tempDir/output. The table-name assert
   * and createDirectory run outside any Try; createDirectory throws if tempDir/output already
   * exists, so tempDir must not already hold an output folder. Failures are logged and returned
   * unchanged.
   */
  def inferSchema(
    tempDir: File,
    domainName: String,
    schemaName: String,
    pattern: String,
    comment: String,
    sample: String,
    withHeader: Boolean,
    format: Option[String],
    inputPath: Option[nio.Path],
    variant: Boolean,
    incomingFilename: Option[String]
  )(implicit
    settings: Settings
  ): Try[File] = {
    assert(isTableNameValid(schemaName), s"table name $schemaName is invalid")
    val inputFileAsString = inputPath match {
      case Some(path) => path.toString
      case None =>
        val inputFile = tempDir / "input"
        inputFile.write(sample)
        inputFile.pathAsString
    }

    val outputDir = tempDir / "output"
    outputDir.createDirectory()

    // A given incomingFilename replaces the pattern argument with one derived from that filename.
    val finalPattern = incomingFilename.map(InferSchemaJob.inferPattern).getOrElse(pattern)
    val runResult = new InferSchemaJob(settings)
      .infer(
        domainName = domainName,
        schemaName = schemaName,
        pattern = Some(finalPattern),
        comment = Some(comment),
        inputDir = inputFileAsString,
        outputDir = outputDir.pathAsString,
        format = format.map(Format.fromString),
        writeMode = WriteMode.APPEND,
        rowTag = None,
        createDir = true,
        encoding = StandardCharsets.UTF_8,
        variant = variant,
        storageHandler = settings.storageHandler()
      )
      .map { path =>
        // Runs only on success, so a failed inference never registers the table with the schema
        // handler.
        settings.schemaHandler().tableAdded(domainName, schemaName)
        File(path.toString)
      }
    GarmevikUtils.logFailure(runResult, logger)
    runResult
  }

  /**
   * Builds its own SchemaHandler on the storage handler instead of using settings.schemaHandler(),
   * and lets it change the primary key; the three key methods below follow the same pattern.
   */
  def setTablePK(domainName: String, tableName: String, columnNames: List[String])(implicit
    settings: Settings
  ): Try[Unit] = {
    val schemaHandler = new SchemaHandler(settings.storageHandler())
    schemaHandler.setTablePK(domainName, tableName, columnNames)
  }

  def deleteTablePK(domainName: String, tableName: String)(implicit settings: Settings): Try[Unit] = {
    val schemaHandler = new SchemaHandler(settings.storageHandler())
    schemaHandler.deleteTablePK(domainName, tableName)
  }

  def setTableFK(
    domainName: String,
    tableName: String,
    columnName: String,
    targetDomainName: String,
    targetTableName: String,
    targetColumnName: String
  )(implicit
    settings: Settings
  ): Try[Unit] = {
    val schemaHandler = new SchemaHandler(settings.storageHandler())
    schemaHandler.setTableFK(
      domainName,
      tableName,
      columnName,
      targetDomainName,
      targetTableName,
      targetColumnName
    )
  }

  def deleteTableFK(domainName: String, tableName: String, columnName: String)(implicit
    settings: Settings
  ): Try[Unit] = {
    val schemaHandler = new SchemaHandler(settings.storageHandler())
    schemaHandler.deleteTableFK(domainName, tableName, columnName)
  }

  /**
   * Validates with the shared schema handler; with no domain given, the literal "not_provided" is
   * passed as the domain name. Left carries the validation messages.
   */
  def checkValidity(domainName: Option[String], schema: SchemaInfo)(implicit
    settings: Settings
  ): Either[List[ValidationMessage], Boolean] = {
    val schemaHandler = settings.schemaHandler()
    schema.checkValidity(domainName.getOrElse("not_provided"), schemaHandler)
  }

  /**
   * Reports the supportsJson flag of the table's JDBC engine, defaulting to false when the flag is
   * unset. An engine name absent from appConfig.jdbcEngines fails with "Unknown engine"; this
   * includes "ducklake" unless it is configured there. A Failure from engines is rethrown, so it
   * becomes this method's Failure.
   */
  def supportsJson(domainName: String, schemaName: String)(implicit settings: Settings): Try[Boolean] = Try {
    engines(domainName, schemaName) match {
      case Success((_, engineName)) =>
        val jdbcEngine = settings.appConfig.jdbcEngines.getOrElse(
          engineName,
          throw new Exception(s"Unknown engine $engineName")
        )
        jdbcEngine.supportsJson.getOrElse(false)
      case Failure(exception) =>
        throw exception
    }
  }

  /**
   * Returns (source format, engine name) for domain.table and fails when the table is unknown.
   */
  def engines(domainName: String, schemaName: String)(implicit settings: Settings): Try[(String, String)] = Try {
    val schemaHandler = settings.schemaHandler()
    val table = schemaHandler
      .tableOnly(s"$domainName.$schemaName")
      .map(_.table)
      .getOrElse(
        throw new Exception(s"Table $domainName.$schemaName not found")
      )
    // Without metadata, the format defaults to DSV and the sink to the app's default connection.
    val sourceFormat = table.metadata.map(_.resolveFormat()).getOrElse(Format.DSV).toString
    val sinkConnection = table.metadata.map(_.getSinkConnection()).getOrElse(settings.appConfig.getDefaultConnection())
    // Any preActions option containing "ducklake:" anywhere makes the engine "ducklake" in place
    // of the connection's JDBC engine name.
    val isDuckLake = sinkConnection.options.get("preActions").exists(preActions => preActions.contains("ducklake:"))
    val engineName = if (isDuckLake) "ducklake" else sinkConnection.getJdbcEngineName().toString
    (sourceFormat, engineName)
  }

  /**
   * Deletes the table's YAML file and tells the schema handler, whatever the storage delete
   * returned. The stricter domain check applies only when drop is true, because the domain then
   * goes into SQL.
   */
  def delete(dataBranch: Option[String], domain: String, table: String, drop: Boolean)(implicit
    settings: Settings
  ): Try[Boolean] = {
    Try {
      assert(isTableNameValid(table), s"table name $table is invalid")
      assertSinglePathSegment(domain, "domain")
      assert(!drop || DomainService.isDomainNameValid(domain), s"domain name $domain is invalid")
      val path = new Path(DatasetArea.load.toString + s"/$domain/$table.sl.yml")
      val result = settings.storageHandler().delete(path)
      settings.schemaHandler().tableDeleted(domain, table)
      if (drop) {
        // Runs DROP TABLE on the app's connectionRef for dataBranch. The drop sits in its own Try
        // whose result is discarded, so a failed drop leaves the return value unchanged: it is
        // still the file delete's result.
        Try(dbService.execute(dataBranch, s"DROP TABLE $domain.$table", settings.appConfig.connectionRef))
      }
      result
    }
  }

  /**
   * Writes schema to <domain>/<schema.name>.sl.yml and removes the old file when oldSchemaName
   * names a different one, so one call covers create, update and rename. With upsert false, an
   * existing file of the new name is an error. oldSchemaName gets only the path-segment check, not
   * the table pattern.
   */
  def upsert(domainName: String, oldSchemaName: String, schema: SchemaInfo, upsert: Boolean)(implicit
    settings: Settings
  ): Try[Boolean] = {
    Try {
      assert(isTableNameValid(schema.name), s"table name ${schema.name} is invalid")
      assertSinglePathSegment(domainName, "domain")
      assertSinglePathSegment(oldSchemaName, "table")
      val path = new Path(DatasetArea.load.toString + s"/$domainName/${schema.name}.sl.yml")
      val storageHandler = settings.storageHandler()
      val schemaPaths = storageHandler.list(path.getParent(), ".sl.yml", recursive = false)
      // Refuses a name that differs only in letter case from an existing file; e.g. saving Orders
      // while orders.sl.yml exists fails. An exact match passes here and is left to the upsert
      // flag.
      schemaPaths.foreach { fileInfo =>
        val name = fileInfo.path.getName().replace(".sl.yml", "")
        if (name != schema.name) { // different names
          if (name.toLowerCase() == schema.name.toLowerCase()) // but same lowercase
            throw new Exception(
              s"Schema ${schema.name} already exists with name $name in ${fileInfo.path.getParent()}"
            )
        }
      }
      if (settings.storageHandler().exists(path) && !upsert)
        throw new Exception(s"Schema $domainName.${schema.name} already exists")
      // The new file is written before the old one is deleted, so a failure in between leaves both
      // files rather than neither.
      YamlSerde.serializeToPath(path, schema, settings.storageHandler())
      // If renaming
      val oldSchemaFilename = if (oldSchemaName.endsWith(".sl.yml")) oldSchemaName else s"$oldSchemaName.sl.yml"
      val schemaFilename = s"${schema.name}.sl.yml"
      if (oldSchemaFilename != schemaFilename) {
        val oldSchemaPath = new Path(DatasetArea.load.toString + s"/$domainName/$oldSchemaFilename")
        settings.storageHandler().delete(oldSchemaPath)
        // Strips the suffix back off, so the schema handler receives the bare table name.
        settings.schemaHandler().tableDeleted(domainName, oldSchemaFilename.dropRight(".sl.yml".length))
      }
      settings.schemaHandler().tableAdded(domainName, schema.name)
      true
    }
  }

  /**
   * Renames by reading the old YAML, copying it with the new name, writing the new file,
   * registering it, and then deleting and unregistering the old one. Unlike upsert, any existing
   * file equal to newSchemaName ignoring case is refused, an exact match included.
   */
  def rename(domainName: String, oldSchemaName: String, newSchemaName: String)(implicit
    settings: Settings
  ): Try[Boolean] = {
    Try {
      assert(isTableNameValid(oldSchemaName), s"table name $oldSchemaName is invalid")
      assert(isTableNameValid(newSchemaName), s"table name $newSchemaName is invalid")
      assertSinglePathSegment(domainName, "domain")
      // Ensure no schema with the new name exists in the domain folder
      val path = new Path(DatasetArea.load.toString + s"/$domainName/$newSchemaName.sl.yml")
      val storageHandler = settings.storageHandler()
      val schemaPaths = storageHandler.list(path.getParent(), ".sl.yml", recursive = false)
      schemaPaths.foreach { fileInfo =>
        val name = fileInfo.path.getName().replace(".sl.yml", "")
        if (name.toLowerCase() == newSchemaName.toLowerCase())
          throw new Exception(s"Schema $newSchemaName already exists in ${fileInfo.path.getParent()}")
      }
      if (settings.storageHandler().exists(path))
        throw new Exception(s"Schema $domainName.$newSchemaName already exists")

      val oldSchemaPath = new Path(DatasetArea.load.toString + s"/$domainName/$oldSchemaName.sl.yml")
      val content = settings.storageHandler().read(oldSchemaPath)
      val oldSchemaNode = YamlSerde.mapper.readTree(content)
      val oldSchema = YamlSerde.mapper.treeToValue(oldSchemaNode, classOf[SchemaInfo])
      val newSchema = oldSchema.copy(name = newSchemaName)
      YamlSerde.serializeToPath(path, newSchema, settings.storageHandler())

      settings.schemaHandler().tableAdded(domainName, newSchema.name)
      settings.storageHandler().delete(oldSchemaPath)
      settings.schemaHandler().tableDeleted(domainName, oldSchemaName)
      true
    }
  }

  /**
   * Loads files for config and returns an exit code, the counters data and error text. When
   * garmevikCore.path is set, the load runs as an external command; otherwise it runs in process
   * through IngestionWorkflow. Only the first domain and table pick the table used for truncation,
   * connection and credentials, while all of them go to the command. Empty domains or tables make
   * head throw before any Try.
   */
  def load(
    userId: Long,
    projectId: Long,
    config: LoadConfig,
    env: Option[String],
    duckDbMode: Boolean,
    truncate: Boolean,
    accessToken: Option[String]
  )(implicit
    settings: Settings
  ): Try[GarmevikUtils.CommandOutput] = {
    val tableName = s"${config.domains.head}.${config.tables.head}"
    val tableInfo = settings.schemaHandler().table(tableName)
    val connectionInfo = tableInfo.map { info =>
      info.metadata.map(_.getSinkConnection()).getOrElse(settings.appConfig.getDefaultConnection())
    }
    // An explicit accessToken is forwarded as --accessToken. Without one, a token is fetched only
    // for a BigQuery sink whose authType is APPLICATION_DEFAULT; otherwise no token argument is
    // added.
    val accessTokenParams = accessToken match {
      case None =>
        val credentials =
          connectionInfo.flatMap { connection =>
            if (
              connection.isBigQuery() && connection.options
                .get("authType")
                .contains("APPLICATION_DEFAULT")
            ) {
              GcpCredentials.credentials(connection.options, accessToken)
            } else {
              None
            }
          }
        credentials match {
          case None => Nil
          case Some(credentials) =>
            List("--accessToken", credentials.getAccessToken().getTokenValue())
        }
      case Some(accessToken) => List("--accessToken", accessToken)
    }
    SlkApiSettings.apiConfig.garmevikCore.path match {
      case Some(corePath) =>
        // The table is emptied before the load runs, not after it; a failed truncate stops the load.
        if (truncate) {
          val schemaHandler = settings.schemaHandler()
          // Takes the first table of the first domain the schema handler returns for the
          // configured domains and tables, to find its sink connection.
          val table =
            schemaHandler
              .domains(config.domains.toList, config.tables.toList)
              .head
              .tables
              .head
          val connectionRef =
            table.metadata.map(_.getSinkConnectionRef()).getOrElse(settings.appConfig.connectionRef)
          val engine = settings.appConfig.connections(connectionRef).getEngine()
          // BigQuery gets DELETE ... WHERE 1=1 in place of TRUNCATE TABLE; every other engine gets
          // TRUNCATE TABLE.
          val truncateSQL = if (engine == Engine.BQ) {
            s"DELETE FROM $tableName WHERE 1=1"
          } else
            s"TRUNCATE TABLE $tableName"
          AutoTask.executeUpdate(truncateSQL, connectionRef, accessToken) match {
            // The exception propagates out of load itself rather than becoming a Failure.
            case Failure(e) => throw e
            case Success(_) =>
          }
        }
        // Without config.files, --files is followed by an empty string.
        val cmdWithoutAccessToken = IndexedSeq(
          corePath,
          "load",
          "--domains",
          config.domains.mkString(","),
          "--tables",
          config.tables.mkString(","),
          "--files",
          config.files.getOrElse(List.empty).mkString(",")
        )
        val (runResult, outData, errData) =
          Utils.launchGarmevikCommand(
            userId,
            projectId,
            env,
            duckDbMode,
            tableName,
            accessTokenParams,
            cmdWithoutAccessToken,
            connectionInfo
          )
        runResult.map { cmdResult =>
          logger.info(s"Command result: $cmdResult")
          if (errData.nonEmpty) {
            logger.info(s"Err file content: $errData")
          }

          // When stdout contains "IngestionCounters:", everything after the marker becomes the
          // data; e.g. "log... IngestionCounters:{...}" yields "{...}". Without the marker, the
          // command's own output is used. Error text is kept only for a non-zero exit.
          if (outData.nonEmpty) {
            logger.info(s"Output file content: $outData")
            val startTag = "IngestionCounters:"
            val index = outData.indexOf(startTag)
            val data = if (index >= 0) outData.substring(index + startTag.length) else cmdResult.output
            val error = if (cmdResult.exit == 0) "" else cmdResult.error
            CommandOutput(cmdResult.exit, data, error)
          } else
            cmdResult
        }
      case None =>
        val schemaHandler = settings.schemaHandler()
        val workflow = new IngestionWorkflow(settings.storageHandler(), schemaHandler)
        val result = workflow.load(config)
        result match {
          // Both branches return Success, exit 1 with the exception text or exit 0 with the
          // counters as JSON ("{}" when there are none), so callers must read the exit code.
          case Failure(e) => Try(CommandOutput(1, "", GarmevikUtils.exceptionAsString(e)))
          case Success(jobResult) =>
            val data = jobResult.counters.map(JsonSerializer.mapper.writeValueAsString).getOrElse("{}")
            Try(CommandOutput(0, data, ""))
        }
    }
  }

  /**
   * Maps an area type to that domain's DatasetArea path; any other type string throws.
   */
  def domainArea(typ: String, domainName: String)(implicit settings: Settings) = {
    assertSinglePathSegment(domainName, "domain")
    typ match {
      case "archive"    => DatasetArea.archive(domainName)
      case "incoming"   => DatasetArea.incoming(domainName)
      case "stage"      => DatasetArea.stage(domainName)
      case "unresolved" => DatasetArea.unresolved(domainName)
      case "ingesting"  => DatasetArea.ingesting(domainName)
      case _            => throw new Exception(s"Invalid type $typ")
    }
  }
  /**
   * All five areas paired with their names, in a fixed order.
   */
  def domainAreas(domainName: String)(implicit settings: Settings) = {
    assertSinglePathSegment(domainName, "domain")
    List(
      "incoming"   -> DatasetArea.incoming(domainName),
      "stage"      -> DatasetArea.stage(domainName),
      "ingesting"  -> DatasetArea.ingesting(domainName),
      "archive"    -> DatasetArea.archive(domainName),
      "unresolved" -> DatasetArea.unresolved(domainName)
    )
  }

  /**
   * Lists one area's direct entries, hides names starting with a dot, and sorts by name.
   */
  def listFiles(typ: String, domain: String)(implicit settings: Settings): Try[List[FileInfo]] = {
    Try {
      val storageHandler = settings.storageHandler()
      val path = domainArea(typ, domain)
      storageHandler
        .list(path, recursive = false)
        .filter(!_.path.getName().startsWith("."))
        .sortBy(_.path.getName())
    }
  }

  /**
   * Counts the visible entries in each area, keyed by area name; e.g. two files in incoming and
   * none elsewhere give incoming -> 2 and 0 for the other four.
   */
  def countFiles(domainName: String)(implicit settings: Settings): Try[Map[String, Int]] = {
    Try {
      val areas = domainAreas(domainName)
      areas.map { case (area, path) =>
        val storageHandler = settings.storageHandler()
        area -> storageHandler
          .list(path, recursive = false)
          .count(!_.path.getName().startsWith("."))
      }.toMap
    }
  }

  /**
   * Only fileName is checked; fromArea and toArea are used as given, as domainArea returns them.
   */
  def moveFile(fromArea: Path, toArea: Path, fileName: String)(implicit settings: Settings): Try[Boolean] = {
    Try {
      assertSinglePathSegment(fileName, "file")
      val fromPath = new Path(fromArea, fileName)
      val toPath = new Path(toArea, fileName)
      settings.storageHandler().move(fromPath, toPath)
    }
  }

  /**
   * Returns the first (domain, table) whose pattern matches the whole filename, in the schema
   * handler's domain and table order, or None. matches() needs a full match, so "orders.csv.bak"
   * fails a pattern for "orders.csv".
   */
  def tableFromFilename(filename: String)(implicit settings: Settings): Try[Option[(String, String)]] = {
    Try {
      val schemaHandler = settings.schemaHandler()
      val patterns: List[(String, String, java.util.regex.Pattern)] = schemaHandler
        .domains()
        .flatMap { domain =>
          domain.tables.map { table =>
            (domain.finalName, table.finalName, table.pattern)
          }
        }
      patterns
        .find { p =>
          val pattern = p._3
          val matcher = pattern.matcher(filename)
          matcher.matches()
        }
        .map(ft => (ft._1, ft._2))
    }
  }
}

object SchemaService {
  /**
   * A name is valid when it is the reserved "__ignore__", or when it is non-empty and fully
   * matches appConfig.forceTablePattern; e.g. with pattern "[a-z_]+", "orders" passes and "Orders"
   * fails. The regex is compiled on every call.
   */
  def isTableNameValid(name: String)(implicit settings: Settings): Boolean = {
    val forceTablePrefixRegex = settings.appConfig.forceTablePattern.r
    name == "__ignore__" || (name.nonEmpty && forceTablePrefixRegex.pattern.matcher(name).matches())
  }
}
