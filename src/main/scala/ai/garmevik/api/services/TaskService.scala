/*
 * Manages transform tasks kept as files in a job folder of the transform area: a YAML config plus
 * a body held in either a .sql or a .py file. The path helpers keep every file inside its job
 * folder, and the config helper writes a minimal YAML when none exists, so reading, deleting or
 * upserting a task can first create that file. The delete, upsertConfig and upsertSQL methods
 * report their changes to the schema handler through taskDeleted or taskUpdated. Running a task
 * launches an external core command when the run engine is Spark and a core path is configured,
 * and otherwise runs it in-process through IngestionWorkflow. It can then read the built table
 * back through DatabaseService.
 */
package ai.garmevik.api.services

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.utils.{ApiUtils, Utils}
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.job.transform.{AutoTask, TransformConfig}
import ai.garmevik.schema.handlers.SchemaHandler
import ai.garmevik.schema.model.{AttributeStatus, AutoTaskInfo, Engine, TableAttribute, ValidationMessage}
import ai.garmevik.sql.SQLUtils
import ai.garmevik.utils.{GcpCredentials, YamlSerde}
import ai.garmevik.workflow.IngestionWorkflow
import com.manticore.jsqlformatter.JSQLFormatter
import org.apache.hadoop.fs.Path

import java.util.regex.Pattern
import scala.collection.mutable.ArrayBuffer
import scala.util.{Failure, Success, Try}

class TaskService() {

  /**
   * Used by delete to drop a task's table and by runSQLOrPython to read back the saved table.
   */
  private val dbService = new DatabaseService()

  /**
   * Resolves name under base and rejects any name whose normalized path is not strictly below
   * base. For example, base /a/jobs with name ../x normalizes to /a/x, which lacks the prefix
   * /a/jobs/, so it throws IllegalArgumentException.
   */
  private def childPath(base: Path, name: String): Path = {
    val path = new Path(base, name)
    // The trailing slash is stripped and then added back in the check, so a sibling such as
    // /a/jobs2 is not taken as a child of /a/jobs.
    val basePath = base.toUri.normalize().getPath.stripSuffix("/")
    val resolvedPath = path.toUri.normalize().getPath
    if (!resolvedPath.startsWith(basePath + "/"))
      throw new IllegalArgumentException(s"Invalid name $name")
    path
  }

  /**
   * The job name itself goes through the same containment check against the transform area.
   */
  private def jobPath(jobName: String)(implicit settings: Settings): Path =
    childPath(DatasetArea.transform, jobName)

  /**
   * Has a side effect: when the .sl.yml is missing it writes a stub with version 1 and the task
   * name. Every caller, including delete and the rename branch of upsertConfig, may therefore
   * create this file before acting on it.
   */
  private def taskConfigPath(jobName: String, taskName: String)(implicit
    settings: Settings
  ): Path = {
    val ymlPath = childPath(jobPath(jobName), s"$taskName.sl.yml")
    if (settings.storageHandler().exists(ymlPath)) {
      ymlPath
    } else {
      val ymlContent =
        s"""version: 1
          |task:
          | name: $taskName""".stripMargin
      settings.storageHandler().write(ymlContent, ymlPath)
      ymlPath
    }
  }

  private def taskSQLPath(jobName: String, taskName: String)(implicit
    settings: Settings
  ): Path =
    childPath(jobPath(jobName), s"$taskName.sql")

  private def taskPyPath(jobName: String, taskName: String)(implicit
    settings: Settings
  ): Path =
    childPath(jobPath(jobName), s"$taskName.py")

  /**
   * The name __ignore__ is always accepted. Any other name must match forceTaskPattern as a whole,
   * because matches() is used rather than find(). With a pattern [a-z]+, orders1 is rejected.
   */
  def isTaskNameValid(name: String)(implicit settings: Settings): Boolean = {
    val forceTaskPrefixRegex = settings.appConfig.forceTaskPattern.r
    name == "__ignore__" || (forceTaskPrefixRegex.pattern.matcher(name).matches())
  }

  /**
   * The config is created empty if absent, then its content is handed to yamlMap2Dict with the key
   * task. Any exception, including a failed name assertion, becomes a Failure.
   */
  def load(jobName: String, taskName: String)(implicit settings: Settings): Try[Map[String, Any]] =
    Try {
      assert(isTaskNameValid(taskName), s"Task name $taskName is invalid")
      val taskConfig = taskConfigPath(jobName, taskName)
      val taskContent = settings.storageHandler().read(taskConfig)
      ApiUtils.yamlMap2Dict(taskContent, "task")
    }

  /**
   * Returns a (run engine, sink engine) pair. A Ducklake connection is reported as ducklake
   * instead of its JDBC engine name. If taskOnly cannot resolve job.task, the Failure passes
   * through unchanged.
   */
  def engines(jobName: String, taskName: String)(implicit
    settings: Settings
  ): Try[(String, String)] = {
    val schemaHandler = settings.schemaHandler()
    val taskDesc = schemaHandler.taskOnly(s"$jobName.$taskName")
    taskDesc.map { autoTask =>
      val runConnection = autoTask.getRunConnection()
      val sinkConnection = autoTask.getSinkConnection()
      val runEngineName =
        if (runConnection.isDucklake) "ducklake" else runConnection.getJdbcEngineName()
      val sinkEngineName =
        if (sinkConnection.isDucklake) "ducklake" else sinkConnection.getJdbcEngineName()
      runEngineName.toString -> sinkEngineName.toString
    }

  }
  def delete(dataBranch: Option[String], jobName: String, taskName: String, drop: Boolean)(implicit
    settings: Settings
  ): Try[Boolean] =
    Try {
      assert(isTaskNameValid(taskName), s"Task name $taskName is invalid")
      val taskConfig = taskConfigPath(jobName, taskName)
      val taskSql = taskSQLPath(jobName, taskName)
      val taskPy = taskPyPath(jobName, taskName)

      // The task's body is its .sql or its .py file; both are removed when present.
      val result = settings.storageHandler().delete(taskConfig) && (settings
        .storageHandler()
        .delete(taskSql) | settings.storageHandler().delete(taskPy))
      // The result computed above is true only if the config delete succeeded and at least one of
      // the .sql or .py deletes did. The | is not short-circuiting, so both body deletes are
      // attempted, but a false config delete skips them. taskDeleted is called whatever the
      // result.
      settings.schemaHandler().taskDeleted(jobName, taskName)
      // The DROP runs in an inner Try whose value is discarded, so a failed drop neither fails the
      // call nor changes the returned Boolean.
      if (drop) {
        Try {
          dbService.execute(
            dataBranch,
            s"DROP TABLE IF EXISTS $jobName.$taskName",
            settings.appConfig.connectionRef
          )
        }
      }
      result
    }

  /**
   * Lists the job folder recursively, skipping entries matching _.*. Each file name is reduced to
   * the text before its first known suffix. For example, orders.sl.yml, orders.sql and notes.txt
   * give List(orders), because distinct merges the config and body names and other suffixes map to
   * None.
   */
  def names(jobName: String)(implicit settings: Settings): Try[List[String]] =
    Try {
      settings
        .storageHandler()
        .list(
          jobPath(jobName),
          recursive = true,
          exclude = Some(Pattern.compile("_.*")),
          sortByName = true
        )
        .flatMap { x =>
          val name = x.path.getName()
          if (name.endsWith(".sl.yml"))
            Some(name.substring(0, name.indexOf(".sl.yml")))
          else if (name.endsWith(".sql"))
            Some(name.substring(0, name.indexOf(".sql")))
          else if (name.endsWith(".py"))
            Some(name.substring(0, name.indexOf(".py")))
          else
            None
        }
        .distinct
        .sorted
    }

  /**
   * Pure delegation; the validity rules live in AutoTaskInfo.checkValidity.
   */
  def checkValidity(task: AutoTaskInfo)(implicit
    settings: Settings
  ): Either[List[ValidationMessage], Boolean] = {
    task.checkValidity(settings)
  }

  /**
   * Saves a task config, optionally renaming it from oldTaskName. The task domain must be null,
   * empty or equal to jobName.
   */
  def upsertConfig(jobName: String, oldTaskName: String, task: AutoTaskInfo)(implicit
    settings: Settings
  ): Try[Boolean] = {
    Try {
      assert(isTaskNameValid(task.name), s"Task name ${task.name} is invalid")
      assert(
        task.domain == null || jobName == task.domain || task.domain.isEmpty,
        s"Domain name $jobName does not match task domain"
      )
      // Resolving the path writes a stub for the new name if none exists yet, before the
      // uniqueness check runs.
      val path = taskConfigPath(jobName, task.name)
      // check that task name is unique
      val tasksPath = settings
        .storageHandler()
        .list(jobPath(jobName), ".sl.yml", recursive = false)
      // Only same-folder .sl.yml files are checked. An exact match is allowed as an update, but a
      // case-only clash throws: an existing Orders.sl.yml rejects a task named orders.
      tasksPath.foreach { fileInfo =>
        val name = fileInfo.path.getName().replace(".sl.yml", "")
        if (name != task.name && (name.toLowerCase == task.name.toLowerCase))
          throw new Exception(
            s"Task ${task.name} already exists with name $name in ${fileInfo.path.getParent()}"
          )
      }
      // Overwrites whatever is at the new name, including the stub created above.
      YamlSerde.serializeToPath(path, task)(settings.storageHandler())
      // On rename, the old config is removed and reported deleted. Any existing .sql or .py body
      // is moved to the new name; a missing body is simply skipped.
      if (oldTaskName != task.name) {
        val oldTaskPath = taskConfigPath(jobName, oldTaskName)
        settings.storageHandler().delete(oldTaskPath)
        settings.schemaHandler().taskDeleted(jobName, oldTaskName)
        // rename sql file if needed
        val sqlPath = childPath(jobPath(jobName), s"$oldTaskName.sql")
        val newSqlPath = childPath(jobPath(jobName), s"${task.name}.sql")
        if (settings.storageHandler().exists(sqlPath)) {
          settings.storageHandler().move(sqlPath, newSqlPath)
        }
        // rename py file if needed
        val pyPath = childPath(jobPath(jobName), s"$oldTaskName.py")
        val newPyPath = childPath(jobPath(jobName), s"${task.name}.py")
        if (settings.storageHandler().exists(pyPath)) {
          settings.storageHandler().move(pyPath, newPyPath)
        }
      }
      // Reported after any rename, so the handler learns the new name last.
      settings.schemaHandler().taskUpdated(jobName, task.name)
      true
    }
  }

  /**
   * Both existing body files are removed first, so the task ends up with exactly one body. A
   * taskType of sql writes the .sql file; any other value, for example python, writes the .py
   * file.
   */
  def upsertSQL(sqlContent: String, jobName: String, taskName: String, taskType: String)(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      assert(isTaskNameValid(taskName), s"Task name $taskName is invalid")
      val sqlPath = taskSQLPath(jobName, taskName)
      val pyPath = taskPyPath(jobName, taskName)
      if (settings.storageHandler().exists(sqlPath))
        settings.storageHandler().delete(sqlPath)
      if (settings.storageHandler().exists(pyPath))
        settings.storageHandler().delete(pyPath)
      if (taskType == "sql")
        settings.storageHandler().write(sqlContent, sqlPath)
      else
        settings.storageHandler().write(sqlContent, pyPath)
      settings.schemaHandler().taskUpdated(jobName, taskName)
    }

  }

  /**
   * Compiles the task with formatting on and returns the pair produced by compileAutoJob. A
   * compile Failure is rethrown so the outer Try carries the same exception.
   */
  def transpileSQL(jobName: String, taskName: String, accessToken: Option[String])(implicit
    settings: Settings
  ): Try[(String, String)] = {
    Try {
      assert(isTaskNameValid(taskName), s"Task name $taskName is invalid")
      val config = TransformConfig(
        name = s"$jobName.$taskName",
        compile = true,
        accessToken = accessToken,
        format = true,
        scheduledDate = None
      )
      val schemaHandler = settings.schemaHandler()
      val workflow = new IngestionWorkflow(settings.storageHandler(), schemaHandler)
      workflow.compileAutoJob(config) match {
        case Success(res) => res
        case Failure(e)   => throw e
      }
    }
  }

  def runSQLOrPython(
    userId: Long,
    projectId: Long,
    env: Option[String],
    duckDbMode: Boolean,
    dataBranch: Option[String],
    jobName: String,
    taskName: String,
    recursive: Option[Boolean],
    accessToken: Option[String],
    query: Option[String],
    dryRun: Boolean,
    save: Boolean,
    drop: Boolean,
    taskType: String,
    pageSize: Int,
    pageNumber: Int
  )(implicit settings: Settings): Try[String] = {
    Try {
      assert(isTaskNameValid(taskName), s"Task name $taskName is invalid")
      // Without save, interactive is json-array so results come back as JSON text. With save it is
      // None, and the table is read back below instead.
      val config = TransformConfig(
        name = s"$jobName.$taskName",
        compile = true,
        accessToken = accessToken,
        truncate = false,
        interactive = if (save) None else Some("json-array"),
        recursive = recursive.getOrElse(false),
        dryRun = dryRun,
        query = query,
        reload = true,
        pageSize = pageSize,
        pageNumber = pageNumber,
        scheduledDate = None
      )
      // The task must resolve through taskOnly; any failure there is reported as a missing task.
      settings.schemaHandler().taskOnly(config.name) match {
        case Success(taskDesc) =>
          // The external core command is used only for a Spark run engine with a configured core
          // path. Every other case goes through runTask.
          val isSpark = taskDesc.getRunEngine()(settings) == Engine.SPARK
          val res = if (isSpark) {
            SlkApiSettings.apiConfig.garmevikCore.path match {
              case Some(corePath) =>
                // An explicit token is passed as is. Otherwise a token is derived from
                // GcpCredentials only for a BigQuery sink whose authType is APPLICATION_DEFAULT,
                // and no token arguments are sent in any other case.
                val accessTokenParams = accessToken match {
                  case None =>
                    val credentials = settings
                      .schemaHandler()
                      .taskOnly(config.name)
                      .map { info =>
                        val connectionInfo = info.getSinkConnection()
                        if (
                          connectionInfo.isBigQuery() && connectionInfo.options
                            .get("authType")
                            .contains("APPLICATION_DEFAULT")
                        ) {
                          GcpCredentials.credentials(
                            connectionInfo.options,
                            accessToken
                          )
                        } else {
                          None
                        }
                      }
                      .getOrElse(None)
                    credentials match {
                      case None => Nil
                      case Some(gcpCredentials) =>
                        List(
                          "--accessToken",
                          gcpCredentials.getAccessToken.getTokenValue
                        )
                    }
                  case Some(token) =>
                    List("--accessToken", token)
                }
                // The truncate flag takes the value of drop. For jobs.orders with drop false,
                // pageSize 100, page 1 and no save, the command is: core transform --name
                // jobs.orders --truncate false --pageSize 100 --pageNumber 1 --reload
                // --interactive json-array.
                val cmd = ArrayBuffer[String]()
                cmd.addAll(
                  List(
                    corePath,
                    "transform",
                    "--name",
                    config.name,
                    "--truncate",
                    drop.toString,
                    "--pageSize",
                    config.pageSize.toString,
                    "--pageNumber",
                    config.pageNumber.toString,
                    "--reload"
                  )
                )
                if (config.interactive.isDefined)
                  cmd.addAll(List("--interactive", config.interactive.get))
                if (config.recursive) cmd.addAll(List("--recursive"))
                if (config.query.isDefined) cmd.addAll(List("--query", config.query.get))
                if (config.dryRun) cmd.addAll(List("--dryRun"))
                // The token arguments are kept out of this sequence and passed to
                // launchGarmevikCommand separately.
                val cmdWithoutAccessToken = cmd.toIndexedSeq

                val (runResult, outData, errData) = Utils.launchGarmevikCommand(
                  userId,
                  projectId,
                  env,
                  duckDbMode,
                  config.name,
                  accessTokenParams,
                  cmdWithoutAccessToken
                )
                val commandOutput = runResult match {
                  case Success(o) => o
                  case Failure(e) =>
                    throw e
                }
                // A non-zero exit fails the call with stderr followed by stdout as the message.
                if (commandOutput.exit != 0) {
                  throw new Exception(errData + "\n" + outData)
                }
                // Keeps the text after the first >>>>>> marker. If the marker is absent, indexOf
                // gives -1, so the start is -1 + 6 = 5 and the first five characters are dropped.
                val output = outData.substring(outData.indexOf(">>>>>>") + ">>>>>>".length)
                Success(output)

              case None =>
                runTask(jobName, taskName, accessToken, drop, config)
            }
          } else {
            runTask(jobName, taskName, accessToken, drop, config)
          }

          res match {
            case Success(res) =>
              // With save, the whole table is read back through the task's run connection, paged
              // by pageSize and pageNumber and serialized to JSON. This happens however the run
              // itself went.
              if (save) {
                // A missing connection reference becomes an exception rather than a fallback.
                val connectionRef = settings
                  .schemaHandler()
                  .taskOnly(s"$jobName.$taskName")
                  .map(_.getRunConnectionRef())
                  .getOrElse(
                    throw new Exception(s"No connection found for $jobName.$taskName")
                  )
                val result = dbService
                  .executeSelectOrUpdate(
                    jobName,
                    taskName,
                    s"SELECT * FROM $jobName.$taskName",
                    summarizeOnly = false,
                    connectionRef,
                    accessToken,
                    pageSize,
                    pageNumber
                  )
                  .map(x => SlkApiSettings.jsonMapper.writeValueAsString(x))
                result match {
                  case Success(value) => value
                  case Failure(e)     => throw e
                }
              } else {
                res
              }
            case Failure(e) =>
              throw e
          }
        case Failure(_) =>
          throw new Exception(s"Task $jobName.$taskName does not exist")
      }
    }
  }

  /**
   * Runs the task in-process. When drop is set, the DROP uses appConfig.connectionRef instead of
   * the task's own connection. It is wrapped in a Try whose value is discarded, so a failed drop
   * does not stop the run.
   */
  private def runTask(
    jobName: String,
    taskName: String,
    accessToken: Option[String],
    drop: Boolean,
    config: TransformConfig
  )(implicit settings: Settings): Try[String] = {
    if (drop) {
      Try {
        AutoTask
          .executeUpdate(
            s"DROP TABLE IF EXISTS $jobName.$taskName",
            settings.appConfig.connectionRef,
            accessToken
          )
          .map { _ =>
            Nil
          }
      }
    }
    val workflow =
      new IngestionWorkflow(settings.storageHandler(), settings.schemaHandler())
    // The result of autoJob is returned unchanged, including a Failure.
    workflow.autoJob(config)
  }

  /**
   * Only the .sql body is considered. If it is missing, an empty file is written and an empty
   * string is returned. Otherwise the content is returned as is, or formatted with the PLAIN
   * JSQLFormatter output when format is true.
   */
  def loadSQL(jobName: String, taskName: String, format: Boolean)(implicit
    settings: Settings
  ): Try[String] = {
    Try {
      assert(isTaskNameValid(taskName), s"Task name $taskName is invalid")
      val sqlPath = taskSQLPath(jobName, taskName)
      val finalPath = Some(sqlPath).filter(settings.storageHandler().exists)
      finalPath match {
        case None =>
          settings.storageHandler().write("", sqlPath)
          ""
        case Some(path) =>
          val rawSql = settings.storageHandler().read(path)
          if (format) {
            SQLUtils.format(rawSql, JSQLFormatter.OutputFormat.PLAIN)
          } else {
            rawSql
          }
      }
    }
  }

  /**
   * Builds a new SchemaHandler over the storage handler instead of using settings.schemaHandler(),
   * and returns its Try directly.
   */
  def setTaskPK(jobName: String, taskName: String, pk: List[String])(implicit
    settings: Settings
  ): Try[Unit] = {
    val schemaHandler = new SchemaHandler(settings.storageHandler())
    schemaHandler.setTaskPK(jobName, taskName, pk)
  }

  /**
   * Wraps the SQLUtils call so that parse errors become a Failure.
   */
  def addSelectItem(statement: String, columnName: String, expression: Option[String])(implicit
    settings: Settings
  ): Try[String] = {
    Try(SQLUtils.addSelectItem(statement, columnName, expression))
  }

  /**
   * Only the last dot-separated part is passed on. For sales.orders.amount, the select item amount
   * is removed from the statement.
   */
  def deleteSelectItem(statement: String, fullColumnName: String): Try[String] = {
    Try {
      val columnParts = fullColumnName.split('.')
      val columnName = columnParts.last
      val tableName = columnParts.dropRight(1).mkString(".")
      val domainName = columnParts.dropRight(2).mkString(".")
      SQLUtils.deleteSelectItem(statement, columnName)
    }
  }

  /**
   * Requires at least three dot-separated parts, or the assertion fails into a Failure. For
   * sales.orders.amount, columnName is amount, tableName is sales.orders and domainName is sales.
   * Four parts such as a.b.c.d give tableName a.b.c and domainName a.b.
   */
  def upsertSelectItem(
    statement: String,
    fullColumnName: String,
    previousColumnName: Option[String],
    expression: Option[String],
    downstreamTables: List[String] = List.empty
  )(implicit settings: Settings): Try[String] = {
    Try {
      val columnParts = fullColumnName.split('.')
      assert(columnParts.length >= 3)
      val columnName = columnParts.last
      val tableName = columnParts.dropRight(1).mkString(".")
      val domainName = columnParts.dropRight(2).mkString(".")
      val schemaHandler = settings.schemaHandler()
      schemaHandler.upsertAttribute(domainName, tableName, columnName, "todo", Some("todo"))
    }
  }

  /**
   * Fails when job.task cannot be resolved. Otherwise the comparison is done by the task info with
   * the given token.
   */
  def diffYamlAttributesWithDB(
    accessToken: Option[String],
    jobName: String,
    taskName: String
  )(implicit
    settings: Settings
  ): Try[List[(TableAttribute, AttributeStatus)]] = {
    val schemaHandler = settings.schemaHandler()
    schemaHandler.taskOnly(s"$jobName.$taskName").map { it =>
      it.diffYamlAttributesWithDB(accessToken)
    }
  }
  /**
   * Delegates the comparison for job.task, with the optional query, to the schema handler. Any
   * thrown exception becomes a Failure.
   */
  def syncPreview(
    jobName: String,
    taskName: String,
    query: Option[String],
    accessToken: Option[String]
  )(implicit
    settings: Settings
  ): Try[List[(TableAttribute, AttributeStatus)]] = {
    Try {
      val schemaHandler = settings.schemaHandler()
      schemaHandler.syncPreviewSqlWithDb(s"$jobName.$taskName", query, accessToken)
    }
  }

  /**
   * Hands the chosen attribute statuses and optional SQL for job.task to the schema handler.
   * Exceptions are captured as a Failure.
   */
  def syncApply(
    jobName: String,
    taskName: String,
    attributes: List[(TableAttribute, AttributeStatus)],
    optSql: Option[String]
  )(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      val schemaHandler = settings.schemaHandler()
      schemaHandler.syncApplySqlWithYaml(s"$jobName.$taskName", attributes, optSql)
    }
  }
}
