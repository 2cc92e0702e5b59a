/*
 * Exposes expectation features as three authenticated tapir endpoints sharing one path prefix and
 * tag. Each handler takes the session from secureEndpoint, passes its settings to one shared
 * ExpectationService, and converts the result with toFutureEither.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.services.{ExpectationService, RunExpectationsRequest}
import ai.garmevik.job.metrics.ExpectationReport
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson._

class ExpectationRoutes() extends SlkRoute {
  private val service = new ExpectationService()
  /**
   * Adds the "expectations" segment after secureEndpoint's own inputs, so the routes end in
   * expectations/categories, expectations/expectations and expectations/run.
   */
  private val endpoint = secureEndpoint.in("expectations").withTag("Expectations")

  private val categoriesRoute = endpoint.get
    .in("categories")
    .out(jsonBody[List[String]])
    .description("All expectation categories")
    .serverLogic(session => { _ =>
      service.categories(session.settings()).toFutureEither
    })

  private val expectationsRoute = endpoint.get
    .in("expectations")
    .in(query[String]("category").description("Expectation category"))
    .out(jsonBody[List[String]])
    .description("All expectation in category")
    .serverLogic(session => { category =>
      service.expectationDefinitions(category)(session.settings()).toFutureEither
    })

  private val runExpectationsRoute = endpoint.post
    .in("run")
    .in(
      jsonBody[RunExpectationsRequest].description("Map of expectation name to column name")
    )
    .out(
      jsonBody[List[ExpectationReport]].description("Map of expectation name to success/failure")
    )
    .description("Run expectations on a dataset")
    .serverLogic(session => { request =>
      // Only this call also passes the account, user and access token from the session.
      service
        .runExpectations(request, session.accountUserAndAccessToken())(session.settings())
        .toFutureEither
    })

  val routes = Seq(
    categoriesRoute,
    expectationsRoute,
    runExpectationsRoute
  )
}
