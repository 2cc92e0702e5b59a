/*
 * Serves the job HTTP API under a secured "jobs" path: listing job names, fetching a job as a JSON
 * tree or as YAML text, upserting, checking existence, deleting, and validating job definitions
 * sent as JSON or YAML. Each endpoint's server logic takes settings from the session, calls the
 * shared JobService, and turns the resulting Try into a Future of either an ErrorInfo or the
 * output via TryToFutureEither. The routes sequence sets the order in which endpoints are tried,
 * which matters where a path capture could swallow a literal segment.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.services.JobService
import ai.garmevik.schema.model._
import ai.garmevik.utils.{Utils, YamlSerde}
import com.fasterxml.jackson.databind.JsonNode
import sttp.model.StatusCode
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._
import sttp.tapir.server.ServerEndpoint

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

class JobRoutes() extends SlkRoute {

  // eagerly derive the schemas of the job model
  Schema.derived[Engine]
  Schema.derived[AutoJobInfo]

  /**
   * A single service instance is shared by every route below, with per-request settings passed
   * explicitly from the session.
   */
  val service: JobService = new JobService()

  /**
   * Base for all routes, so each one inherits the security input, the "jobs" prefix and the "Jobs"
   * tag.
   */
  val endpoint = secureEndpoint.in("jobs").withTag("Jobs")

  val jobNamesRoute: ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, List[
    String
  ], Any, Future] =
    endpoint.in("names").get.out(jsonBody[List[String]]).description("Returns a list of all jobs").serverLogic {
      session => _ =>
        TryToFutureEither(
          service.names()(session.settings())
        ).toFutureEither
    }

  val dictByNameRoute =
    endpoint
      .in(query[String]("name").description("job name"))
      .description("Returns the content of a job by name")
      .get
      .out(jsonBody[JsonNode])
      .serverLogic { session => jobName =>
        // The loaded value is written to a JSON string and read back, giving a JsonNode to match
        // the declared output; serialization failures surface inside the Try.
        TryToFutureEither(
          service
            .loadAsDict(jobName)(session.settings())
            .map(it => SlkApiSettings.jsonMapper.readTree(SlkApiSettings.jsonMapper.writeValueAsString(it)))
        ).toFutureEither
      }

  val yamlByNameRoute =
    endpoint
      .in("source")
      .in(query[String]("name").description("The unique name of the job to retrieve"))
      .description("Returns the content of a job in YAML format by name")
      .get
      .out(plainBody[String])
      .serverLogic { session => jobName =>
        TryToFutureEither(
          service.loadAsYaml(jobName)(session.settings())
        ).toFutureEither
      }

  val newRoute: ServerEndpoint.Full[String, SessionData, (Boolean, JsonNode), ErrorInfo, Unit, Any, Future] =
    // The upsert flag is a path segment, so POST "jobs/true" overwrites an existing job while
    // "jobs/false" leaves it to the service to decide.
    endpoint
      .in(path[Boolean]("upsert").description("If true, overwrite any existing Job with the same name"))
      .in(jsonBody[JsonNode].description("The job definition in JSON format"))
      .description("Upserts the content of a job")
      .post
      .serverLogic { session => { case (upsert, content) =>
        TryToFutureEither(
          service.upsert(content, upsert)(session.settings())
        ).toFutureEither
      }

      }

  private val existRoute =
    endpoint.get
      .in("exists")
      .in(query[String]("path").description("The full path or name of the job to check"))
      .out(jsonBody[Boolean])
      .description("Check if a job exists")
      .serverLogic { session => path =>
        TryToFutureEither(
          service.exists(path)(session.settings())
        ).toFutureEither
      }

  private val deleteRoute: ServerEndpoint.Full[String, SessionData, String, ErrorInfo, JsonNode, Any, Future] =
    endpoint.delete
      .in(query[String]("path").description("The full path of the job file to remove"))
      .out(jsonBody[JsonNode])
      .description("Delete a job")
      .serverLogic { session => path =>
        // Same JSON round trip as the by-name route, turning whatever delete returns into a
        // JsonNode.
        TryToFutureEither(
          service
            .delete(path)(session.settings())
            .map(it => SlkApiSettings.jsonMapper.readTree(SlkApiSettings.jsonMapper.writeValueAsString(it)))
        ).toFutureEither
      }

  /**
   * Kept implicit so the ValidationMessage and AutoJobInfo schemas derived afterwards can find the
   * Severity schema.
   */
  implicit val implicitSeverity: Typeclass[Severity] = Schema.derived[Severity]
  Schema.derived[ValidationMessage]
  private val validateRoute =
    endpoint
      .in("validate")
      .post
      .in(jsonBody[AutoJobInfo])
      .out(statusCode)
      .out(jsonBody[List[ValidationMessage]])
      .serverLogic { implicit session => job =>
        // Validation problems are a successful output, not an ErrorInfo: Right gives 200 with an
        // empty list, and Left gives 400 with the messages.
        val result = service.checkValidity(job)(session.settings())
        result match {
          case Right(_) =>
            TryToFutureEither(Try((StatusCode.Ok, Nil))).toFutureEither
          case Left(messages) =>
            TryToFutureEither(Try((StatusCode.BadRequest, messages))).toFutureEither
        }
      }
  private val yamlValidateRoute =
    endpoint
      .in("validate-yaml")
      .post
      .in(plainBody[String])
      .out(statusCode)
      .out(jsonBody[List[ValidationMessage]])
      .serverLogic { implicit session => jobString =>
        TryToFutureEither(
          Try {
            val jobTry = YamlSerde.deserializeYamlTransform(jobString, "incoming-file")
            jobTry match {
              case Success(job) =>
                service.checkValidity(job)(session.settings()) match {
                  case Left(errors) =>
                    (StatusCode.BadRequest, errors)
                  case Right(_) =>
                    (StatusCode.Ok, Nil)
                }
              // A YAML parse failure is reported like a validation result: 400 with one Error
              // message on "job" carrying the exception text.
              case Failure(exception) =>
                (
                  StatusCode.BadRequest,
                  List(
                    ValidationMessage(
                      Severity.Error,
                      "job",
                      Utils.exceptionAsString(exception)
                    )
                  )
                )
            }
          }
        ).toFutureEither
      }
  val routes = Seq(
    jobNamesRoute,
    dictByNameRoute,
    yamlByNameRoute,
    validateRoute,
    // before newRoute, whose {upsert} path capture would answer 400 to "validate-yaml"
    yamlValidateRoute,
    newRoute,
    existRoute,
    deleteRoute
  )

}
