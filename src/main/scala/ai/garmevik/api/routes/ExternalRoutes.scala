/*
 * Defines the HTTP endpoints under the "external" path: listing external domains and their tables,
 * listing table names, fetching one table's description, extracting schemas from a posted body,
 * and deleting several tables of one domain. Each endpoint builds on secureEndpoint, whose server
 * logic first receives a session. Every handler takes settings from that session, passes them as
 * the second argument list to the matching ExternalService method, and converts the result with
 * toFutureEither. The routes sequence gathers all five endpoints.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.services.{DomainAndTableNames, ExternalService, SchemaInput}
import ai.garmevik.schema.model.TableDesc
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._
import sttp.tapir._

class ExternalRoutes extends SlkRoute {
  /**
   * One service instance is created per ExternalRoutes and shared by all five handlers.
   */
  val service = new ExternalService()

  /**
   * Shared prefix for every route here: each path begins with "external" and carries the
   * "External" tag. The first three routes also add the "mcp" tag.
   */
  private val externalEndPoint = secureEndpoint.in("external").withTag("External")

  private val domainsRoute =
    externalEndPoint
      .tag("mcp")
      .in("domains")
      .summary("List External Domains with Tables")
      .description(
        """Returns all external domains along with their table names.
        |
        |External domains group related external tables, typically representing:
        |- External database schemas
        |- Third-party data sources
        |- Legacy system groupings
        |
        |Ideal for building navigation interfaces or autocomplete features that need
        |both domain and table information."""
          .stripMargin
      )
      .get
      .out(
        jsonBody[List[DomainAndTableNames]]
          .description("List of domains with their table names")
      )
      .serverLogic(session =>
        _ => service.domains()(session.settings()).toFutureEither
      )

  /**
   * The domain query parameter is optional, so a request without it reaches service.tables as
   * None.
   */
  private val tablesRoute =
    externalEndPoint
      .tag("mcp")
      .in("tables")
      .summary("List External Tables")
      .description(
        """Returns a list of external table names, optionally filtered by domain.
        |
        |External tables are references to data sources outside Garmevik's managed schemas.
        |Use this endpoint to discover available external tables for use in transformations
        |or to build autocomplete features.
        |
        |If no domain is specified, returns tables from all external domains."""
          .stripMargin
      )
      .in(
        query[Option[String]]("domain")
          .description("Optional domain name to filter tables")
      )
      .get
      .out(
        jsonBody[List[String]]
          .description("List of external table names")
      )
      .serverLogic(session =>
        domain => {
          // Settings are read from the session on each request rather than once at construction.
          val coreSettings = session.settings()
          service.tables(domain)(coreSettings).toFutureEither
        }
      )

  private val tableDescRoute =
    externalEndPoint
      .tag("mcp")
      .in("table-desc")
      .summary("Get External Table Description")
      .description(
        """Returns the complete description of an external table including all column metadata.
        |
        |External tables represent data sources outside Garmevik-managed schemas, such as:
        |- Existing database tables or views
        |- Third-party data sources
        |- Legacy systems referenced in transformations
        |
        |The response includes:
        |- Table metadata (name, description)
        |- Column definitions with names, types, and descriptions
        |- Any constraints or relationships defined"""
          .stripMargin
      )
      .in(
        query[String]("domain")
          .description("The external domain containing the table")
      )
      .in(
        query[String]("table")
          .description("The external table name")
      )
      .get
      .out(
        jsonBody[TableDesc]
          .description("Complete table description with column metadata")
      )
      .serverLogic(session => { case (domain, table) =>
        // Tapir merges the two query inputs into a tuple in declaration order, so the pair is
        // (domain, table). Reordering the .in calls would swap the arguments.
        service.tableDesc(domain, table)(session.settings()).toFutureEither
      })

  /**
   * The request body is decoded from JSON into SchemaInput, and the route answers POST.
   */
  private val extractSchemasRoute =
    externalEndPoint
      .in("extract-schemas")
      .in(jsonBody[SchemaInput])
      .post
      .serverLogic(session =>
        input => service.extractSchemas(input)(session.settings()).toFutureEither
      )

  private val deleteExternalTablesRoute =
    externalEndPoint
      .in("external-tables")
      .description("deletes multiple tables for a single domain")
      .in(
        query[String]("domain")
          .description("domain name")
      )
      .in(
        query[String]("tables")
          .description("comma separated list of table names")
      )
      .delete
      .serverLogic(session => { case (domain, tables) =>
        // The tables string is split on commas with no trimming, so "a,b" gives "a" and "b", while
        // "a, b" gives "a" and " b".
        service
          .deleteExternalTables(domain, tables.split(","))(session.settings())
          .toFutureEither
      })

  /**
   * Exposes the five endpoints as one sequence.
   */
  val routes = Seq(
    domainsRoute,
    tablesRoute,
    tableDescRoute,
    extractSchemasRoute,
    deleteExternalTablesRoute
  )
}
