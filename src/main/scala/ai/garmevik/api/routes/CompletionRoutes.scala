/*
 * Serves one secured GET endpoint at completion/names that returns the qualified names built by
 * CompletionService, computing them from the caller's session settings and handing the result to
 * TryToFutureEither to form the response.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.services.CompletionService
import ai.garmevik.schema.handlers.DomainWithNameOnly
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._

class CompletionRoutes extends SlkRoute {
  /**
   * One service instance is created with each CompletionRoutes object and is used by every request
   * this object handles.
   */
  val service = new CompletionService()

  /**
   * Base for the endpoints here: the secured endpoint from SlkRoute, extended with the completion
   * path segment and tag.
   */
  lazy val serviceEndpoint = secureEndpoint.in("completion").tags(List("completion"))

  val namesEndpoint =
    serviceEndpoint
      .tag("mcp")
      .in("names")
      .summary("List All Table Names for Autocomplete")
      .description("""Returns a comprehensive list of all table-like objects for autocomplete functionality.
        |
        |This endpoint aggregates names from multiple sources:
        |- **Schema tables**: Data ingestion table definitions (domain.table)
        |- **Task tables**: Transformation output tables (job.task)
        |- **External tables**: External data source references (external.table)
        |
        |All names are returned in qualified format: `domain_name.object_name`
        |
        |Examples:
        |- `sales.orders` - A schema table in the sales domain
        |- `analytics.daily_summary` - A task output table
        |- `external.legacy_customers` - An external table reference
        |
        |Ideal for building SQL editors, autocomplete features, or validation tools.""".stripMargin)
      .get
      .out(
        jsonBody[List[DomainWithNameOnly]]
          .description("List of all domains with their table/task/external names")
      )
      .serverLogic(sessionData =>
        _ => {
          // Settings come from the authenticated session, so the list is computed per caller; the
          // endpoint's empty input is ignored.
          val result = service.names()(sessionData.settings())
          TryToFutureEither(result).toFutureEither
        }
      )

  /**
   * Only namesEndpoint is listed, so any new endpoint must be added here too.
   */
  lazy val routes = Seq(namesEndpoint)
}
