/*
 * Exposes diagram CRUD over HTTP by turning each request into one call on a shared DiagramService
 * and returning its result as JSON. Every endpoint extends the same secured "diagrams" base: its
 * security input is a String, and its session principal supplies the user id, project id and
 * settings passed to the service. The endpoints group into ACL, domain, task and lineage families,
 * plus one test endpoint. Each family has list, load, upsert and delete, plus extra lineage and
 * ACL queries. The routes sequence at the end collects every endpoint defined here for
 * registration.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.model.SessionData
import ai.garmevik.api.services.{AclDiagram, DiagramService, DomainDiagram, TaskDiagram}
import ai.garmevik.lineage.AutoTaskDependencies
import ai.garmevik.lineage.AutoTaskDependencies.Diagram
import sttp.tapir.generic.auto._
import sttp.tapir.server.ServerEndpoint
import sttp.tapir.{path, plainBody, stringToPath}

import scala.concurrent.Future
import scala.util.Try

/**
 * Each endpoint is a val built once when the class is constructed, so their declaration order
 * matters, as the comments on endpoint and routes explain.
 */
class DiagramRoutes extends SlkRoute {

  /**
   * One service instance is shared by all endpoints of this class and is read only inside
   * serverLogic lambdas, that is, at request time rather than during construction.
   */
  val service = new DiagramService

  import sttp.tapir.json.jackson.TapirJackson._

  /**
   * Must stay above every endpoint val, because Scala initialises class vals top to bottom and a
   * val placed earlier that read it would see null.
   */
  val endpoint = secureEndpoint
    .in("diagrams")
    .withTag("Diagrams")

  /**
   * GET diagrams/lineage/{lineageName} loads one stored lineage for the session's user and
   * project.
   */
  val lineageRoute: ServerEndpoint.Full[String, SessionData, String, ai.garmevik.api.errors.ErrorInfo, ai.garmevik.api.services.LineageDiagram, Any, Future] = endpoint
    .in("lineage" / path[String]("lineageName"))
    .get
    .out(jsonBody[ai.garmevik.api.services.LineageDiagram])
    .description("Returns the content of an Lineage file by name")
    .serverLogic({ session => lineageName =>
      service.loadLineage(session.currentUserId(), session.projectId(), lineageName)(session.settings()).toFutureEither
    })

  /**
   * GET diagrams/lineage with no path parameter, so the Unit input is ignored in the logic.
   */
  val lineageListRoute: ServerEndpoint.Full[String, SessionData, Unit, ai.garmevik.api.errors.ErrorInfo, Seq[String], Any, Future] = endpoint
    .in("lineage")
    .get
    .out(jsonBody[Seq[String]])
    .description("Returns a list of all lineage names")
    .serverLogic({ session => _ =>
      service.listLineage(session.currentUserId(), session.projectId())(session.settings()).toFutureEither
    })

  /**
   * The JSON Boolean output comes straight from the service's delete result.
   */
  val deleteLineageRoute: ServerEndpoint.Full[String, SessionData, String, ai.garmevik.api.errors.ErrorInfo, Boolean, Any, Future] = endpoint
    .in("lineage" / path[String]("lineageName"))
    .delete
    .out(jsonBody[Boolean])
    .description("Delete an lineage by name")
    .serverLogic({ session => lineageName =>
      service.deleteLineage(session.currentUserId(), session.projectId(), lineageName)(session.settings()).toFutureEither
    })

  /**
   * Writes under task-lineage/{domainAndTaskName}, not under lineage/, sharing that path with
   * buildLineageRoute and distinguished from it only by POST versus GET.
   */
  val upsertLineageRoute: ServerEndpoint.Full[String, SessionData, (String, ai.garmevik.api.services.LineageDiagram), ai.garmevik.api.errors.ErrorInfo, ai.garmevik.api.services.LineageDiagram, Any, Future] = endpoint
    .in("task-lineage" / path[String]("domainAndTaskName").description("domain.task name"))
    .post
    .in(jsonBody[ai.garmevik.api.services.LineageDiagram])
    .out(jsonBody[ai.garmevik.api.services.LineageDiagram])
    .description("Upserts the content of an Lineage file by name")
    .serverLogic({ session => { case (domainAndTaskName, lineageDiagram) =>
      // Tapir hands the path segment and the decoded body over as one tuple, which the partial
      // function splits, and the service receives them in the reverse order: diagram first, name
      // second.
      service.upsertLineage(session.currentUserId(), session.projectId(), lineageDiagram, domainAndTaskName)(session.settings()).toFutureEither
    }})

  /**
   * Tagged "mcp" on top of the base "Diagrams" tag, and it takes raw SQL as a plain-text body
   * instead of JSON.
   */
  val sqlLineageRoute = endpoint
    .in("sql-lineage" / path[String]("domainAndTaskName").description("The task identifier in 'domain.task' format"))
    .tag("mcp")
    .summary("Build SQL Lineage Diagram")
    .description("""Analyzes a SQL query and generates a data lineage diagram.
        |
        |This endpoint parses the provided SQL to identify:
        |- Source tables referenced in FROM and JOIN clauses
        |- Target table (the task's output table)
        |- Column-level lineage when possible
        |- Transformation relationships between tables
        |
        |The resulting lineage diagram can be used to:
        |- Visualize data flow in transformation pipelines
        |- Understand dependencies between tables
        |- Perform impact analysis for schema changes
        |- Document data transformations
        |
        |The response includes nodes (tables) and edges (data flow relationships).""".stripMargin)
    .post
    .in(plainBody[String].description("The SQL query to analyze for lineage"))
    .out(jsonBody[ai.garmevik.api.services.LineageDiagram].description("Lineage diagram with nodes and edges representing data flow"))
    .serverLogic({ session => { case (taskName, sql) =>
      // The tuple's first element is the domain.task path segment, named taskName here. No user or
      // project id is passed, so the result depends only on the SQL, the task name and the
      // settings.
      service.sqlBuildLineage(sql, taskName)(session.settings()).toFutureEither
    }})

  /**
   * GET on the same task-lineage path that upsertLineageRoute POSTs to.
   */
  val buildLineageRoute: ServerEndpoint.Full[String, SessionData, String, ai.garmevik.api.errors.ErrorInfo, String, Any, Future] = endpoint
    .in("task-lineage" / path[String]("domainAndTaskName").description("domain.task name"))
    .get
    .out(jsonBody[String])
    .description("Return the SQL task lineage")
    .serverLogic({ session => domainAndTaskName =>
      // The service result is mapped to its json text, and that String is then encoded through
      // jsonBody[String], so the client receives the JSON as a quoted JSON string. This call
      // passes the session's account and access token instead of separate user and project ids.
      service.taskBuildLineage(domainAndTaskName, accessToken = session.accountUserAndAccessToken())(session.settings()).map(_.json).toFutureEither
    })

  /**
   * GET diagrams/acl/{aclName}, which has the same path shape as deleteAclRoute and
   * upsertAclRoute, all distinguished by HTTP method.
   */
  val aclRoute: ServerEndpoint.Full[String, SessionData, String, ai.garmevik.api.errors.ErrorInfo, AclDiagram, Any, Future] = endpoint
    .in("acl" / path[String]("aclName"))
    .get
    .out(jsonBody[AclDiagram])
    .description("Returns the content of an ACL file by name")
    .serverLogic({ session => aclName =>
      service.loadAcl(session.currentUserId(), session.projectId(), aclName)(session.settings()).toFutureEither
    })

  /**
   * Takes domain and table as two path segments and returns a dependency Diagram rather than an
   * AclDiagram.
   */
  val aclTableRoute: ServerEndpoint.Full[String, SessionData, (String, String), ai.garmevik.api.errors.ErrorInfo, AutoTaskDependencies.Diagram, Any, Future] = endpoint
    .in("acl-table" / path[String]("domain") / path[String]("table"))
    .get
    .out(jsonBody[AutoTaskDependencies.Diagram])
    .description("Returns the content of an ACL file by name")
    .serverLogic({ session => { case (domainName, tableName) =>
      // The two segments are joined as "domain.table", for example sales and orders become
      // "sales.orders", and passed as a single-element list. User and project ids are not used.
      service.tableAcl(List(s"$domainName.$tableName"))(session.settings()).toFutureEither
    }})

  /**
   * Its path has one segment fewer than aclRoute's, so the two never match the same request.
   */
  val aclListRoute: ServerEndpoint.Full[String, SessionData, Unit, ai.garmevik.api.errors.ErrorInfo, Seq[String], Any, Future] = endpoint
    .in("acl")
    .get
    .out(jsonBody[Seq[String]])
    .description("Returns a list of all ACL names")
    .serverLogic({ session => _ =>
      service.listAcl(session.currentUserId(), session.projectId())(session.settings()).toFutureEither
    })

  /**
   * Same diagrams/acl/{aclName} path as aclRoute and upsertAclRoute, selected by DELETE.
   */
  val deleteAclRoute: ServerEndpoint.Full[String, SessionData, String, ai.garmevik.api.errors.ErrorInfo, Boolean, Any, Future] = endpoint
    .in("acl" / path[String]("aclName"))
    .delete
    .out(jsonBody[Boolean])
    .description("Delete an ACL by name")
    .serverLogic({ session => aclName =>
      service.deleteAcl(session.currentUserId(), session.projectId(), aclName)(session.settings()).toFutureEither
    })

  /**
   * The request body is decoded as AclDiagram before the logic runs, and the same type is
   * returned.
   */
  val upsertAclRoute: ServerEndpoint.Full[String, SessionData, (String, AclDiagram), ai.garmevik.api.errors.ErrorInfo, AclDiagram, Any, Future] = endpoint
    .in("acl" / path[String]("aclName"))
    .post
    .in(jsonBody[AclDiagram])
    .out(jsonBody[AclDiagram])
    .description("Upserts the content of an ACL file by name")
    .serverLogic({ session => { case (aclName, aclDiagram) =>
      service.upsertAcl(session.currentUserId(), session.projectId(), aclDiagram, aclName)(session.settings()).toFutureEither
   }})

  /**
   * GET diagrams/domains lists names only, and each name can then be fetched through domainRoute.
   */
  val domainListRoute: ServerEndpoint.Full[String, SessionData, Unit, ai.garmevik.api.errors.ErrorInfo, Seq[String], Any, Future] = endpoint
    .in("domains")
    .get
    .out(jsonBody[Seq[String]])
    .description("Returns a list of all domain names")
    .serverLogic({ session => _ =>
      service.listDomains(session.currentUserId(), session.projectId())(session.settings()).toFutureEither
    })

  /**
   * The path segment is named relationName here but domainName in the delete and upsert routes,
   * and all three share diagrams/domains/{name}.
   */
  val domainRoute: ServerEndpoint.Full[String, SessionData, String, ai.garmevik.api.errors.ErrorInfo, DomainDiagram, Any, Future] = endpoint
    .in("domains" / path[String]("relationName"))
    .get
    .out(jsonBody[DomainDiagram])
    .description("Returns the content of a domain file by name")
    .serverLogic({ session => relationName =>
      // Loading goes through loadRelation, the same relation naming used by deleteRelation below.
      service.loadRelation(session.currentUserId(), session.projectId(), relationName)(session.settings()).toFutureEither
    })

  val deleteDomainRoute: ServerEndpoint.Full[String, SessionData, String, ai.garmevik.api.errors.ErrorInfo, Boolean, Any, Future] = endpoint
    .in("domains" / path[String]("domainName"))
    .delete
    .out(jsonBody[Boolean])
    .description("Delete a domain by name")
    .serverLogic({ session => domainName =>
      service.deleteRelation(session.currentUserId(), session.projectId(), domainName)(session.settings()).toFutureEither
    })

  /**
   * POST with a DomainDiagram body. The upserted diagram is echoed back as the response.
   */
  val upsertDomainRoute: ServerEndpoint.Full[String, SessionData, (String, DomainDiagram), ai.garmevik.api.errors.ErrorInfo, DomainDiagram, Any, Future] = endpoint
    .in("domains" / path[String]("domainName"))
    .post
    .in(jsonBody[DomainDiagram])
    .out(jsonBody[DomainDiagram])
    .description("Upsert the content of a domain file by name")
    .serverLogic({ session => { case (domainName, domainDiagram) =>
      service.upsertDomain(session.currentUserId(), session.projectId(), domainDiagram, domainName)(session.settings()).toFutureEither
    }})

  /**
   * Returns a List rather than the Seq used by the other list endpoints, although both encode as a
   * JSON array.
   */
  val taskListRoute: ServerEndpoint.Full[String, SessionData, Unit, ai.garmevik.api.errors.ErrorInfo, List[String], Any, Future] = endpoint
    .in("tasks")
    .get
    .out(jsonBody[List[String]])
    .description("Returns a list of jobs")
    .serverLogic({ session => _ =>
      service.listJobs(session.currentUserId(), session.projectId())(session.settings()).toFutureEither
    })

  /**
   * The task's diagram is built from its table dependencies rather than loaded as a stored file.
   */
  val taskRoute: ServerEndpoint.Full[String, SessionData, String, ai.garmevik.api.errors.ErrorInfo, TaskDiagram, Any, Future] = endpoint
    .in("tasks" / path[String]("name"))
    .get
    .out(jsonBody[TaskDiagram])
    .description("Returns the diagram for the specified job")
    .serverLogic({ session => taskName =>
      service.taskTableDependencies(session.currentUserId(), session.projectId(), taskName)(session.settings()).toFutureEither
    })

  /**
   * Shares diagrams/tasks/{name} with taskRoute and upsertTaskRoute, selected by DELETE.
   */
  val deleteTaskRoute: ServerEndpoint.Full[String, SessionData, String, ai.garmevik.api.errors.ErrorInfo, Boolean, Any, Future] = endpoint
    .in("tasks" / path[String]("name"))
    .delete
    .out(jsonBody[Boolean])
    .description("Delete a task by name")
    .serverLogic({ session => name =>
      service.deleteTask(session.currentUserId(), session.projectId(), name)(session.settings()).toFutureEither
    })

  /**
   * Like the other upserts, the service receives the diagram before the name.
   */
  val upsertTaskRoute: ServerEndpoint.Full[String, SessionData, (String, TaskDiagram), ai.garmevik.api.errors.ErrorInfo, TaskDiagram, Any, Future] = endpoint
    .in("tasks" / path[String]("name"))
    .post
    .in(jsonBody[TaskDiagram])
    .out(jsonBody[TaskDiagram])
    .description("Upsert the content of a task file by name")
    .serverLogic({ session => { case (name, taskDiagram) =>
      service.upsertTask(session.currentUserId(), session.projectId(), taskDiagram, name)(session.settings()).toFutureEither
    }})

  /**
   * Needs no session data and no service call, so it exercises the secured base and JSON encoding
   * alone.
   */
  val dummyDiagram: ServerEndpoint.Full[String, SessionData, Unit, ai.garmevik.api.errors.ErrorInfo, Diagram, Any, Future] = endpoint
    .in("dummy")
    .get
    .out(jsonBody[AutoTaskDependencies.Diagram])
    .description("Returns a dummy diagram")
    .serverLogic({ _ => _ =>
      // Wrapping the constant in Try gives it the same toFutureEither conversion that turns
      // service results into the Future of an ErrorInfo-or-value Either.
      Try {
        // Two empty lists and the literal "dummy" produce an empty diagram.
        Diagram(Nil, Nil, "dummy")
      }.toFutureEither
    })

  /**
   * Must stay after every endpoint val, since an earlier position would collect uninitialised
   * nulls. It lists all twenty endpoints defined above: five for ACL, four each for domains and
   * tasks, six for lineage and the dummy.
   */
  val routes = Seq(
    aclListRoute,
    aclRoute,
    upsertAclRoute,
    deleteAclRoute,
    aclTableRoute,
    domainListRoute,
    domainRoute,
    upsertDomainRoute,
    deleteDomainRoute,
    taskListRoute,
    taskRoute,
    deleteTaskRoute,
    upsertTaskRoute,
    lineageListRoute,
    lineageRoute,
    deleteLineageRoute,
    upsertLineageRoute,
    buildLineageRoute,
    sqlLineageRoute,
    dummyDiagram
  )
}
