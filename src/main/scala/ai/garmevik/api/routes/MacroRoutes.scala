/*
 * Exposes macro management as HTTP endpoints under a "macro" path built on secureEndpoint, each
 * delegating to one shared MacrosService. Every handler gets its settings from the session value
 * passed to serverLogic, supplies them as the service call's second argument list, and converts
 * the result with toFutureEither.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.{MacroParams, MacrosService}
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson.jsonBody

class MacroRoutes(settings: SlkApiSettings) extends SlkRoute {

  val service = new MacrosService()

  /**
   * Shared prefix: each route appends its own segment after "macro", so listing is GET
   * macro/configs.
   */
  private val macroEndpoint = secureEndpoint
    .in("macro")
    .withTag("macro")

  private val listMacrosRoute = macroEndpoint
    .in("configs")
    .get
    .out(jsonBody[List[String]].description("List of macros"))
    .serverLogic(session => _ => service.listMacros()(session.settings()).toFutureEither)

  /**
   * The name comes from the "macro" query parameter, so GET macro/config?macro=foo calls
   * loadMacro("foo").
   */
  private val loadMacroRoute = macroEndpoint
    .in("config")
    .in(query[String]("macro").description("Macro Name"))
    .get
    .out(jsonBody[String].description("Macro content"))
    .serverLogic(session =>
      macroName => {
        service.loadMacro(macroName)(session.settings()).toFutureEither
      }
    )

  /**
   * Only the body's name is passed on; any content in the body is ignored here.
   */
  private val addNewMacroRoute =
    macroEndpoint
      .in("macro")
      .description("Add a new configuration for macroion")
      .post
      .in(jsonBody[MacroParams].description("Macro Name"))
      .serverLogic(session =>
        macroParams => service.addNewMacro(macroParams.name)(session.settings()).toFutureEither
      )

  /**
   * The macro/config path is shared with load and upsert, and the HTTP method selects the action:
   * GET loads, DELETE deletes, PUT upserts.
   */
  private val deleteMacroRoute =
    macroEndpoint
      .in("config")
      .description("Delete an existing configuration for macroion")
      .delete
      .in(jsonBody[MacroParams].description("Macro Name"))
      .serverLogic(session =>
        macroParams => service.deleteMacro(macroParams.name)(session.settings()).toFutureEither
      )

  /**
   * An absent content becomes "", so a body holding only a name upserts the macro with empty
   * content.
   */
  private val upsertMacroRoute =
    macroEndpoint
      .in("config")
      .description("Upsert an existing configuration for macroion")
      .put
      .in(jsonBody[MacroParams].description("Macro Name and content"))
      .serverLogic(session =>
        macroParams =>
          service
            .upsertMacro(macroParams.name, macroParams.content.getOrElse(""))(session.settings())
            .toFutureEither
      )

  /**
   * Unlike upsert, content stays an Option, so validateMacro itself handles the absent case.
   */
  private val validateMacroRoute =
    macroEndpoint
      .in("validate")
      .description("Validate a macro content")
      .post
      .in(jsonBody[MacroParams].description("Macro Name and optional content"))
      .serverLogic(session =>
        macroParams =>
          service
            .validateMacro(macroParams.name, macroParams.content)(session.settings())
            .toFutureEither
      )

  /**
   * Only endpoints listed here are served, so a new route must also be added to this sequence.
   */
  lazy val routes = Seq(
    addNewMacroRoute,
    deleteMacroRoute,
    upsertMacroRoute,
    listMacrosRoute,
    loadMacroRoute,
    validateMacroRoute
  )

}
