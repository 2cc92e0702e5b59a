/*
 * Exposes the type catalogue under a secured "types" path: listing type groups, validating types,
 * reading default and custom types, a merged sorted list, and saving custom types. Each endpoint
 * extends the shared secured base with its own path, method and body, then gets server logic that
 * reads the SessionData it resolves. Reads and saves go through one TypeService, given the session
 * settings. Results are wrapped in Try or come from the service, and are turned into the
 * endpoint's Future result with toFutureEither. The routes sequence gathers the finished
 * endpoints.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.services.TypeService
import ai.garmevik.schema.model.{Type, TypesInfo, ValidationMessage}
import com.fasterxml.jackson.databind.JsonNode
import sttp.model.StatusCode
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._
import sttp.tapir.server.{PartialServerEndpoint, ServerEndpoint}

import scala.concurrent.Future
import scala.util.Try

class TypeRoutes extends SlkRoute {
  val service = new TypeService()
  /**
   * Shared base for every endpoint below: the secured endpoint under the "types" path, grouped
   * under the "Types" tag.
   */
  val typeEndpoint: PartialServerEndpoint[String, SessionData, Unit, ErrorInfo, Unit, Any, Future] =
    secureEndpoint
      .in("types")
      .withTag("Types")

  val typeEndpointLogic: ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, List[
    String
  ], Any, Future] =
    typeEndpoint
      .out(jsonBody[List[String]])
      .serverLogic(_ => _ => Try(List("default", "custom")).toFutureEither)

  val validateTypesEndpoint: PartialServerEndpoint[String, SessionData, TypesInfo, ErrorInfo, (
    StatusCode,
    List[ValidationMessage]
  ), Any, Future] =
    typeEndpoint
      .in("validate")
      .post
      .in(jsonBody[TypesInfo])
      .out(statusCode)
      .out(jsonBody[List[ValidationMessage]])
      .description("Validates the specified types")

  val validateTypesEndpointLogic
    : ServerEndpoint.Full[String, SessionData, TypesInfo, ErrorInfo, (
      StatusCode,
      List[ValidationMessage]
    ), Any, Future] =
    validateTypesEndpoint
      .serverLogic { _ => types =>
        // Both branches answer 200, so callers can tell a valid request only by an empty message
        // list.
        Try(
          types.checkValidity() match {
            case Left(errors) =>
              (StatusCode.Ok, errors)
            case Right(_) =>
              (StatusCode.Ok, Nil)
          }
        ).toFutureEither
      }

  val defaultTypesEndpoint: PartialServerEndpoint[String, SessionData, Unit, ErrorInfo, JsonNode, Any, Future] =
    typeEndpoint
      .in("default")
      .get
      .out(jsonBody[JsonNode])
      .description("Returns the default types")

  val defaultTypesEndpointLogic
    : ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, JsonNode, Any, Future] =
    defaultTypesEndpoint
      .serverLogic { session => _ =>
        // Default types are loaded under the key "default", using the caller's session settings.
        service.load("default")(session.settings()).toFutureEither
      }

  val updateDefaultTypesEndpoint
    : PartialServerEndpoint[String, SessionData, Unit, ErrorInfo, (
      StatusCode,
      String
    ), Any, Future] =
    typeEndpoint
      .in("default")
      .post
      .out(statusCode)
      .out(plainBody[String])
      .description("Updates the default types")

  val updateDefaultTypesEndpointLogic
    : ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, (
      StatusCode,
      String
    ), Any, Future] =
    updateDefaultTypesEndpoint
      .serverLogic { _ => _ =>
        // Always answers 400 with a fixed text and changes nothing, whatever the request holds.
        Try(
          (
            StatusCode.BadRequest,
            "Default types may not be updated. Use custom types instead to add or override default types."
          )
        ).toFutureEither
      }

  val customTypesEndpoint: PartialServerEndpoint[String, SessionData, Unit, ErrorInfo, JsonNode, Any, Future] =
    typeEndpoint
      .in("custom")
      .get
      .out(jsonBody[JsonNode])
      .description("Returns the custom types")

  val customTypesEndpointLogic
    : ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, JsonNode, Any, Future] =
    customTypesEndpoint
      .serverLogic { session => _ =>
        // Custom types are loaded under the key "types", not "custom", which is the same key the
        // upsert endpoint saves to.
        service.load("types")(session.settings()).toFutureEither
      }

  val allTypesEndpointLogic
    : ServerEndpoint.Full[String, SessionData, Unit, ErrorInfo, List[Type], Any, Future] =
    typeEndpoint
      .in("all")
      .get
      .out(jsonBody[List[Type]])
      .description("Returns the custom & default types")
      .serverLogic { session => _ =>
        // The service result is sorted by name, so the merged list comes back in a stable order,
        // for example "age" before "name".
        service
          .all()(session.settings())
          .map(_.sortBy(_.name))
          .toFutureEither
      }

  val upsertCustomTypesEndpoint: PartialServerEndpoint[String, SessionData, TypesInfo, ErrorInfo, Seq[
    ValidationMessage
  ], Any, Future] =
    typeEndpoint
      .in("custom")
      .post
      .in(jsonBody[TypesInfo])
      .out(jsonBody[Seq[ValidationMessage]])
      .description("Upserts the custom types")

  val upsertCustomTypesEndpointLogic
    : ServerEndpoint.Full[String, SessionData, TypesInfo, ErrorInfo, Seq[
      ValidationMessage
    ], Any, Future] =
    upsertCustomTypesEndpoint
      .serverLogic { session => types =>
        // Types are validated before any save, so invalid input is never written.
        types.checkValidity() match {
          case Right(_) =>
            // Saves under the session's project id and the key "types", then replaces the save
            // result with an empty list so success reads as "no messages".
            service
              .save(session.projectId(), types, "types")(session.settings())
              .map(_ => Nil)
              .toFutureEither
          case Left(errors) =>
            // Invalid input returns its validation messages as the response body, with nothing
            // saved.
            Try(errors).toFutureEither
        }
      }

  /**
   * Only the endpoints with server logic attached are listed here, seven in total; the partial
   * endpoints are not.
   */
  val routes = Seq(
    typeEndpointLogic,
    validateTypesEndpointLogic,
    defaultTypesEndpointLogic,
    updateDefaultTypesEndpointLogic,
    customTypesEndpointLogic,
    upsertCustomTypesEndpointLogic,
    allTypesEndpointLogic
  )
}
