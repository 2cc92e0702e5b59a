/*
 * Declares the tapir endpoints of the domains API and binds each one to a DomainService call. Each
 * handler receives the SessionData that secureEndpoint decoded from the session cookie and builds
 * that request's Settings from it. It passes the Settings to the service in a separate argument
 * list. toFutureEither then turns the service's Try into either the response body or an
 * ErrorMessage, which errorInfoOutput answers with status 500.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.{DomainService, UsersGroupsServiceAccounts}
import ai.garmevik.schema.handlers.DomainWithNameOnly
import ai.garmevik.schema.model.{DomainInfo, Severity, ValidationMessage}
import com.fasterxml.jackson.databind.JsonNode
import sttp.model.StatusCode
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._

import scala.util.Try

class DomainRoutes() extends SlkRoute {

  /**
   * The service is given the Settings of each request as an argument, not at construction.
   */
  val service: DomainService = new DomainService()

  /**
   * Every domain endpoint sits under "domains" behind the secure endpoint and is grouped under the
   * "Domains" tag.
   */
  val endpoint = secureEndpoint.in("domains").withTag("Domains")

  /**
   * An explicit Schema for Severity in implicit scope, picked up when tapir derives the schema of
   * the ValidationMessage list returned by validateRoute.
   */
  implicit val implicitSeverity: Schema[Severity] = Schema.derived[Severity]

  val namesRoute =
    endpoint.get
      .in("names")
      .out(jsonBody[List[String]])
      .description("Returns the names of the domains")
      .serverLogic { session => _ =>
        service.names()(session.settings()).toFutureEither
      }

  /**
   * Adds no path segment, so it answers GET on "domains" itself, while the other GET routes each
   * add their own segment.
   */
  val domainsRoute =
    endpoint.get
      .out(jsonBody[List[DomainInfo]])
      .description("Returns the domains with their tables")
      .serverLogic { session => _ =>
        service.domains(session.settings()).toFutureEither
      }

  val externalsRoute =
    endpoint.get
      .in("externals")
      .out(jsonBody[List[DomainInfo]])
      .description("Returns the external (referenced) domains")
      .serverLogic { session => _ =>
        service.externals(session.settings()).toFutureEither
      }

  val objectNamesRoute =
    endpoint.get
      .in("object-names")
      .out(jsonBody[List[DomainWithNameOnly]])
      .description("Returns the domains with the names of their objects")
      .serverLogic { session => _ =>
        service.objectNames(session.settings()).toFutureEither
      }

  val aclsRoute =
    endpoint.get
      .in("acls")
      .out(jsonBody[UsersGroupsServiceAccounts])
      .description("Returns the users, groups and service accounts granted on the tables")
      .serverLogic { session => _ =>
        service.acls(session.settings()).toFutureEither
      }

  val existsRoute =
    endpoint.get
      .in("exists")
      .in(query[String]("name").description("Domain name"))
      .out(jsonBody[Boolean])
      .description("Check if a domain exists")
      .serverLogic { session => name =>
        // The domain name comes from the "name" query parameter, not from a path segment.
        service.exists(name)(session.settings()).toFutureEither
      }

  val yamlByNameRoute =
    endpoint.get
      .in("source")
      .in(query[String]("name").description("Domain name"))
      .out(plainBody[String])
      .description("Returns the domain config in YAML format")
      .serverLogic { session => name =>
        // Loading the YAML needs the session's project id as well as the domain name.
        service.loadAsYaml(session.projectId(), name)(session.settings()).toFutureEither
      }

  val dictByNameRoute =
    endpoint.get
      .in("dict")
      .in(query[String]("name").description("Domain name"))
      .out(jsonBody[JsonNode])
      .description("Returns the domain config in JSON format")
      .serverLogic { session => name =>
        // The outer Try also catches an exception thrown before loadAsDict returns its own Try,
        // and flatten merges the two. The result is written to a JSON string and parsed back with
        // the same jsonMapper, so the body holds that mapper's view of the config.
        Try(service.loadAsDict(session.projectId(), name)(session.settings())).flatten
          .map(it => SlkApiSettings.jsonMapper.readTree(SlkApiSettings.jsonMapper.writeValueAsString(it)))
          .toFutureEither
      }

  val upsertRoute =
    endpoint.post
      .in(query[Boolean]("upsert").description("If true, overwrite any existing domain with the same name"))
      .in(jsonBody[JsonNode].description("The domain config in JSON format"))
      .description("Creates or updates a domain config")
      .serverLogic { session => input =>
        // tapir hands the query flag and the JSON body over as one tuple, in the order of the .in
        // calls.
        val (upsert, content) = input
        // The quota check comes before the service call, so a user at or over the limit writes
        // nothing.
        assertUserHasEnoughSpace(session.currentUserId())
        service.upsert(content, upsert)(session.settings()).toFutureEither
      }

  val renameRoute =
    endpoint.put
      .in(path[String]("name").description("Domain name"))
      .in(jsonBody[String].description("New name of the domain"))
      .description("Renames a domain")
      .serverLogic { session => input =>
        // The old name comes from the path segment and the new name from the JSON string body.
        val (oldName, newName) = input
        service.rename(oldName, newName)(session.settings()).toFutureEither
      }

  val validateRoute =
    endpoint.post
      .in("validate")
      .in(jsonBody[DomainInfo])
      .out(statusCode)
      .out(jsonBody[List[ValidationMessage]])
      .description("Check the validity of a domain: 200 with no message, or 400 with the messages")
      .serverLogic { session => domain =>
        // The Try catches an exception thrown while checking, which then becomes an ErrorMessage
        // instead of a 200 or 400 answer.
        Try(service.checkValidity(domain)(session.settings()) match {
          case Right(_)       => (StatusCode.Ok, Nil)
          case Left(messages) => (StatusCode.BadRequest, messages)
        }).toFutureEither
      }

  val deleteRoute =
    endpoint.delete
      .in(query[String]("name").description("Domain name"))
      .out(jsonBody[Boolean])
      .description("Deletes a domain that has no table left")
      .serverLogic { session => name =>
        // Like existsRoute, the domain to delete is named by a query parameter.
        service.delete(name)(session.settings()).toFutureEither
      }

  /**
   * Collects the endpoints of this group.
   */
  val routes = Seq(
    namesRoute,
    domainsRoute,
    externalsRoute,
    objectNamesRoute,
    aclsRoute,
    existsRoute,
    yamlByNameRoute,
    dictByNameRoute,
    upsertRoute,
    renameRoute,
    validateRoute,
    deleteRoute
  )
}
