/*
 * Declares the Tapir endpoints under "settings" that read and change a project's settings:
 * environments and their variables, properties, connections and templates, DuckDB secrets, the
 * application YAML, schedule presets, refs, DuckDB mode and the platform. Each endpoint is paired
 * with a private logic function that takes the SessionData produced by secureEndpoint and returns
 * a function from the request input to toFutureEither of a settingsService call, usually given
 * session.settings() as a second argument list. Most writes first run assertUserHasEnoughSpace,
 * then call the service, then often call session.settings(refresh = true) so later reads in the
 * session see the change. Handlers that switch the environment or the DuckDB mode answer with
 * cookies built from an updated copy of the session. The route values are gathered in routes at
 * the end.
 */
package ai.garmevik.api.routes
import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.EnvProps
import ai.garmevik.api.model._
import ai.garmevik.api.services.SettingsService
import ai.garmevik.api.utils.CookieUtils.sessionCookies
import ai.garmevik.api.utils.{CookieUtils, MultiDbUtils}
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.extract.JdbcDbUtils
import ai.garmevik.schema.model._
import com.fasterxml.jackson.databind.JsonNode
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._

import scala.util.{Success, Try}

class SettingsRoute() extends SlkRoute {

  /**
   * One SettingsService instance shared by every handler of this route object; project and user
   * are passed per call, not held here.
   */
  val settingsService = new SettingsService()

  /** Every project settings route sits under "settings" behind the secure endpoint.
    */
  val endpoint = secureEndpoint.in("settings").withTag("Settings")

  /** Test a connection.
    */
  private def testConnectionLogic(session: SessionData) =
    (input: (String, ConnectionInfo)) =>
      input match {
        case (connectionName, conn) =>
          // Project area path for the current user and project, turned into a string and passed to
          // the test as its root.
          val root =
            ai.garmevik.api.utils.ProjectArea
              .project(session.currentUserId(), session.projectId())
              .toString
          // This is the only handler here that asks for settings with forceNonLocalMode = true;
          // the connection is first converted by MultiDbUtils with the session's Snowflake user.
          settingsService
            .testConnection(
              connectionName,
              MultiDbUtils.fromConnectionInfo(conn, session.snowflakeUser(), session),
              session.accountUserAndAccessToken(),
              root,
              session.env(),
              session.currentUserId(),
              session.projectId()
            )(session.settings(forceNonLocalMode = true))
            .toFutureEither()
      }

  /** @return
    *   the API Mode
    */
  private def apiModeLogic(input: Unit) =
    // Reads only the API configuration, not a session, which lets apiModeRoute serve it from the
    // unsecure endpoint; Try turns any failure while reading the config into an error result.
    Try(
      ApiMode(
        apiSettings.apiConfig.apiMode,
        apiSettings.apiConfig.appType,
        apiSettings.apiConfig.saasDuckdbMode
      )
    )
      .toFutureEither()

  /** Get General Settings
    */
  private def getGeneralLogic(session: SessionData) =
    (_: Unit) =>
      // The project is looked up by current user and project id, with the session settings passed
      // in the second argument list.
      settingsService
        .general(session.currentUserId(), session.projectId())(session.settings())
        .toFutureEither()

  /** Get Session data
    */
  private def getSessionDataLogic(sessionData: SessionData) =
    (_: Unit) => Try(sessionData.data.toMap).toFutureEither()

  /** Get Schedule Presets
    */
  private def getSchedulePresetsLogic(session: SessionData) =
    (_: Unit) => settingsService.schedulePresets()(session.settings()).toFutureEither()

  /** Set Schedule Presets
    */
  private def setSchedulePresetsLogic(session: SessionData) =
    (schedules: Map[String, String]) => {
      // Order matters: space check, then the write, then the settings reload, then the answer; the
      // reload runs whatever result holds, since result is not inspected first.
      assertUserHasEnoughSpace(session.currentUserId())
      val result = settingsService.setSchedulePresets(schedules)(session.settings())
      session.settings(refresh = true) // reload settings after update
      result.toFutureEither()
    }

  /** Get Duck DB Mode
    */
  private def getDuckDbModeLogic(session: SessionData) =
    (_: Unit) =>
      // Both the session settings and the session's own DuckDB mode flag go to getDualMode in its
      // second argument list.
      settingsService.getDualMode()(session.settings(), session.duckDbMode()).toFutureEither()

  /** Set Duck DB Mode
    */
  private def setDuckDbModeLogic(session: SessionData) =
    (duckDbMode: Boolean) => {
      // When the API runs in SaaS DuckDB mode the request value is overridden: saasDuckdbMode true
      // with a body of false still gives mode true; otherwise the body value is used as sent.
      val mode = if (apiSettings.apiConfig.saasDuckdbMode) true else duckDbMode
      // The mode is stored for this project and user and also copied into a new session, so the
      // stored mode and the cookie agree; no space check is made here.
      settingsService.setDualMode(session.projectId(), session.currentUserId(), mode)
      val updatedSession = session.withDuckDbMode(mode)
      // Cookies come from the updated session, so the client's session carries the new mode; Try
      // turns a failure while building them into an error result.
      Try(CookieUtils.sessionCookies(updatedSession)).toFutureEither()
    }

  /** Get source from file
    */
  private def getSourceLogic(session: SessionData) =
    (_: Unit) => settingsService.source(session.currentUserId(), session.projectId()).toFutureEither()

  /** Get the access of the current user on the project
    */
  private def getAccessLogic(session: SessionData) =
    (_: Unit) => settingsService.access(session.currentUserId(), session.projectId()).toFutureEither()

  /** Get the project properties, optionally for the given env.
    */
  private def getPropertiesLogic(session: SessionData) =
    (envName: Option[String]) =>
      // The optional env query parameter is passed as it stands; absent means None is given to the
      // service.
      settingsService.properties(session.projectId(), envName)(session.settings()).toFutureEither()

  /** Set the project properties.
    */
  private def postPropertiesLogic(session: SessionData) =
    (envProps: EnvProps) => {
      assertUserHasEnoughSpace(session.currentUserId())
      Try {
        // The service result is turned into text with toString and sent as the plain-text body of
        // postPropertiesRoute; no settings reload follows here.
        settingsService.setSlkProjectProperties(session.projectId(), envProps).toString()
      }.toFutureEither()
    }

  /** Get the list of environments and the list of variables associated with each environment.
    * The DuckDB connection pool is cleared first.
    */
  private def listEnvsLogic(session: SessionData) =
    (_: Unit) => {
      // The DuckDB connection pool is cleared on every listing, before the settings are read.
      JdbcDbUtils.GarmevikConnectionPool.clearDuckdbPool()
      settingsService.envs()(session.settings()).toFutureEither()
    }

  /** Set the list of environments and the list of variables associated with each environment.
    */
  private def postEnvsLogic(session: SessionData) =
    (envs: Map[String, Map[String, String]]) => {
      // Same order as the schedule presets write: space check, write, reload, answer, with the
      // reload done whatever result holds.
      assertUserHasEnoughSpace(session.currentUserId())
      val result = settingsService.setEnvs(envs)(session.settings())
      session.settings(refresh = true) // reload settings after update
      result.toFutureEither()
    }

  /** Get the list of environments name
    */
  private def listEnvNamesLogic(session: SessionData) =
    (_: Unit) => settingsService.envNames()(session.settings()).toFutureEither()

  /** Get the variables of the given env; "None" stands for the default env.
    */
  private def getEnvLogic(session: SessionData) =
    (envName: String) => {
      // The literal path segment "None" becomes "", so GET env/None calls env("") while env/dev
      // calls env("dev").
      val envNameOrDefault = if (envName == "None") "" else envName
      val envDesc = settingsService.env(envNameOrDefault)(session.settings())
      envDesc.toFutureEither()
    }

  /**
   * A session with no env answers the text "None", the same token getEnv and delEnv accept, so a
   * client can send the value back as it received it.
   */
  private def getCurrentEnvLogic(session: SessionData) =
    (_: Unit) => Try(session.env().getOrElse("None")).toFutureEither()

  /** Check validity of project
    */
  private def checkValidityLogic(session: SessionData) =
    (_: Unit) =>
      // Validation messages of the current application, read from the session settings.
      settingsService.checkApplicationValidity()(session.settings()).toFutureEither()

  /** Delete the given env; "None" stands for the default env.
    */
  private def delEnvLogic(session: SessionData) =
    (envName: String) => {
      // Same "None" to "" mapping as getEnvLogic; deletion needs no space check and does not
      // reload settings.
      val envNameOrDefault = if (envName == "None") "" else envName
      settingsService.deleteEnv(envNameOrDefault)(session.settings()).toFutureEither()
    }

  /** Update the given env, or make it the session's current env when no description is given.
    */
  private def postEnvLogic(session: SessionData) =
    (input: (String, Option[EnvDesc])) =>
      // Two cases split on the optional body: a description updates that env's variables, while a
      // null body makes the named env the session's current one.
      input match {
        case (envName, env) =>
          assertUserHasEnoughSpace(session.currentUserId())
          env match {
            case Some(env) =>
              // The variables are written and settings reloaded; the cookies are then built from
              // the unchanged session, since the current env does not change here.
              settingsService.setEnv(envName, env)(session.settings())
              session.settings(refresh = true) // reload settings after update
              Try(sessionCookies(session)).toFutureEither()
            case None =>
              settingsService
                .setCurrentEnv(session.projectId(), envName)
                .map { _ =>
                  // This runs inside map, so it happens only after setCurrentEnv succeeds; the
                  // cookies carry the new env name, while the reload still goes through the
                  // original session object.
                  val updatedSession = session.withEnv(envName)
                  session.settings(refresh = true) // reload settings after update
                  sessionCookies(updatedSession)
                }
                .toFutureEither()
          }
      }

  /** Create an env and make it the session's env.
    */
  private def createEnvLogic(session: SessionData) =
    (envName: String) => {
      // The tuple (cookies, true) matches the two outputs of createEnvRoute, setCookies then a
      // JSON Boolean; the new env becomes the session's env, and no settings reload is made here.
      assertUserHasEnoughSpace(session.currentUserId())
      settingsService
        .createEnv(session.projectId(), envName)(session.settings())
        .map { _ =>
          val updatedSession = session.withEnv(envName)
          (sessionCookies(updatedSession), true)
        }
        .toFutureEither()
    }

  /** Get the refs
    */
  private def listRefsLogic(session: SessionData) =
    (_: Unit) => {
      // Table references from the current session settings.
      val result = settingsService.refs()(session.settings())
      result.toFutureEither()
    }

  /**
   * Stores the refs for the project, then reloads settings whatever the result, in the same order
   * as the other writes.
   */
  private def postRefsLogic(session: SessionData) =
    (refs: RefDesc) => {
      assertUserHasEnoughSpace(session.currentUserId())
      val result = settingsService.setRefs(session.projectId(), refs)(session.settings())
      session.settings(refresh = true) // reload settings after update
      result.toFutureEither()
    }

  /**
   * The schema does not depend on the session; the session argument is only there to fit
   * serverLogic.
   */
  private def jsonSchemaLogic(session: SessionData) =
    (_: Unit) => settingsService.jsonSchema().toFutureEither()

  /**
   * Removes the named connection from the session settings, with no space check and no reload.
   */
  private def deleteConnectionLogic(session: SessionData) =
    (connectionName: String) =>
      settingsService.deleteConnection(connectionName)(session.settings()).toFutureEither()

  /** Save connection
    *
    * Add or update a connection; the authenticator defaults to user/password.
    */
  private def upsertConnectionLogic(session: SessionData) =
    (input: (String, ConnectionInfo)) =>
      // The project must exist: if SlkProject.byId finds nothing an IllegalArgumentException is
      // thrown from the handler before any write.
      input match {
        case (name, connection) =>
          assertUserHasEnoughSpace(session.currentUserId())
          val project = SlkProject
            .byId(session.projectId())
            .getOrElse(
              throw new IllegalArgumentException(s"Project with id ${session.projectId()} not found")
            )
          // The project's AES key, looked up by project id, is handed to upsertConnection with the
          // connection.
          val aesSecretKey = SlkProject.aesSecretKey(project.id);
          // An options map without "authenticator", such as one holding only a url, gains
          // "authenticator" -> "user/password"; a map that already has the key keeps its value,
          // whatever it is.
          val updatedConnection =
            if (connection.options.get("authenticator").isDefined)
              connection
            else
              connection.copy(options =
                connection.options.updated("authenticator", "user/password")
              )
          val result =
            settingsService
              .upsertConnection(name, updatedConnection, aesSecretKey)(session.settings())
          // Settings are reloaded after the upsert whatever its result, before the answer is
          // built.
          session.settings(refresh = true) // reload settings after update
          result.toFutureEither()
      }

  /** List connections
    *
    * @return
    *   the connections by name
    */
  private def listConnectionsLogic(session: SessionData) =
    (ducks: Option[String]) => {
      // The ducks query is split on commas with no trimming: "a,b" gives Some(List("a", "b")), "a,
      // b" gives "a" and " b", and an absent parameter stays None.
      val connectionsMap =
        settingsService.connections(ducks.map(_.split(",").toList))(session.settings())
      connectionsMap.toFutureEither()
    }

  /** Get configuration
    */
  private def getConfigLogic(session: SessionData) =
    (cfg: String) => settingsService.config(cfg)(session.settings()).toFutureEither()

  /** Get the application, the default one when requested.
    */
  private def getApplicationLogic(session: SessionData) =
    (default: Option[Boolean]) =>
      // A missing default query parameter counts as false, so the project's own application is
      // returned.
      settingsService
        .getApplication(default.getOrElse(false))(session.settings())
        .toFutureEither()

  /* Connection templates */

  private def connectionTemplatesLogic(session: SessionData) =
    (_: Unit) => settingsService.connectionTemplates()(session.settings()).toFutureEither()


  /**
   * Variables used by the named connection template, read from the session settings.
   */
  private def connectionTemplateVarsLogic(session: SessionData) =
    (connectionName: String) =>
      settingsService.connectionTemplateVars(connectionName)(session.settings()).toFutureEither()

  /** Save the application. Settings are reloaded only when validation reports no error.
    */
  private def postApplicationLogic(session: SessionData) =
    (application: String) => {
      // The YAML is validated with the session's env; the answer is res whatever it holds, so the
      // client sees every warning and error message.
      assertUserHasEnoughSpace(session.currentUserId())
      val res = settingsService.setApplication(application, session.env())(session.settings())
      res match {
        // Reload only on success with no Error severity: [Warning] reloads, [Warning, Error] does
        // not, and neither does a failure.
        case Success(warningsAndErrors)
            if !warningsAndErrors.exists(_.severity == Severity.Error) =>
          session.settings(refresh = true) // reload settings after update
        case _ =>
      }
      res.toFutureEither()
    }

  /** Update the DAG refs.
    */
  private def postUpdateDagRefsLogic(session: SessionData) =
    (dagRefs: Map[String, String]) => {
      // Stores the DAG config per load or transform, then reloads settings whatever the result.
      assertUserHasEnoughSpace(session.currentUserId())
      val result = settingsService.updateDagRefs(dagRefs)(session.settings())
      session.settings(refresh = true) // reload settings after update
      result.toFutureEither()
    }

  /** Delete platform
    */
  private def deletePlatformLogic(session: SessionData) =
    (_: Unit) => {
      // The admin check runs before the space check, so a non-admin gets an AssertionError and
      // nothing is deleted.
      assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
      assertUserHasEnoughSpace(session.currentUserId())
      // Platform calls take no session settings; the JSON Int the service returns is what
      // deletePlatformRoute sends back.
      val res = settingsService.deletePlatform()
      res.toFutureEither()
    }

  /** Save the platform (admin only)
    */
  private def postPlatformLogic(session: SessionData) =
    (application: SlkPlatform) => {
      // Same order as the delete: admin check, then space check, then the upsert, whose Int is
      // returned as JSON.
      assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
      assertUserHasEnoughSpace(session.currentUserId())
      val res = settingsService.upsertPlatform(application)
      res.toFutureEither()
    }

  /** Load the platform with its secrets redacted (admin only)
    */
  private def loadPlatformLogic(session: SessionData) =
    (_: Unit) => {
      assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
      // Only an admin may load; nothing is written, so no space check is made.
      settingsService
        .loadPlatform()
        .map {
          // A stored platform is sent redacted; with none stored an SlkPlatform of three empty
          // strings is sent instead, so the endpoint still answers with a JSON object.
          case Some(platform) => platform.redact()
          case None           => SlkPlatform("", "", "")
        }
        .toFutureEither()
    }

  /**
   * The plain-text body, a CREATE SECRET statement, is passed to the service as received.
   */
  private def createDuckDBSecretLogic(session: SessionData) =
    (secret: String) => {
      assertUserHasEnoughSpace(session.currentUserId())
      val result =
        settingsService
          .createDuckDBSecret(secret)(session.settings())
      result.toFutureEither()
    }

  private def listDuckDBSecretsLogic(session: SessionData) =
    (_: Unit) => {
      // The secrets are turned into a Jackson tree with the shared jsonMapper, which lets
      // listDuckDBSecretsRoute declare a JsonNode body whatever type the service returns.
      val result =
        settingsService
          .listDuckDBSecrets()(session.settings())
          .map(secrets => SlkApiSettings.jsonMapper.valueToTree[JsonNode](secrets))
      result.toFutureEither()
    }

  // ////////////////////////////////////////
  // /// Endpoints
  // ////////////////////////////////////////

  val listEnvsRoute = endpoint.get
    .in("envs")
    .out(jsonBody[Map[String, Map[String, String]]])
    .description("Variables by name, each with its value per environment")
    .serverLogic(listEnvsLogic)

  /**
   * The body has the same shape that listEnvsRoute returns, so a client can read the map, edit it
   * and post it back.
   */
  val postEnvsRoute = endpoint.post
    .in("envs")
    .in(jsonBody[Map[String, Map[String, String]]].description("Variables by name, each with its value per environment"))
    .description("Set the variables of all environments")
    .serverLogic(postEnvsLogic)

  val listEnvNamesRoute = endpoint.get
    .in("env-names")
    .out(jsonBody[List[String]])
    .description("Names of the environments")
    .serverLogic(listEnvNamesLogic)

  val getEnvRoute = endpoint.get
    .in("env")
    .in(path[String]("envName").description("Environment name, None for the default one"))
    .out(jsonBody[EnvDesc])
    .description("Variables of an environment")
    .serverLogic(getEnvLogic)

  /**
   * Same path as getEnvRoute but with POST; a JSON null body decodes to None, which switches the
   * current env instead of updating variables.
   */
  val postEnvRoute = endpoint.post
    .in("env")
    .in(path[String]("envName").description("Environment name, None for the default one"))
    .in(jsonBody[Option[EnvDesc]].description("New variables, or null to make it the current environment"))
    .out(setCookies)
    .description("Update an environment or make it the current one")
    .serverLogic(postEnvLogic)

  /**
   * DELETE on env/{envName}, with "None" for the default env as in getEnvRoute.
   */
  val delEnvRoute = endpoint.delete
    .in("env")
    .in(path[String]("envName").description("Environment name, None for the default one"))
    .description("Delete an environment")
    .serverLogic(delEnvLogic)

  /**
   * Path is create-env/{envName}; the two outputs are filled from the (cookies, Boolean) tuple
   * that createEnvLogic returns.
   */
  val createEnvRoute = endpoint.post
    .in("create-env")
    .in(path[String]("envName").description("Name of the new environment"))
    .out(setCookies)
    .out(jsonBody[Boolean])
    .description("Create an environment and make it the current one")
    .serverLogic(createEnvLogic)

  /**
   * Plain-text answer, "None" when the session has no env.
   */
  val getCurrentEnvRoute = endpoint.get
    .in("current-env")
    .out(plainBody[String])
    .description("Current environment of the session, None for the default one")
    .serverLogic(getCurrentEnvLogic)

  /**
   * GET properties with an optional env query; the answer is a JSON array of EnvProps.
   */
  val getPropertiesRoute = endpoint.get
    .in("properties")
    .in(query[Option[String]]("env").description("Environment name"))
    .out(jsonBody[Array[EnvProps]])
    .description("Project properties")
    .serverLogic(getPropertiesLogic)

  /**
   * The answer is the plain text built by toString in postPropertiesLogic.
   */
  val postPropertiesRoute = endpoint.post
    .in("properties")
    .in(jsonBody[EnvProps])
    .out(plainBody[String])
    .description("Set the project properties of an environment")
    .serverLogic(postPropertiesLogic)

  /**
   * Connections by name, optionally narrowed by the comma-separated ducks query.
   */
  val listConnectionsRoute = endpoint.get
    .in("connections")
    .in(query[Option[String]]("ducks").description("Comma separated connection names"))
    .out(jsonBody[Map[String, ConnectionInfo]])
    .description("Connections by name")
    .serverLogic(listConnectionsLogic)

  /**
   * Path connections/{connectionName} plus the JSON body gives the (name, ConnectionInfo) tuple
   * that upsertConnectionLogic matches on.
   */
  val upsertConnectionRoute = endpoint.post
    .in("connections")
    .in(path[String]("connectionName"))
    .in(jsonBody[ConnectionInfo])
    .description("Add or update a connection")
    .serverLogic(upsertConnectionLogic)

  /**
   * DELETE on the same path as the upsert.
   */
  val deleteConnectionRoute = endpoint.delete
    .in("connections")
    .in(path[String]("connectionName"))
    .description("Delete a connection")
    .serverLogic(deleteConnectionLogic)

  /**
   * Path connections/{connectionName}/test with a JSON body; the name and body reach
   * testConnectionLogic as one tuple.
   */
  val testConnectionRoute = endpoint.post
    .in("connections")
    .in(path[String]("connectionName"))
    .in("test")
    .in(jsonBody[ConnectionInfo])
    .description("Test a connection")
    .serverLogic(testConnectionLogic)

  /**
   * Templates keyed by name, in the same ConnectionInfo shape as real connections.
   */
  val connectionTemplatesRoute = endpoint.get
    .in("connection-templates")
    .out(jsonBody[Map[String, ConnectionInfo]])
    .description("Connection templates by name")
    .serverLogic(connectionTemplatesLogic)

  /**
   * Path connection-templates/{connectionName}/vars, answered as an EnvDesc.
   */
  val connectionTemplateVarsRoute = endpoint.get
    .in("connection-templates")
    .in(path[String]("connectionName"))
    .in("vars")
    .out(jsonBody[EnvDesc])
    .description("Variables used by a connection template")
    .serverLogic(connectionTemplateVarsLogic)

  /**
   * The body is plain text, not JSON, since it is a statement handed to DuckDB.
   */
  val createDuckDBSecretRoute = endpoint.post
    .in("duckdb-secrets")
    .in(plainBody[String].description("CREATE SECRET statement"))
    .description("Create a persistent DuckDB secret")
    .serverLogic(createDuckDBSecretLogic)

  /**
   * JSON body built by the jsonMapper conversion in listDuckDBSecretsLogic.
   */
  val listDuckDBSecretsRoute = endpoint.get
    .in("duckdb-secrets")
    .out(jsonBody[JsonNode])
    .description("Persistent DuckDB secrets")
    .serverLogic(listDuckDBSecretsLogic)

  /**
   * Application YAML as plain text; the default query parameter picks the default application.
   */
  val getApplicationRoute = endpoint.get
    .in("application")
    .in(query[Option[Boolean]]("default").description("The default application instead of the project one"))
    .out(plainBody[String])
    .description("Application file in YAML")
    .serverLogic(getApplicationLogic)

  /**
   * The answer lists the validation messages, errors included, even when settings were not
   * reloaded.
   */
  val postApplicationRoute = endpoint.post
    .in("application")
    .in(plainBody[String].description("Application file in YAML"))
    .out(jsonBody[List[ValidationMessage]])
    .description("Save the application file")
    .serverLogic(postApplicationLogic)

  /**
   * Validity messages of the current application, in the same List shape as postApplicationRoute.
   */
  val checkValidityRoute = endpoint.get
    .in("check-validity")
    .out(jsonBody[List[ValidationMessage]])
    .description("Check validity of the application")
    .serverLogic(checkValidityLogic)

  /**
   * The config path segment picks which part of the configuration is returned as YAML.
   */
  val getConfigRoute = endpoint.get
    .in("config")
    .in(path[String]("config").description("engines, general, audit, expectations, ..."))
    .out(plainBody[String])
    .description("Part of the configuration in YAML")
    .serverLogic(getConfigLogic)

  /**
   * stringJsonBody sends the schema text as JSON without decoding it first.
   */
  val jsonSchemaRoute = endpoint.get
    .in("json-schema")
    .out(stringJsonBody)
    .description("JSON schema of the YAML files")
    .serverLogic(jsonSchemaLogic)

  /**
   * Schedule presets by name, as the map that setSchedulePresetsRoute accepts.
   */
  val getSchedulePresetsRoute = endpoint.get
    .in("schedule-presets")
    .out(jsonBody[Map[String, String]])
    .description("Schedule presets by name")
    .serverLogic(getSchedulePresetsLogic)

  /**
   * The body maps preset names to cron expressions.
   */
  val setSchedulePresetsRoute = endpoint.post
    .in("schedule-presets")
    .in(jsonBody[Map[String, String]].description("Cron expressions by name"))
    .description("Set the schedule presets")
    .serverLogic(setSchedulePresetsLogic)

  /**
   * GET refs answered as a RefDesc.
   */
  val listRefsRoute = endpoint.get
    .in("refs")
    .out(jsonBody[RefDesc])
    .description("Table references")
    .serverLogic(listRefsLogic)

  /**
   * POST refs with a RefDesc body and no output body.
   */
  val postRefsRoute = endpoint.post
    .in("refs")
    .in(jsonBody[RefDesc])
    .description("Set the table references")
    .serverLogic(postRefsLogic)

  /**
   * The body maps each load or transform to its DAG config.
   */
  val postUpdateDagRefsRoute = endpoint.post
    .in("dag-refs")
    .in(jsonBody[Map[String, String]].description("DAG config by load or transform"))
    .description("Update the DAG refs")
    .serverLogic(postUpdateDagRefsLogic)

  /**
   * Answers a DualMode built from the settings and the session's flag.
   */
  val getDuckDbModeRoute = endpoint.get
    .in("duckdb-mode")
    .out(jsonBody[DualMode])
    .description("DuckDB mode of the project")
    .serverLogic(getDuckDbModeLogic)

  /**
   * Returns only cookies; the stored mode may differ from the body when SaaS DuckDB mode is on.
   */
  val setDuckDbModeRoute = endpoint.post
    .in("duckdb-mode")
    .in(jsonBody[Boolean])
    .out(setCookies)
    .description("Set the DuckDB mode of the project")
    .serverLogic(setDuckDbModeLogic)

  /**
   * GET platform, answered with the redacted or empty SlkPlatform.
   */
  val loadPlatformRoute = endpoint.get
    .in("platform")
    .out(jsonBody[SlkPlatform])
    .description("Platform settings, secrets redacted (admin only)")
    .serverLogic(loadPlatformLogic)

  /**
   * The platform posted here is stored as sent; only loading redacts it.
   */
  val postPlatformRoute = endpoint.post
    .in("platform")
    .in(jsonBody[SlkPlatform])
    .out(jsonBody[Int])
    .description("Save the platform settings (admin only)")
    .serverLogic(postPlatformLogic)

  /**
   * DELETE platform, answered with the Int from the service.
   */
  val deletePlatformRoute = endpoint.delete
    .in("platform")
    .out(jsonBody[Int])
    .description("Delete the platform settings (admin only)")
    .serverLogic(deletePlatformLogic)

  /**
   * Built on unsecureEndpoint, so the "settings" path segment and the tag are repeated here by
   * hand, and the logic takes Unit rather than a session.
   */
  val apiModeRoute = unsecureEndpoint.get
    .in("settings")
    .in("api-mode")
    .tags(List("Settings"))
    .out(jsonBody[ApiMode])
    .description("API mode, application type and SaaS DuckDB mode")
    .serverLogic(apiModeLogic)

  /**
   * Session contents as a string map, via sessionData.data.toMap.
   */
  val getSessionDataRoute = endpoint.get
    .in("session-data")
    .out(jsonBody[Map[String, String]])
    .description("Data held in the session")
    .serverLogic(getSessionDataLogic)

  /**
   * Answers the project as an SlkProject.
   */
  val getGeneralRoute = endpoint.get
    .in("general")
    .out(jsonBody[SlkProject])
    .description("General settings: the project")
    .serverLogic(getGeneralLogic)

  /**
   * Answers the project as an SlkProject, like getGeneralRoute, but through
   * settingsService.source.
   */
  val getSourceRoute = endpoint.get
    .in("source")
    .out(jsonBody[SlkProject])
    .description("The project, if the user is one of its members")
    .serverLogic(getSourceLogic)

  /**
   * Current user's access on the project.
   */
  val getAccessRoute = endpoint.get
    .in("access")
    .out(jsonBody[SlkProjectAccess])
    .description("Access of the current user on the project")
    .serverLogic(getAccessLogic)

  /**
   * All 38 route values defined above; a new endpoint has to be added here as well to be part of
   * routes.
   */
  val routes = Seq(
    listEnvsRoute,
    postEnvsRoute,
    listEnvNamesRoute,
    getEnvRoute,
    postEnvRoute,
    delEnvRoute,
    createEnvRoute,
    getCurrentEnvRoute,
    getPropertiesRoute,
    postPropertiesRoute,
    listConnectionsRoute,
    upsertConnectionRoute,
    deleteConnectionRoute,
    testConnectionRoute,
    connectionTemplatesRoute,
    connectionTemplateVarsRoute,
    createDuckDBSecretRoute,
    listDuckDBSecretsRoute,
    getApplicationRoute,
    postApplicationRoute,
    checkValidityRoute,
    getConfigRoute,
    jsonSchemaRoute,
    getSchedulePresetsRoute,
    setSchedulePresetsRoute,
    listRefsRoute,
    postRefsRoute,
    postUpdateDagRefsRoute,
    getDuckDbModeRoute,
    setDuckDbModeRoute,
    loadPlatformRoute,
    postPlatformRoute,
    deletePlatformRoute,
    apiModeRoute,
    getSessionDataRoute,
    getGeneralRoute,
    getSourceRoute,
    getAccessRoute
  )
}
