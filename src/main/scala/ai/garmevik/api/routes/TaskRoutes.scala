/*
 * Defines the task HTTP API with tapir: every endpoint extends secureEndpoint under the "tasks"
 * path, so its server logic first receives a session and then the decoded path, query and body
 * inputs as one tuple. Each handler unpacks that tuple, fills in defaults for missing options and
 * calls one shared TaskService instance, passing session.settings() as a second argument list.
 * Results go back through toFutureEither, so a failed Try or Left ends up in the error channel
 * typed ErrorInfo. Validation and upsert handlers instead put their problems in a 400 response
 * body. The routes sequence collects the sixteen server endpoints built here.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.services.TaskService
import ai.garmevik.api.utils.MultiDbUtils
import ai.garmevik.schema.model._
import ai.garmevik.utils.YamlSerde
import com.fasterxml.jackson.databind.JsonNode
import sttp.model.StatusCode
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._
import sttp.tapir.server.ServerEndpoint
import sttp.tapir.{path, plainBody, query, statusCode, stringToPath}

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * Body of sync-apply: the attribute/status pairs are passed to syncApply unchanged, while sql is
 * trimmed first when present.
 */
case class SyncApplyRequest(attributes: List[(TableAttribute, AttributeStatus)], sql: Option[String])

/**
 * Body of the pk route; unlike most routes here, job and task names come from the JSON body, not
 * from path segments.
 */
case class TaskPKRequest(jobName: String, taskName: String, pk: List[String])

/**
 * Body of select-item: operation picks the service call, previousColumnName is read only by
 * "upsert", and expression is read by "upsert" and "add" but ignored by "delete".
 */
case class SelectItemRequest(
  statement: String,
  columnName: String,
  previousColumnName: Option[String],
  expression: Option[String],
  operation: String
)

/**
 * Every run option is optional; the run handler supplies defaults of false for dryRun, save and
 * drop, "sql" for taskType, 1000 for pageSize and 1 for pageNumber, while recursive is passed on
 * still as an Option.
 */
case class TaskRunRequest(
  recursive: Option[Boolean],
  dryRun: Option[Boolean],
  save: Option[Boolean],
  drop: Option[Boolean],
  taskType: Option[String],
  query: Option[String],
  pageSize: Option[Int] = None,
  pageNumber: Option[Int] = None
)

class TaskRoutes extends SlkRoute {
  /**
   * One service instance per TaskRoutes object, shared by every handler below.
   */
  val service: TaskService = new TaskService()

  /**
   * Common base of all task endpoints: secured input, "tasks" path prefix and the Tasks tag.
   */
  val taskEndpoint = secureEndpoint
    .in("tasks")
    .withTag("Tasks")

  val namesRoute =
    taskEndpoint
      .tag("mcp")
      .in("names")
      .summary("List Task Names in Job")
      .description(
        """Returns a list of all task names within a specific job/transform.
        |
        |Tasks are individual transformation units that can be SQL queries or Python scripts.
        |They are organized within jobs (also called transforms) which group related tasks.
        |
        |Use this endpoint to discover available tasks before executing or configuring them.""".stripMargin
      )
      .in(path[String]("name").description("The job/transform name containing the tasks"))
      .get
      .out(jsonBody[List[String]].description("List of task names in the specified job"))
      .serverLogic { session => jobName =>
        // jobName is the single path value; the service returns the names for that job under the
        // session's settings.
        service.names(jobName)(session.settings()).toFutureEither
      }

  /**
   * Endpoint declared without logic; validateTaskRoute attaches it, and because it has a path
   * value plus a body, the logic receives a (transform, task) pair.
   */
  val validateTaskEndpoint =
    taskEndpoint
      .tag("mcp")
      .in("validate")
      .summary("Validate Task Configuration")
      .description(
        """Validates a task configuration object against the Garmevik task specification.
        |
        |Performs comprehensive validation including:
        |- SQL syntax validation (if applicable)
        |- Column and type checking
        |- Reference validation for dependencies
        |- Configuration completeness checks
        |
        |Returns HTTP 200 with empty list on success, or HTTP 400 with validation errors.""".stripMargin
      )
      .in(path[String]("transform").description("The transform/job name for context"))
      .post
      .in(jsonBody[AutoTaskInfo].description("The task configuration to validate"))
      .out(statusCode)
      .out(jsonBody[List[String]].description("List of validation errors, empty on success"))

  /**
   * Takes raw YAML text and no path value, so its logic receives only the string.
   */
  val yamlValidateTaskEndpoint =
    taskEndpoint
      .in("validate-yaml")
      .summary("Validate Task YAML")
      .description(
        """Validates a task definition provided in YAML format.
        |
        |Parses the YAML content and validates it against the Garmevik task specification.
        |This is useful for validating task configurations before saving them.
        |
        |Returns HTTP 200 with empty list on success, or HTTP 400 with validation errors.""".stripMargin
      )
      .post
      .in(plainBody[String].description("The YAML content defining the task"))
      .out(statusCode)
      .out(jsonBody[List[String]].description("List of validation errors, empty on success"))

  val validateTaskRoute =
    validateTaskEndpoint
      .tag("mcp")
      .serverLogic { session => taskWithTransform =>
        {
          // The transform name is discarded; validity depends only on the task and the session
          // settings.
          val (_, task) = taskWithTransform
          // A Left list of problems becomes status 400 with each item turned into a string, and a
          // Right becomes status 200 with an empty list, so validation errors travel in the body,
          // not in the error channel.
          service.checkValidity(task)(session.settings()) match {
            case Left(value) =>
              Try(
                StatusCode.BadRequest -> value.map(_.toString)
              ).toFutureEither
            case Right(_) => Try(StatusCode.Ok -> Nil).toFutureEither
          }
        }
      }

  val yamlValidateTaskRoute =
    yamlValidateTaskEndpoint
      .tag("mcp")
      .serverLogic { session => taskString =>
        Try {
          // Parsing happens inside the Try, so a malformed YAML document fails the Try and goes
          // out through toFutureEither's error path rather than as a 400 list.
          val task = YamlSerde.deserializeYamlTask(taskString, "incoming-file")
          service.checkValidity(task)(session.settings()) match {
            case Left(value) =>
              (StatusCode.BadRequest, value.map(_.toString))
            case Right(_) => (StatusCode.Ok, Nil)
          }
        }.toFutureEither
      }

  /**
   * GET tasks/{domain}/{task}; taskGetEndpointRoute attaches its logic.
   */
  val taskGetEndpoint =
    taskEndpoint
      .tag("mcp")
      .summary("Get Task Configuration")
      .description(
        """Retrieves the complete configuration for a specific task.
        |
        |Returns the task definition including:
        |- Task metadata (name, description)
        |- SQL or Python code
        |- Input/output table references
        |- Write mode and merge settings
        |- Dependencies and scheduling information""".stripMargin
      )
      .in(
        path[String]("domain").description("The job/transform name") / path[String]("task")
          .description("The task name")
      )
      .get
      .out(jsonBody[JsonNode].description("Complete task configuration as JSON"))

  /**
   * DELETE tasks/{domain}/{task} with an optional drop query flag; the explicit type records the
   * (domain, task, drop) input tuple and the plain Boolean response.
   */
  val taskDelEndpointRoute: ServerEndpoint.Full[
    String,
    SessionData,
    (String, String, Option[Boolean]),
    ErrorInfo,
    Boolean,
    Any,
    Future
  ] = taskEndpoint
    .in(path[String]("domain") / path[String]("task"))
    .in(query[Option[Boolean]]("drop").description("Drop table ?"))
    .delete
    .out(plainBody[Boolean])
    .description("Delete task configuration")
    .serverLogic { session => taskNameWithTransform =>
      // A missing drop flag means false; the session's data branch is passed so the delete is
      // scoped to that branch.
      val (jobName, taskName, drop) = taskNameWithTransform
      service
        .delete(session.dataBranch, jobName, taskName, drop.getOrElse(false))(session.settings())
        .toFutureEither
    }

  val taskGetEndpointRoute = taskGetEndpoint
    .tag("mcp")
    .serverLogic { session => taskNameWithTransform =>
      // The loaded task is written to a string and read back as a JsonNode, so the response
      // follows jsonMapper's serialization rather than a tapir-derived codec.
      val (jobName, taskName) = taskNameWithTransform
      service
        .load(jobName, taskName)(session.settings())
        .map(it =>
          SlkApiSettings.jsonMapper.readTree(SlkApiSettings.jsonMapper.writeValueAsString(it))
        )
        .toFutureEither
    }

  /**
   * GET tasks/connections/{domain}/{task}, returning the task's (run, sink) connection pair as
   * JSON.
   */
  val enginesRoute =
    taskEndpoint
      .tag("mcp")
      .in("connections")
      .summary("Get Task Connection Configuration")
      .description(
        """Returns the database connections configured for a specific task.
        |
        |Tasks can read from and write to different database connections:
        |- Read connection: Where source data is queried from
        |- Write connection: Where transformed data is written to
        |
        |In DuckDB mode, the connections may be swapped for local development.
        |Use this to understand the data flow for a specific transformation.""".stripMargin
      )
      .in(
        path[String]("domain").description("The job/transform name") / path[String]("task")
          .description("The task name")
      )
      .get
      .out(jsonBody[JsonNode].description("Connection configuration with read and write connections"))
      .serverLogic { session => nameWithTransform =>
        val (jobName, taskName) = nameWithTransform
        val engines = service.engines(jobName, taskName)(session.settings())
        // In DuckDB mode, the run and sink connections are swapped
        val result =
          // Swaps only a successful result: a pair (R, W) is returned as (W, R), while a failure
          // passes through unchanged because map does not touch it.
          if (session.duckDbMode)
            engines.map { case (run, sink) =>
              sink -> run
            }
          else
            engines
        // Same string-then-JsonNode round trip through jsonMapper as the task GET route.
        result
          .map(it =>
            SlkApiSettings.jsonMapper.readTree(SlkApiSettings.jsonMapper.writeValueAsString(it))
          )
          .toFutureEither
      }

  /**
   * Shared prefix tasks/sql/{domain}/{task}; routes built on it receive these two strings first in
   * their input tuple, followed by any inputs they add.
   */
  val sqlEndpointBase = taskEndpoint.in(
    "sql" / path[String]("domain") / path[String]("task")
  )

  val loadSQLEndpointRoute =
    sqlEndpointBase
      .tag("mcp")
      .get
      .summary("Load Task SQL Code")
      .description(
        """Retrieves the SQL code for a specific task.
          |
          |Returns the raw SQL query that defines the transformation logic.
          |Optionally formats the SQL for better readability.
          |
          |Use this to inspect, copy, or modify task SQL definitions.""".stripMargin
      )
      .out(jsonBody[String].description("The SQL code for the task"))
      .in(query[Option[Boolean]]("format").description("Format the SQL code for readability (default: false)"))
      .serverLogic { session => jobPathWithTaskNameWithTransform =>
        // format defaults to false when the query parameter is absent.
        val (jobPath, taskName, format) = jobPathWithTaskNameWithTransform
        service.loadSQL(jobPath, taskName, format.getOrElse(false))(session.settings()).toFutureEither
      }

  /**
   * GET tasks/sql/{domain}/{task}/transpile; the session's account user and access token are
   * passed to the service along with the job and task names.
   */
  val transpileSQLEndpointRoute =
    sqlEndpointBase
      .get
      .tag("mcp")
      .in("transpile")
      .summary("Transpile Task SQL")
      .description(
        """Transpiles the task's SQL code to a different SQL dialect.
          |
          |Useful for:
          |- Converting between database-specific SQL syntaxes
          |- Validating SQL compatibility across different engines
          |- Migrating tasks between different database platforms
          |
          |Returns both the original and transpiled SQL.""".stripMargin
      )
      .out(jsonBody[(String, String)].description("Tuple of (original SQL, transpiled SQL)"))
      .serverLogic { session => jobPathWithTaskNameWithTransform =>
        val (jobPath, taskName) = jobPathWithTaskNameWithTransform
        service
          .transpileSQL(jobPath, taskName, session.accountUserAndAccessToken)(session.settings())
          .toFutureEither
      }

  /**
   * Private, but still exposed because it is listed in routes.
   */
  private val runSQLOrPythonEndpointRoute =
    sqlEndpointBase
      .post
      .tag("mcp")
      .summary("Execute Task")
      .description(
        """Executes a SQL or Python task and returns the results.
          |
          |Supports multiple execution modes:
          |- **dryRun**: Validate without executing (default: false)
          |- **save**: Materialize results to the target table (default: false)
          |- **drop**: Drop and recreate the target table (default: false)
          |- **recursive**: Also run dependent tasks (default: false)
          |
          |For SQL tasks, you can optionally provide a custom query to run instead
          |of the task's defined SQL. Results are paginated for large datasets.""".stripMargin
      )
      .out(jsonBody[JsonNode].description("Query results as JSON"))
      .in("run")
      .in(jsonBody[TaskRunRequest].description("Execution options including dryRun, save, drop, and pagination"))
      .serverLogic { session => jobPathWithTaskNameWithTransform =>
        val (jobPath, taskName, runRequest) = jobPathWithTaskNameWithTransform
        // Storage space is checked only when save is requested, even if dryRun is also set; runs
        // that do not save skip the check.
        if (runRequest.save.getOrElse(false))
          assertUserHasEnoughSpace(session.currentUserId)
        // In Snowflake native app mode the token comes from a login for the session's Snowflake
        // user; otherwise the session's own account user and access token are used.
        val accessToken =
          if (SlkApiSettings.apiConfig.isSnowflakeNativeApp) {
            MultiDbUtils.loginToken(session.snowflakeUser)
          } else
            session.accountUserAndAccessToken
        // taskType is lowercased, so "SQL" and "sql" are treated alike, and an override query is
        // trimmed; the service returns a JSON string that is parsed into a JsonNode for the
        // response.
        service.runSQLOrPython(
          session.currentUserId,
          session.projectId,
          session.env,
          session.duckDbMode,
          session.dataBranch,
          jobPath,
          taskName,
          runRequest.recursive,
          accessToken,
          runRequest.query.map(_.trim),
          runRequest.dryRun.getOrElse(false),
          runRequest.save.getOrElse(false),
          runRequest.drop.getOrElse(false),
          runRequest.taskType.getOrElse("sql").toLowerCase(),
          runRequest.pageSize.getOrElse(1000),
          runRequest.pageNumber.getOrElse(1)
        )(session.settings())
          .map(it =>
            SlkApiSettings.jsonMapper.readTree(it)
          )
          .toFutureEither
      }

  /**
   * PUT tasks/sql/{domain}/{task}/{task_type} with the code as a plain text body; the text is
   * trimmed and the type lowercased before saving.
   */
  val upsertSqlRoute = sqlEndpointBase
    .in(path[String]("task_type").description("SQL code"))
    .put
    .in(plainBody[String])
    .serverLogic { session => jobPathWithTaskNameWithTaskTypeWithTransform =>
      val (jobPath, taskName, taskType, sql) = jobPathWithTaskNameWithTaskTypeWithTransform
      // Unlike the run route, this always checks space, since every call writes.
      assertUserHasEnoughSpace(session.currentUserId)
      service.upsertSQL(sql.trim, jobPath, taskName, taskType.toLowerCase)(session.settings()).toFutureEither
    }

  /**
   * POST tasks/{domain}/{old}: old names the existing task to update and the JSON body holds the
   * configuration to store.
   */
  val upsertTaskRoute =
    taskEndpoint
      .in(path[String]("domain"))
      .post
      .in(path[String]("old"))
      .description("current task name")
      .in(jsonBody[AutoTaskInfo])
      .out(statusCode)
      .out(jsonBody[List[String]])
      .serverLogic { session => jobWithTaskAndNewTask =>
        val (jobName, oldTaskName, incomingTask) = jobWithTaskAndNewTask
        // SQL is trimmed before validation, so the check and the save both see the same text.
        val task = incomingTask.copy(sql = incomingTask.sql.map(_.trim))
        assertUserHasEnoughSpace(session.currentUserId)
        // Saving runs only if validation succeeds; a failed save is turned into a one-message
        // list, so validation errors and save failures alike end up as Left.
        val either = service
          .checkValidity(task)(session.settings())
          .flatMap { _ =>
            service
              .upsertConfig(jobName, oldTaskName, task)(session.settings()) match {
              case Failure(exception) => Left(List(exception.getMessage))
              case Success(value)     => Right(value)
            }
          }
        // Any Left answers 400 with the messages; success answers 200 with an empty list, and the
        // value returned by upsertConfig is dropped.
        either match {
          case Left(value) => Success(StatusCode.BadRequest -> value.map(_.toString)).toFutureEither
          case Right(_)    => Success(StatusCode.Ok         -> Nil).toFutureEither
        }
      }

  /**
   * POST tasks/pk; stores the primary-key column list given in the body for the named job and
   * task, and answers with no content.
   */
  val setTaskPKRoute: ServerEndpoint.Full[
    String,
    SessionData,
    TaskPKRequest,
    ErrorInfo,
    Unit,
    Any,
    Future
  ] = taskEndpoint
    .in("pk")
    .post
    .in(jsonBody[TaskPKRequest])
    .description("Set the primary key for a task")
    .serverLogic { session => pkRequest =>
      service
        .setTaskPK(pkRequest.jobName, pkRequest.taskName, pkRequest.pk)(session.settings())
        .toFutureEither
    }

  /**
   * GET tasks/dummy; ignores both session and input and returns a fixed AutoTaskInfo.
   */
  val dummyRoute: ServerEndpoint.Full[
    String,
    SessionData,
    Unit,
    ErrorInfo,
    AutoTaskInfo,
    Any,
    Future
  ] = taskEndpoint
    .in("dummy")
    .get
    .out(jsonBody[AutoTaskInfo])
    .description("Returns a dummy AutoTaskInfo because swagger does not give us one")
    .serverLogic { _ => _ =>
      Try(AutoTaskInfo("dummy", None, None, "", "")).toFutureEither
    }

  val selectItemRoute = taskEndpoint
    .in("select-item")
    .post
    .in(jsonBody[SelectItemRequest])
    .out(jsonBody[String])
    .serverLogic { session => selectItemRequest =>
      // operation must match one of the literal strings exactly, with case significant; "delete"
      // is the only branch that calls the service without session settings.
      selectItemRequest.operation match {
        case "delete" =>
          service
            .deleteSelectItem(selectItemRequest.statement, selectItemRequest.columnName)
            .toFutureEither
        // The upsert passes Nil as its last argument, so no extra values reach the service from
        // this route.
        case "upsert" =>
          service
            .upsertSelectItem(
              selectItemRequest.statement,
              selectItemRequest.columnName,
              selectItemRequest.previousColumnName,
              selectItemRequest.expression,
              Nil
            )(session.settings())
            .toFutureEither
        case "add" =>
          service
            .addSelectItem(
              selectItemRequest.statement,
              selectItemRequest.columnName,
              selectItemRequest.expression
            )(session.settings())
            .toFutureEither
        // Any other operation yields a failed Try, which goes out through the error channel
        // instead of calling the service.
        case _ =>
          Failure(
            new IllegalArgumentException(
              "Operation must be 'add', 'delete', or 'upsert'"
            )
          ).toFutureEither
      }

    }

  /**
   * POST tasks/sync-preview/{domain}/{task} with an optional query string as the body; the query
   * is trimmed and forwarded with the session's access token.
   */
  val syncPreviewRoute: ServerEndpoint.Full[
    String,
    SessionData,
    (String, String, Option[String]),
    ErrorInfo,
    List[(TableAttribute, AttributeStatus)],
    Any,
    Future
  ] = taskEndpoint
    .in("sync-preview")
    .post
    .in(path[String]("domain"))
    .in(path[String]("task"))
    .in(jsonBody[Option[String]])
    .out(jsonBody[List[(TableAttribute, AttributeStatus)]])
    .description("Preview the sync operation for a task")
    .serverLogic { session => jobPathWithTaskNameWithTransform =>
      val (jobName, taskName, query) = jobPathWithTaskNameWithTransform
      service
        .syncPreview(jobName, taskName, query.map(_.trim), session.accountUserAndAccessToken)(
          session.settings()
        )
        .toFutureEither
    }

  /**
   * POST tasks/sync-apply/{domain}/{task}; applies the previewed attribute changes together with
   * the optional trimmed SQL.
   */
  val syncApplyRoute: ServerEndpoint.Full[
    String,
    SessionData,
    (String, String, SyncApplyRequest),
    ErrorInfo,
    Unit,
    Any,
    Future
  ] = taskEndpoint
    .in("sync-apply")
    .post
    .in(path[String]("domain"))
    .in(path[String]("task"))
    .in(jsonBody[SyncApplyRequest])
    .description("Apply the sync operation for a task")
    .serverLogic { session => jobPathWithTaskNameWithTransformWithAttributes =>
      val (jobName, taskName, applyRequest) = jobPathWithTaskNameWithTransformWithAttributes
      service
        .syncApply(
          jobName,
          taskName,
          applyRequest.attributes,
          applyRequest.sql.map(_.trim)
        )(session.settings())
        .toFutureEither
    }

  /**
   * Order here is the order in which the endpoints are handed to whatever consumes this sequence.
   */
  val routes =
    Seq(
      selectItemRoute,
      setTaskPKRoute,
      namesRoute,
      syncPreviewRoute,
      syncApplyRoute,
      validateTaskRoute,
      yamlValidateTaskRoute,
      loadSQLEndpointRoute,
      transpileSQLEndpointRoute,
      runSQLOrPythonEndpointRoute,
      upsertSqlRoute,
      taskGetEndpointRoute,
      upsertTaskRoute,
      taskDelEndpointRoute,
      enginesRoute,
      dummyRoute
    )
}
