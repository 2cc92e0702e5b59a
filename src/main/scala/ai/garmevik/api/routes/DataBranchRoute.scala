/*
 * Exposes two secured endpoints at databranch/current: a POST that stores a branch as an
 * environment setting and returns session cookies carrying it, and a GET that reads it from the
 * session. Exceptions in either become error results via Try and toFutureEither.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.model.SessionData
import ai.garmevik.api.services.SettingsService
import ai.garmevik.api.utils.CookieUtils

import sttp.tapir.json.jackson.TapirJackson.*
import sttp.tapir.*
import sttp.tapir.generic.auto.*
import scala.util.Try

class DataBranchRoute extends SlkRoute {
  val settingsService = new SettingsService()

  private val dataBranchEndpoint = secureEndpoint
    .in("databranch")
    .tags(List("databranch"))

  private val setDataBranchEndpoint =
    dataBranchEndpoint.post
      .in("current")
      .description("set current Data Branch")
      .in(jsonBody[String].description("Set Data Branch request"))
      .out(setCookies)
      .serverLogic(session =>
        branch =>
          Try {
            // Stores the branch under the session's environment, or under the literal "None" when
            // there is none; Option(branch) turns a null body into None.
            settingsService.upsertEnvProperty(
              SessionData.DATA_BRANCH_FIELD,
              Option(branch),
              session.env().getOrElse("None")
            )(session.settings())
            // The cookies are built from this updated copy, so the client receives the new branch;
            // the result of the refresh call below is discarded.
            val updatedSession = session.withDataBranch(branch)
            session.settings(refresh = true)
            CookieUtils.sessionCookies(updatedSession)
          }.toFutureEither
      )

  private val getDataBranchEndpoint =
    dataBranchEndpoint.get
      .in("current")
      .description("get current Data Branch")
      .out(jsonBody[String].description("Current Data Branch"))
      .serverLogic(session =>
        _ =>
          Try {
            // Returns the string "None", not an empty body, when no branch is set.
            session.dataBranch().getOrElse("None")
          }.toFutureEither
      )

  val routes = Seq(
    setDataBranchEndpoint,
    getDataBranchEndpoint
  )
}
