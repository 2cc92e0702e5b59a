package ai.garmevik.api.routes
import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.EnvProps
import ai.garmevik.api.model._
import ai.garmevik.api.utils.CookieUtils.sessionCookies
import ai.garmevik.api.utils.{CookieUtils, MultiDbUtils}
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.extract.JdbcDbUtils
import ai.garmevik.schema.model._
import com.fasterxml.jackson.databind.JsonNode

import scala.util.{Success, Try}

class SettingsRoute() extends SlkRoute {

  /** Test a connection.
    */
  private def anonfunTestConnectionRoute2(x: Map[String, String]) =
    // Each key maps to itself, so the result has the same entries as x.
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunTestConnectionRoute11(session: SessionData) =
    (input: (String, ConnectionInfo)) =>
      input match {
        case (connectionName, conn) =>
          val root =
            ai.garmevik.api.utils.ProjectArea
              .project(session.currentUserId(), session.projectId())
              .toString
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
  private def anonfunApiModeRoute4(session: Unit) =
    // Wrapping in Try turns an error while reading the API config into a failed result instead of
    // an exception.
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
  private def anonfunGetGeneralRoute24(session: SessionData) =
    (_: Unit) =>
      settingsService
        .general(session.currentUserId(), session.projectId())(session.settings())
        .toFutureEither()

  /** Get Session data
    */
  private def anonfunGetSessionDataRoute1(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunGetSessionDataRoute3(sessionData: SessionData) =
    (_: Unit) => Try(sessionData.data.toMap).toFutureEither()

  /** Get Schedule Presets
    */
  private def anonfunGetSchedulePresetsRoute1(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunGetSchedulePresetsRoute3(session: SessionData) =
    (_: Unit) => settingsService.schedulePresets()(session.settings()).toFutureEither()

  /** Set Schedule Presets
    */
  private def anonfunSetSchedulePresetsRoute1(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunSetSchedulePresetsRoute3(session: SessionData) =
    (schedules: Map[String, String]) => {
      // Checks the user's space before any write. If it throws, nothing is stored and settings are
      // not reloaded.
      assertUserHasEnoughSpace(session.currentUserId())
      val result = settingsService.setSchedulePresets(schedules)(session.settings())
      // The reload runs whatever setSchedulePresets returned, before the result is converted.
      session.settings(refresh = true) // reload settings after update
      result.toFutureEither()
    }

  /** Get Duck DB Mode
    */
  private def anonfunGetDuckDbModeRoute3(session: SessionData) =
    (_: Unit) =>
      settingsService.getDualMode()(session.settings(), session.duckDbMode()).toFutureEither()

  /** Set Duck DB Mode
    */
  private def anonfunSetDuckDbModeRoute1(session: SessionData) =
    (duckDbMode: Boolean) => {
      // In SaaS DuckDB mode the stored mode is always true, whatever the request asks for.
      val mode = if (apiSettings.apiConfig.saasDuckdbMode) true else duckDbMode
      settingsService.setDualMode(session.projectId(), session.currentUserId(), mode)
      val updatedSession = session.withDuckDbMode(mode)
      // The cookies are built from updatedSession, so the client receives the mode just stored
      // rather than the old one.
      Try(CookieUtils.sessionCookies(updatedSession)).toFutureEither()
    }

  /** Get source from file
    */
  private def anonfunGetSourceRoute24(session: SessionData) =
    (_: Unit) => settingsService.source(session.currentUserId(), session.projectId()).toFutureEither()

  /** Get the access of the current user on the project
    */
  private def anonfunGetAccessRoute2(session: SessionData) =
    (_: Unit) => settingsService.access(session.currentUserId(), session.projectId()).toFutureEither()

  /** Get the project properties, optionally for the given env.
    */
  private def anonfunGetPropertiesRoute14(session: SessionData) =
    (envName: Option[String]) =>
      settingsService.properties(session.projectId(), envName)(session.settings()).toFutureEither()

  /** Set the project properties.
    */
  private def anonfunPostPropertiesRoute14(session: SessionData) =
    (envProps: EnvProps) => {
      // Space is checked before the properties are written. The write result is returned as its
      // string form.
      assertUserHasEnoughSpace(session.currentUserId())
      Try {
        settingsService.setSlkProjectProperties(session.projectId(), envProps).toString()
      }.toFutureEither()
    }

  /** Get the list of environments and the list of variables associated with each environment.
    * The DuckDB connection pool is cleared first.
    */
  private def anonfunListEnvsRoute1(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }
  private def anonfunListEnvsRoute3(x: Map[String, Map[String, String]]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunListEnvsRoute5(session: SessionData) =
    (_: Unit) => {
      // Clears the DuckDB pool on every call, before envs() runs and even if it then fails.
      JdbcDbUtils.GarmevikConnectionPool.clearDuckdbPool()
      settingsService.envs()(session.settings()).toFutureEither()
    }

  /** Set the list of environments and the list of variables associated with each environment.
    */
  private def anonfunPostEnvsRoute1(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }
  private def anonfunPostEnvsRoute3(x: Map[String, Map[String, String]]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunPostEnvsRoute5(session: SessionData) =
    (envs: Map[String, Map[String, String]]) => {
      assertUserHasEnoughSpace(session.currentUserId())
      val result = settingsService.setEnvs(envs)(session.settings())
      // Reloads whatever setEnvs returned, so later reads in this session see the new envs.
      session.settings(refresh = true) // reload settings after update
      result.toFutureEither()
    }

  /** Get the list of environments name
    */
  private def anonfunListEnvNamesRoute1(session: SessionData) =
    (_: Unit) => settingsService.envNames()(session.settings()).toFutureEither()

  /** Get the variables of the given env; "None" stands for the default env.
    */
  private def anonfunGetEnvRoute1(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunGetEnvRoute5(session: SessionData) =
    (envName: String) => {
      // Only the exact string "None" selects the default env, which is passed on as an empty name.
      // Matching is case-sensitive, so "none" is taken as a real env name.
      val envNameOpt = if (envName == "None") "" else envName
      val envDesc = settingsService.env(envNameOpt)(session.settings())
      envDesc.toFutureEither()
    }

  private def anonfunGetCurrentEnvRoute1(session: SessionData) =
    (_: Unit) => Try(session.env().getOrElse("None")).toFutureEither()

  /** Check validity of project
    */
  private def anonfunCheckValidityRoute16(session: SessionData) =
    (_: Unit) =>
      settingsService.checkApplicationValidity()(session.settings()).toFutureEither()

  /** Delete the given env; "None" stands for the default env.
    */
  private def anonfunDelEnvRoute1(session: SessionData) =
    (envName: String) => {
      // Same "None" rule as the get handler: only the exact string maps to the default env.
      val envNameOpt = if (envName == "None") "" else envName
      settingsService.deleteEnv(envNameOpt)(session.settings()).toFutureEither()
    }

  /** Update the given env, or make it the session's current env when no description is given.
    */
  private def anonfunPostEnvRoute1(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunPostEnvRoute5(session: SessionData) =
    (input: (String, Option[EnvDesc])) =>
      input match {
        case (envName, env) =>
          assertUserHasEnoughSpace(session.currentUserId())
          env match {
            case Some(env) =>
              settingsService.setEnv(envName, env)(session.settings())
              session.settings(refresh = true) // reload settings after update
              // This branch does not switch env, so the cookies are built from the unchanged
              // session.
              Try(sessionCookies(session)).toFutureEither()
            case None =>
              settingsService
                .setCurrentEnv(session.projectId(), envName)
                .map { _ =>
                  val updatedSession = session.withEnv(envName)
                  // Runs inside map, so settings are reloaded and cookies issued only when
                  // setCurrentEnv succeeds.
                  session.settings(refresh = true) // reload settings after update
                  sessionCookies(updatedSession)
                }
                .toFutureEither()
          }
      }

  /** Create an env and make it the session's env.
    */
  private def anonfunCreateEnvRoute1(session: SessionData) =
    (envName: String) => {
      assertUserHasEnoughSpace(session.currentUserId())
      settingsService
        .createEnv(session.projectId(), envName)(session.settings())
        .map { _ =>
          // The new env becomes the session's env only after createEnv succeeds. The true in the
          // pair is returned unconditionally.
          val updatedSession = session.withEnv(envName)
          (sessionCookies(updatedSession), true)
        }
        .toFutureEither()
    }

  /** Get the refs
    */
  private def anonfunListRefsRoute11(session: SessionData) =
    (_: Unit) => {
      val result = settingsService.refs()(session.settings())
      result.toFutureEither()
    }

  private def anonfunPostRefsRoute11(session: SessionData) =
    (refs: RefDesc) => {
      assertUserHasEnoughSpace(session.currentUserId())
      val result = settingsService.setRefs(session.projectId(), refs)(session.settings())
      // Reloads after setRefs whatever its outcome.
      session.settings(refresh = true) // reload settings after update
      result.toFutureEither()
    }

  private def anonfunJsonSchemaRoute1(session: SessionData) =
    (_: Unit) => settingsService.jsonSchema().toFutureEither()

  private def anonfunDeleteConnectionRoute1(session: SessionData) =
    (connectionName: String) =>
      settingsService.deleteConnection(connectionName)(session.settings()).toFutureEither()

  /** Save connection
    *
    * Add or update a connection; the authenticator defaults to user/password.
    */
  private def anonfunUpsertConnection2(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunUpsertConnection11(session: SessionData) =
    (input: (String, ConnectionInfo)) =>
      input match {
        case (name, connection) =>
          assertUserHasEnoughSpace(session.currentUserId())
          // A missing project throws here, outside any Try, so it is raised from the handler
          // instead of becoming a failed result.
          val project = SlkProject
            .byId(session.projectId())
            .getOrElse(
              throw new IllegalArgumentException(s"Project with id ${session.projectId()} not found")
            )
          // The secret key is derived from the project id, so the connection is saved with that
          // project's key.
          val aesSecretKey = SlkProject.aesSecretKey(project.id);
          val updatedConnection =
            // The default is added only when the key is absent. Any value already present, even an
            // empty one, is kept.
            if (connection.options.get("authenticator").isDefined)
              connection
            else
              connection.copy(options =
                connection.options.updated("authenticator", "user/password")
              )
          val result =
            settingsService
              .upsertConnection(name, updatedConnection, aesSecretKey)(session.settings())
          session.settings(refresh = true) // reload settings after update
          result.toFutureEither()
      }

  /** List connections
    *
    * @return
    *   the connections by name
    */
  private def anonfunListConnectionsRoute2(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }
  private def anonfunListConnectionsRoute11(
    x: Map[String, ConnectionInfo]
  ) = x.map { case (k, v) => identity(k) -> v }

  private def anonfunListConnectionsRoute13(session: SessionData) =
    (ducks: Option[String]) => {
      val connectionsMap =
        // Splits on bare commas with no trimming, so "a, b" yields " b" and "a,,b" yields an empty
        // name. An absent parameter passes None.
        settingsService.connections(ducks.map(_.split(",").toList))(session.settings())
      connectionsMap.toFutureEither()
    }

  /** Get configuration
    */
  private def anonfunGetConfigRoute1(session: SessionData) =
    (cfg: String) => settingsService.config(cfg)(session.settings()).toFutureEither()

  /** Get the application, the default one when requested.
    */
  private def anonfunGetApplicatonRoute1(session: SessionData) =
    (path: Option[Boolean]) =>
      // A missing flag is treated as false.
      settingsService
        .getApplication(path.getOrElse(false))(session.settings())
        .toFutureEither()

  /* Connection templates */

  private def anonfunConnectionTemplatesRoute2(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }
  private def anonfunConnectionTemplatesRoute11(
    x: Map[String, ConnectionInfo]
  ) = x.map { case (k, v) => identity(k) -> v }

  private def anonfunConnectionTemplatesRoute13(session: SessionData) =
    (_: Unit) => settingsService.connectionTemplates()(session.settings()).toFutureEither()

  private def anonfunConnectionTemplateVarsRoute1(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunConnectionTemplateVarsRoute5(session: SessionData) =
    (connectionName: String) =>
      settingsService.connectionTemplateVars(connectionName)(session.settings()).toFutureEither()

  /** Save the application. Settings are reloaded only when validation reports no error.
    */
  private def anonfunPostApplicatonRoute16(session: SessionData) =
    (application: String) => {
      assertUserHasEnoughSpace(session.currentUserId())
      val res = settingsService.setApplication(application, session.env())(session.settings())
      res match {
        // Reloads only when the save succeeded and no entry has Error severity. Warnings alone
        // still reload, and a failed save leaves the cached settings untouched.
        case Success(warningsAndErrors)
            if !warningsAndErrors.exists(_.severity == Severity.Error) =>
          session.settings(refresh = true) // reload settings after update
        case _ =>
      }
      res.toFutureEither()
    }

  /** Update the DAG refs.
    */
  private def anonfunPostUpdateDagRefsRoute1(x: Map[String, String]) =
    x.map { case (k, v) => identity(k) -> v }

  private def anonfunPostUpdateDagRefsRoute3(session: SessionData) =
    (dagRefs: Map[String, String]) => {
      assertUserHasEnoughSpace(session.currentUserId())
      val result = settingsService.updateDagRefs(dagRefs)(session.settings())
      // Reloads after updateDagRefs whatever its outcome.
      session.settings(refresh = true) // reload settings after update
      result.toFutureEither()
    }

  /** Delete platform
    */
  private def anonfunDeletePlatform1(session: SessionData) =
    (_: Unit) => {
      // The admin check comes before the space check. A non-admin fails with an AssertionError and
      // never reaches deletePlatform.
      assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
      assertUserHasEnoughSpace(session.currentUserId())
      val res = settingsService.deletePlatform()
      res.toFutureEither()
    }

  /** Save the platform (admin only)
    */
  private def anonfunPostPlatform6(session: SessionData) =
    (application: SlkPlatform) => {
      // Admin check first, then the space check, then the write.
      assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
      assertUserHasEnoughSpace(session.currentUserId())
      val res = settingsService.upsertPlatform(application)
      res.toFutureEither()
    }

  /** Load the platform with its secrets redacted (admin only)
    */
  private def anonfunLoadPlatform6(session: SessionData) =
    (_: Unit) => {
      // Only the admin check applies because this route reads and does not write.
      assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
      settingsService
        .loadPlatform()
        .map {
          // Secrets are redacted before the platform leaves the server.
          case Some(platform) => platform.redact()
          // With no stored platform, an empty SlkPlatform is returned instead of a failure.
          case None           => SlkPlatform("", "", "")
        }
        .toFutureEither()
    }

  private def anonfunCreateDuckDBSecretRoute1(session: SessionData) =
    (secret: String) => {
      assertUserHasEnoughSpace(session.currentUserId())
      val result =
        settingsService
          .createDuckDBSecret(secret)(session.settings())
      result.toFutureEither()
    }

  private def anonfunListDuckDBSecretsRoute1(session: SessionData) =
    (_: Unit) => {
      val result =
        settingsService
          .listDuckDBSecrets()(session.settings())
          .map(secrets => SlkApiSettings.jsonMapper.valueToTree[JsonNode](secrets))
      result.toFutureEither()
    }
}
