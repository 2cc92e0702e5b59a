/*
 * Exposes a secured monitoring endpoint that reports data freshness. It builds a map from each
 * domain's name to its table names and its tasks' names, taken from the session's schema handler.
 * The map goes to the freshness job, and the job's status list or failure is returned as a future.
 */
package ai.garmevik.api.routes

import ai.garmevik.extract.TablesExtractConfig
import ai.garmevik.extract.freshness.{FreshnessJob, FreshnessStatus}
import sttp.tapir.generic.auto.schemaForCaseClass
import sttp.tapir.json.jackson.TapirJackson

import scala.util.Try

class MonitoringRoutes extends SlkRoute {

  lazy val serviceEndpoint = secureEndpoint
    .in("monitoring")
    .tags(List("Monitoring"))

  val freshnessRoute =
    serviceEndpoint
      .in("freshness")
      .out(
        TapirJackson.jsonBody[List[FreshnessStatus]]
      )
      .serverLogic { implicit session => _ =>
        {
          val schemaHandler = session.settings().schemaHandler()

          // domain name -> names of its tables
          val tables = schemaHandler.domains().map { domain =>
            domain.finalName -> domain.tables.map(_.finalName)
          }.toMap

          // task domain -> names of its tasks
          val tasks = schemaHandler
            .tasks()
            .map(task => (task.domain, task.name))
            .groupBy { case (d, _) => d }
            .map { case (d, ts) => (d, ts.map(_._2)) }

          // When a domain name is in both maps, its table and task names are merged.
          val tablesAndTasks = tables ++ tasks.map { case (d, ts) => d -> (tables.getOrElse(d, Nil) ++ ts) }

          // For tables a -> [t1] and tasks a -> [k], b -> [m], the config receives a -> [t1, k]
          // and b -> [m].
          val config = TablesExtractConfig(tables = tablesAndTasks)

          // Try catches any exception from the freshness job, so the failure goes through the
          // conversion instead of escaping the server logic.
          TryToFutureEither(
            Try {
              FreshnessJob.freshness(config, schemaHandler)(session.settings())
            }
          ).toFutureEither
        }
      }

  lazy val routes = Seq(freshnessRoute)
}
