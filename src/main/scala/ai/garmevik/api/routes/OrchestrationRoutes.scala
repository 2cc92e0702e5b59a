/*
 * Exposes the HTTP API under the "orchestration" path for DAG templates, DAG config files,
 * generated orchestration files, runs and deploys, an environment login, archive download and
 * upload, and task and table schedules. Every endpoint builds on secureEndpoint, so its logic
 * receives the caller's SessionData, checks path or query inputs, and then calls the single shared
 * OrchestrationService. Settings come from the session and are passed to the service, usually in a
 * second argument list. Generate, deploy, dry run, run, backfill and target-orchestrator ask for
 * them with forceNonLocalMode = true. Each service result becomes a Future of Either through
 * toFutureEither, and routes gathers all the endpoints defined here.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.services.{DagFileName, OrchestrationFileName, OrchestrationService}
import ai.garmevik.api.utils.Utils.assertIsSecureFile
import ai.garmevik.config.DatasetArea
import ai.garmevik.schema.model._
import ai.garmevik.utils.{DagTemplateInfo, ProcessRunner, YamlSerde}
import com.fasterxml.jackson.databind.JsonNode
import org.apache.hadoop.fs.{Path => HdfsPath}
import sttp.model.headers.{Cookie, CookieWithMeta}
import sttp.model.{Header, MediaType, StatusCode}
import sttp.tapir.generic.auto.schemaForCaseClass
import sttp.tapir.json.jackson.TapirJackson.jsonBody
import sttp.tapir.server.ServerEndpoint
import sttp.tapir._
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.io.File
import java.util.Locale
import scala.concurrent.Future
import scala.util.Try

class OrchestrationRoutes extends SlkRoute {
  /**
   * Created once per routes object and captured by every serverLogic closure below, so all
   * requests through this instance share it.
   */
  val service = new OrchestrationService()

  /**
   * Lazy so it is built on first use. Every endpoint below extends it, so each path starts with
   * "orchestration" and carries the Orchestration tag.
   */
  lazy val serviceEndpoint = secureEndpoint.in("orchestration").tags(List("Orchestration"))

  lazy val dagTemplatesRoute: ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, List[
    DagTemplateInfo
  ], Any, Future] =
    // GET templates, no inputs: the session's settings are passed to the service, and its template
    // list is returned as JSON.
    serviceEndpoint.in("templates").get
      .out(
        jsonBody[List[DagTemplateInfo]]
      )
      .description("List DAG templates")
      .serverLogic(session =>
        _ => service.dagTemplates()(session.settings()).toFutureEither
      )

  /**
   * POST templates/{loadOrTransform}/{templateName} with the template text as a plain body. On
   * success it answers with an empty body, because the write result is not mapped to an output.
   */
  lazy val addDagTemplatesRoute =
    serviceEndpoint.in("templates").post
      .in(path[String]("loadOrTransform"))
      .in(path[String]("templateName"))
      .in(plainBody[String])
      .serverLogic { session => loadOrTransformTemplateNameAndContent =>
        val (loadOrTransform, templateName, templateContent) = loadOrTransformTemplateNameAndContent
        // The name is checked before it becomes part of a storage path, and the checks below run
        // in order, so the first one that fails decides the assertion message.
        assertIsSecureFile(templateName)
        assert(
          templateName.endsWith(".py.j2"),
          s"Template name $templateName is invalid. Should end with .py.j2"
        )
        // Splitting on the double underscore must give exactly three parts. For example
        // "orch__daily__runner.py.j2" gives orch, daily and runner.py.j2 and passes, while
        // "daily__runner.py.j2" gives two parts and fails.
        assert(
          templateName.split("__").length == 3,
          s"Template name $templateName is invalid. Should follow the syntax orchestrator__templateName__runner.py.j2"
        )
        // Checked before the value is used as a folder name, so templates can only land in the
        // load or transform subfolder.
        assert(
          loadOrTransform == "load" || loadOrTransform == "transform",
          s"Invalid loadOrTransform: should be 'load' or 'transform'"
        )
        // Made implicit so the calls below that take settings implicitly can find it.
        implicit val settings = session.settings()
        // The target is templates/<load|transform>/<name> under the DAGs area, e.g.
        // templates/load/orch__daily__runner.py.j2.
        val path = new HdfsPath(DatasetArea.dags, s"templates/$loadOrTransform/$templateName")
        // Try captures any exception from the storage write, so a failed write becomes a failed
        // result instead of escaping the handler.
        Try(settings.storageHandler().write(templateContent, path)).toFutureEither
      }

  /**
   * DELETE on the same path shape as the add route. It runs the same name and folder checks and
   * returns the storage handler's boolean delete result as JSON.
   */
  lazy val deleteDagTemplatesRoute =
    serviceEndpoint.in("templates").delete
      .in(path[String]("loadOrTransform"))
      .in(path[String]("templateName"))
      .out(
        jsonBody[Boolean]
      )
      .serverLogic { session => loadOrTransformTemplateName =>
        val (loadOrTransform, templateName) = loadOrTransformTemplateName
        assertIsSecureFile(templateName)
        assert(
          templateName.endsWith(".py.j2"),
          s"Template name $templateName is invalid. Should end with .py.j2"
        )
        assert(
          templateName.split("__").length == 3,
          s"Template name $templateName is invalid. Should follow the syntax orchestrator__templateName__runner.py.j2"
        )
        assert(
          loadOrTransform == "load" || loadOrTransform == "transform",
          s"Invalid loadOrTransform: should be 'load' or 'transform'"
        )
        implicit val settings = session.settings()
        val path = new HdfsPath(DatasetArea.dags, s"templates/$loadOrTransform/$templateName")
        // Only the single file path built above is passed to delete.
        Try(settings.storageHandler().delete(path)).toFutureEither
      }

  lazy val filenameRoutes: ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, List[
    OrchestrationFileName
  ], Any, Future] =
    // GET dag-filenames: the service is called without session settings here, unlike the other
    // endpoints.
    serviceEndpoint.in("dag-filenames").get
      .out(
        jsonBody[List[OrchestrationFileName]]
      )
      .description("List ochestration filenames")
      .serverLogic(session => _ => service.filenames().toFutureEither)

  lazy val dagGenerateRoute: ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, Map[
    String,
    List[String]
  ], Any, Future] =
    // GET dag-generate returns a map from string keys to string lists produced by the service.
    serviceEndpoint.in("dag-generate")
      .out(jsonBody[Map[String, List[String]]])
      .get
      .description("Generate orchestration files")
      .serverLogic { session => _ =>
        // The project must belong to the current user and be active. Otherwise an exception is
        // thrown before the service runs, with the project id in its message.
        val project = ai.garmevik.api.model.SlkProject
          .byOwnerAndIdActive(session.currentUserId, session.projectId)
          .getOrElse(throw new Exception(s"Project ${session.projectId} not found"))
        // The resolved master of that project and the project name are handed to dagGenerate.
        service
          .dagGenerate(session.projectName, project.resolveMaster())(
            session.settings(forceNonLocalMode = true)
          )
          .toFutureEither
      }

  lazy val dagDeployRoute =
    // POST dag-deploy takes an optional DAG name as a JSON body and passes it unchanged to
    // dagDeploy, so a JSON null arrives as None.
    serviceEndpoint.in("dag-deploy")
      .in(jsonBody[Option[String]])
      .post
      .description("Publish orchestration files")
      .out(jsonBody[ProcessRunner.CommandOutput])
      .serverLogic(session =>
        dagName => {
          // The same owner-and-active project lookup as generate, used to obtain the master for
          // the deploy.
          val project = ai.garmevik.api.model.SlkProject
            .byOwnerAndIdActive(session.currentUserId, session.projectId)
            .getOrElse(throw new Exception(s"Project ${session.projectId} not found"))
          service
            .dagDeploy(dagName, session.projectName, project.resolveMaster())(
              session.settings(forceNonLocalMode = true)
            )
            .toFutureEither
        }
      )

  lazy val dagFolderContentRoute: ServerEndpoint.Full[String, SessionData, (
    Option[String],
    Option[Boolean]
  ), ErrorInfo, List[DagFileName], Any, Future] =
    // GET dag-folder-contents with two optional query parameters. The path is passed through as an
    // Option, while a missing deployed flag is sent to the service as false.
    serviceEndpoint.in("dag-folder-contents")
      .in(query[Option[String]]("path"))
      .in(query[Option[Boolean]]("deployed"))
      .get
      .out(jsonBody[List[DagFileName]])
      .description("Folder contents")
      .serverLogic { session => params =>
        val (path, deployed) = params
        service
          .folderContents(
            session.projectName,
            session.projectId,
            path,
            deployed.getOrElse(false)
          )(session.settings())
          .toFutureEither
      }

  lazy val dagFileContentRoute: ServerEndpoint.Full[String, SessionData, String, ErrorInfo, String, Any, Future] =
    // GET dag-file-contents returns the file text as a plain body for the given path, scoped by
    // project name and id.
    serviceEndpoint.in("dag-file-contents")
      .in(query[String]("path"))
      .get
      .out(plainBody[String])
      .description("File contents")
      .serverLogic(session =>
        path =>
          service
            .dagFileContents(session.projectName, session.projectId, path)(session.settings())
            .toFutureEither
      )

  lazy val dagFileDeleteContentRoute: ServerEndpoint.Full[String, SessionData, String, ErrorInfo, ProcessRunner.CommandOutput, Any, Future] =
    // Shares the dag-file-contents path with the GET above and is told apart only by the DELETE
    // method. It returns the command output of the deletion.
    serviceEndpoint.in("dag-file-contents")
      .in(query[String]("path"))
      .delete
      .out(jsonBody[ProcessRunner.CommandOutput])
      .description("File contents")
      .serverLogic(session =>
        path =>
          service
            .dagDeleteFileContents(
              session.projectName,
              session.projectId,
              path
            )(session.settings())
            .toFutureEither
      )

  lazy val dagDryRunRoute: ServerEndpoint.Full[String, SessionData, String, ErrorInfo, ProcessRunner.CommandOutput, Any, Future] =
    // POST dag-dry-run with the DAG given as a query parameter. The service's command output is
    // returned as JSON.
    serviceEndpoint.in("dag-dry-run")
      .in(query[String]("dag"))
      .post
      .out(jsonBody[ProcessRunner.CommandOutput])
      .description("Dry run")
      .serverLogic(session =>
        dag => {
          service
            .dagDryRun(session.projectName, session.projectId, dag)(
              session.settings(forceNonLocalMode = true)
            )
            .toFutureEither
        }
      )

  lazy val dagTargetOrchestrator: ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, String, Any, Future] =
    // GET dag-target-orchestrator returns a JSON string.
    serviceEndpoint.in("dag-target-orchestrator")
      .get
      .out(jsonBody[String])
      .description("Target orchestrator")
      .serverLogic(session => _ =>
        Try {
          // When the service yields no orchestrator, the literal text "None" is returned. Try
          // turns any exception from the call into a failed result.
          service
            .dagTargetOrchestrator()(session.settings(forceNonLocalMode = true))
            .getOrElse("None")
        }.toFutureEither
      )

  lazy val dagRunRoute: ServerEndpoint.Full[String, SessionData, String, ErrorInfo, ProcessRunner.CommandOutput, Any, Future] =
    // POST dag-run, shaped like the dry run, but it calls dagRun and returns its command output.
    serviceEndpoint.in("dag-run")
      .in(query[String]("dag"))
      .post
      .out(jsonBody[ProcessRunner.CommandOutput])
      .description("Run")
      .serverLogic(session =>
        dag => {
          service
            .dagRun(session.projectName, session.projectId, dag)(
              session.settings(forceNonLocalMode = true)
            )
            .toFutureEither
        }
      )

  lazy val dagBackfillRoute: ServerEndpoint.Full[String, SessionData, (String, String, Option[
    String
  ]), ErrorInfo, Unit, Any, Future] =
    // POST dag-backfill with dag and start_date required and end_date optional. All three are
    // passed as given, and the response has no body.
    serviceEndpoint.in("dag-backfill")
      .in(query[String]("dag"))
      .in(query[String]("start_date"))
      .in(query[Option[String]]("end_date"))
      .post
      .description("File contents")
      .serverLogic { session => params =>
        val (dag, startDate, endDate) = params
        service
          .backfill(session.projectName, session.projectId, dag, startDate, endDate)(
            session.settings(forceNonLocalMode = true)
          )
          .toFutureEither
      }

  lazy val dagConfigNamesRoute: ServerEndpoint.Full[String, SessionData, Option[String], ErrorInfo, List[
    String
  ], Any, Future] =
    // GET configs/names with an optional type filter passed straight to the service's list.
    serviceEndpoint.in("configs")
      .in("names")
      .in(query[Option[String]]("type"))
      .get
      .out(jsonBody[List[String]])
      .description("List of config DAGs")
      .serverLogic(session => typ => service.list(typ)(session.settings()).toFutureEither)

  /**
   * GET configs/yaml/{dagConfigName} returns the stored config rendered as YAML text.
   */
  lazy val yamlByNameRoute: ServerEndpoint.Full[String, SessionData, String, ErrorInfo, String, Any, Future] =
    serviceEndpoint.in("configs")
      .in("yaml")
      .in(path[String].name("dagConfigName"))
      .get
      .out(plainBody[String])
      .description(" DAG config as Yaml")
      .serverLogic(session =>
        dagConfigName => {
          // The name is checked before any loading, because it is used to locate the config.
          assertIsSecureFile(dagConfigName)
          service.loadDagConfigAsYaml(dagConfigName)(session.settings()).toFutureEither

        }
      )

  /**
   * POST configs/yaml/{dagConfigName} with YAML text: the config is parsed, validated and
   * conditionally written, and the validation messages are returned.
   */
  lazy val upsertYamlRoute: ServerEndpoint.Full[String, SessionData, (
    String,
    String
  ), ErrorInfo, List[ValidationMessage], Any, Future] =
    serviceEndpoint.in("configs")
      .in("yaml")
      .in(path[String].name("dagConfigName"))
      .in(plainBody[String])
      .post
      .out(
        jsonBody[List[ValidationMessage]]
      )
      .description(" DAG config as Yaml")
      .serverLogic(session =>
        params => {
          // The body is parsed with an empty path argument, so no source path is tied to the
          // config. A parse failure skips both validation and the write.
          val (dagConfigName, dagAsYamlString) = params
          assertIsSecureFile(dagConfigName)
          (for {
            dagConfig <- YamlSerde
              .deserializeYamlDagConfig(dagAsYamlString, path = "")
          } yield {
            // Validation runs before any write, so the messages below always describe the
            // submitted YAML, not the stored copy.
            val errors = dagConfig.checkValidity()(session.settings())
            // Only Error severity blocks the upsert. A config with warnings alone is still
            // written, and the full message list is returned unless the write fails.
            if (!errors.exists(_.severity == Severity.Error)) {
              // The upsert flag is fixed to true here. The .get rethrows a failed upsert inside
              // the yield, turning the result into that failure instead of the message list.
              service
                .upsert(dagConfigName, dagConfig, upsert = true)(session.settings())
                .get
            }
            errors
          }).toFutureEither

        }
      )

  /**
   * POST validate-yaml/{dagConfigName}: parses and validates like the upsert route but never
   * writes, returning every message whatever its severity.
   */
  private val yamlValidateRoute =
    serviceEndpoint.in("validate-yaml")
      .in(path[String]("dagConfigName").description("config name"))
      .post
      .in(plainBody[String])
      .out(jsonBody[List[ValidationMessage]])
      .serverLogic(session =>
        params => {
          val (dagConfigName, dagAsYamlString) = params
          assertIsSecureFile(dagConfigName)
          (for {
            dagConfig <- YamlSerde
              .deserializeYamlDagConfig(dagAsYamlString, path = "")
          } yield {
            dagConfig.checkValidity()(session.settings())
          }).toFutureEither

        }
      )

  /**
   * GET configs/json/{dagConfigName} returns the config as a generic JSON tree.
   */
  lazy val dictByNameRoute: ServerEndpoint.Full[String, SessionData, String, ErrorInfo, JsonNode, Any, Future] =
    serviceEndpoint.in("configs")
      .in("json")
      .in(path[String].name("dagConfigName"))
      .get
      .out(
        jsonBody[JsonNode]
      )
      .description(" DAG config as JSON")
      .serverLogic(session =>
        dagConfigName => {
          assertIsSecureFile(dagConfigName)
          // The service value is serialized to a string and read back with the same mapper. This
          // yields a JsonNode that jsonBody[JsonNode] can emit, whatever the service's own type
          // is.
          service
            .loadDagConfigAsDict(dagConfigName)(session.settings())
            .map { it =>
              SlkApiSettings.jsonMapper.readTree(SlkApiSettings.jsonMapper.writeValueAsString(it))
            }
            .toFutureEither
        }
      )

  /**
   * DELETE configs/names/{name}. The service's result is discarded on success, so the client gets
   * an empty response.
   */
  private val deleteRoute: ServerEndpoint.Full[String, SessionData, String, ErrorInfo, Unit, Any, Future] =
    serviceEndpoint.delete
      .in("configs")
      .in("names")
      .in(path[String]("name").description("DAG Config name"))
      .delete
      .serverLogic(session =>
        configName => {
          assertIsSecureFile(configName)
          service.delete(configName)(session.settings()).map(_ => ()).toFutureEither
        }
      )

  /**
   * POST configs/json/{name}/{upsert} with a DagInfo JSON body. The boolean path segment is
   * forwarded as the service's upsert argument, unlike the YAML route, which always passes true.
   */
  private val upsertRoute: ServerEndpoint.Full[String, SessionData, (
    String,
    Boolean,
    ai.garmevik.schema.model.DagInfo
  ), ErrorInfo, Unit, Any, Future] =
    serviceEndpoint.in("configs")
      .in("json")
      .in(path[String]("name").description("DAG Config name"))
      .in(path[Boolean]("upsert").description("Upsert ?"))
      .in(
        jsonBody[ai.garmevik.schema.model.DagInfo]
      )
      .post
      .serverLogic(session =>
        params => {
          val (configName, upsert, dagConfig) = params
          assertIsSecureFile(configName)
          service.upsert(configName, dagConfig, upsert)(session.settings()).map(_ => ()).toFutureEither
        }
      )

  /**
   * GET login?env=..., which answers with a status, cookies and a Location header. The request URI
   * is extracted so the cookie domain can be derived from it.
   */
  private val loginRoute =
    serviceEndpoint.in("login")
      .in(query[String]("env"))
      .in(extractFromRequest(_.uri))
      .get
      .out(statusCode)
      .out(setCookies)
      .out(header[String]("Location"))
      .serverLogic(session =>
        params => {
          val (env, requestUri) = params
          // Only the exact upper-case values DEV, STAGING and PROD pass. For example "prod" fails
          // the assertion before the service is called.
          assert(env == "DEV" || env == "STAGING" || env == "PROD", s"Invalid env $env")
          val res =
            service.login(session.email, session.currentUserId, session.projectId, env)
          // The service returns cookies plus a body. The body becomes the Location header of a 302
          // Found response, so the client is redirected there.
          res.map { case (cookies, body) =>
            val cookieConfig = SlkApiSettings.sessionConfig.sessionCookieConfig
            val sessionMaxAge = SlkApiSettings.sessionConfig.sessionMaxAgeSeconds
            val cookiesUpdated: List[CookieWithMeta] =
              cookies.map {
                cookie =>
                  // The cookie value is read as a Set-Cookie style string of semicolon-separated
                  // attributes, and the first attribute is taken as name=value.
                  val parts = cookie.getValue.split(";").map(_.trim)
                  // The limit of 2 keeps any further equals signs in the value. For example
                  // "sid=ab=c; Path=/" gives name sid and value "ab=c". A first part without "="
                  // makes nameAndValue(1) throw.
                  val nameAndValue = parts(0).split("=", 2)
                  val name = nameAndValue(0)
                  val value = nameAndValue(1)
                  val expiresOpt =
                    // Only an attribute starting exactly with "Expires=" is picked up. With none,
                    // expires stays None.
                    parts.find(_.startsWith("Expires=")).map(_.stripPrefix("Expires="))
                  // Parse the Expires attribute to get Instant
                  val formatter =
                    // The English locale is required because RFC 1123 dates use English day and
                    // month names. A string that does not match makes ZonedDateTime.parse throw.
                    DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.ENGLISH)
                  val instantOpt = expiresOpt.map { dateStr =>
                    val zonedDateTime = ZonedDateTime.parse(dateStr, formatter)
                    zonedDateTime.toInstant
                  }
                  // Apart from name, value and expiry, the incoming attributes are dropped. Max
                  // age, path, secure and httpOnly come from the session config, the domain comes
                  // from the request URI, and SameSite is always Lax.
                  CookieWithMeta(
                    name = name,
                    value = value,
                    expires = instantOpt,
                    maxAge = sessionMaxAge,
                    domain = Some(
                      SlkApiSettings.apiConfig.frontDomainWithoutPort(requestUri)
                    ),
                    path = cookieConfig.path,
                    secure = cookieConfig.secure,
                    httpOnly = cookieConfig.httpOnly,
                    sameSite = Some(
                      Cookie.SameSite.Lax
                    )
                  )
              }.toList
            (StatusCode.Found, cookiesUpdated, body)
          }.toFutureEither
        }
      )

  /**
   * GET download sends the project's DAGs as an octet-stream file. The Content-Disposition header
   * names it <projectName>-dags.zip, e.g. sales-dags.zip for a project named sales.
   */
  val downloadDagsRoute =
    serviceEndpoint.in("download").get
      .out(header(Header.contentType(MediaType.ApplicationOctetStream)))
      .out(fileBody)
      .out(header[String]("Content-Disposition"))
      .serverLogic { session => _ =>
        val contentDisposition = s"attachment;filename=${session.projectName}-dags.zip"
        service
          .download(session.currentUserId, session.projectId)(session.settings())
          .map(file => (file, contentDisposition))
          .toFutureEither
      }

  /**
   * POST upload takes the request body as a file and hands it to the service, answering with an
   * empty body.
   */
  val uploadDagsRoute: ServerEndpoint.Full[String, SessionData, File, ErrorInfo, Unit, Any, Future] =
    serviceEndpoint.in("upload")
      .in(fileBody)
      .post
      .serverLogic { session => file =>
        service.upload(file)(session.settings()).toFutureEither
      }

  /**
   * GET task-schedules with an optional orderBy field name, passed through unchecked to the
   * service.
   */
  val taskSchedulesRoute: ServerEndpoint.Full[String, SessionData, Option[
    String
  ], ErrorInfo, List[ObjectSchedule], Any, Future] =
    serviceEndpoint.in("task-schedules")
      .in(query[Option[String]]("orderBy").description("Order by field"))
      .get
      .out(jsonBody[List[ObjectSchedule]])
      .description("List task schedules")
      .serverLogic(session =>
        orderBy => {
          service.taskSchedules(orderBy)(session.settings()).toFutureEither
        }
      )

  /**
   * GET table-schedules, the same shape as the task list, but it calls tableSchedules.
   */
  val tableSchedulesRoute: ServerEndpoint.Full[String, SessionData, Option[
    String
  ], ErrorInfo, List[ObjectSchedule], Any, Future] =
    serviceEndpoint.in("table-schedules")
      .in(query[Option[String]]("orderBy").description("Order by field"))
      .get
      .out(jsonBody[List[ObjectSchedule]])
      .description("List table schedules")
      .serverLogic(session =>
        orderBy => {
          service.tableSchedules(orderBy)(session.settings()).toFutureEither
        }
      )

  /**
   * GET schedules returns task and table schedules together, with the same optional orderBy.
   */
  val allSchedules
    : ServerEndpoint.Full[String, SessionData, Option[String], ErrorInfo, List[ObjectSchedule], Any, Future] =
    serviceEndpoint.in("schedules")
      .in(query[Option[String]]("orderBy").description("Order by field"))
      .get
      .out(jsonBody[List[ObjectSchedule]])
      .description("List all schedules (task and table)")
      .serverLogic(session =>
        orderBy => {
          service.allSchedules(orderBy)(session.settings()).toFutureEither
        }
      )

  /**
   * PUT table-schedule with domain and table as query parameters and the cron expression as a
   * plain body.
   */
  val updateTableSchedule: ServerEndpoint.Full[String, SessionData, (
    String,
    String,
    String
  ), ErrorInfo, Unit, Any, Future] =
    serviceEndpoint.in("table-schedule")
      .in(query[String]("domain"))
      .in(query[String]("table"))
      .in(plainBody[String].description("Cron expression"))
      .put
      .description("Update a schedule for a table")
      .serverLogic(session =>
        params => {
          val (domain, table, cron) = params
          // An empty body becomes None. Any other text, including whitespace, becomes Some without
          // cron validation here.
          val schedule = ObjectSchedule(
            domain = domain,
            table = table,
            cron = if (cron.isEmpty) None else Some(cron),
            typ = "table"
          )
          service.updateTableSchedule(schedule)(session.settings()).toFutureEither
        }
      )

  /**
   * PUT task-schedule, built like the table update but tagged with typ "task".
   */
  val updateTaskSchedule: ServerEndpoint.Full[String, SessionData, (
    String,
    String,
    String
  ), ErrorInfo, Unit, Any, Future] =
    serviceEndpoint.in("task-schedule")
      .in(query[String]("domain"))
      .in(query[String]("task"))
      .in(plainBody[String].description("Cron expression"))
      .put
      .description("Update a schedule for a  task")
      .serverLogic(session =>
        params => {
          val (domain, task, cron) = params
          // The task name is stored in the table field of ObjectSchedule, since the schedule has
          // no separate task field here.
          val schedule = ObjectSchedule(
            domain = domain,
            table = task,
            cron = if (cron.isEmpty) None else Some(cron),
            typ = "task"
          )
          service.updateTaskSchedule(schedule)(session.settings()).toFutureEither
        }
      )

  /**
   * Collects all 28 endpoints defined above. It is lazy, so the private vals and plain vals above
   * are referenced only once routes is first used.
   */
  lazy val routes = Seq(
    dagTemplatesRoute,
    addDagTemplatesRoute,
    deleteDagTemplatesRoute,
    yamlByNameRoute,
    dictByNameRoute,
    dagConfigNamesRoute,
    deleteRoute,
    upsertRoute,
    filenameRoutes,
    dagGenerateRoute,
    dagDeployRoute,
    yamlValidateRoute,
    upsertYamlRoute,
    dagFolderContentRoute,
    dagFileContentRoute,
    loginRoute,
    dagFileDeleteContentRoute,
    dagBackfillRoute,
    dagDryRunRoute,
    dagRunRoute,
    dagTargetOrchestrator,
    downloadDagsRoute,
    uploadDagsRoute,
    taskSchedulesRoute,
    tableSchedulesRoute,
    allSchedules,
    updateTableSchedule,
    updateTaskSchedule
  )
}
