/*
 * Exposes a secured HTTP API under the "test" path for managing and running tests. Its routes list
 * domains, tables and tests, read and write expectations and environment settings, upload, stream
 * and delete data files, run tests and query tables. Each handler takes its inputs as a tuple and
 * checks every given scope name with assertions before calling the shared TestService, passing the
 * session's settings. The service result is converted with toFutureEither. Several routes share a
 * path segment and differ only by HTTP method, for example GET and POST on "env", "data" and
 * "expectations-data", and GET, POST and DELETE on "file".
 */
package ai.garmevik.api.routes

import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model._
import ai.garmevik.api.services._
import ai.garmevik.api.utils.Utils
import ai.garmevik.config.Settings
import ai.garmevik.schema.model.EnvDesc
import ai.garmevik.tests.{GarmevikTest, GarmevikTestCoverage, GarmevikTestData, GarmevikTestResult}
import ai.garmevik.api.config.SlkApiSettings
import org.apache.pekko.stream.scaladsl.FileIO
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{HeaderNames, Part}
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson._
import sttp.tapir.server.PartialServerEndpoint

import scala.util.Failure

/**
 * Route definitions for the test feature, built on the secured endpoint that SlkRoute provides;
 * every route below extends serviceEndpoint, so each one needs a session.
 */
class TestRoutes() extends SlkRoute {

  /**
   * One service instance per TestRoutes object, shared by every handler below; each call passes
   * settings from the current session instead of storing them here.
   */
  val service = new TestService()

  /**
   * Common base for all routes: the secured endpoint prefixed with "test" and tagged "test", so
   * every path below starts with test/. It is lazy, so it is built the first time a route val
   * below reads it during construction.
   */
  lazy val serviceEndpoint: PartialServerEndpoint[String, SessionData, Unit, ErrorInfo, Unit, Any, scala.concurrent.Future] =
    secureEndpoint.in("test").tags(List("test"))

  /**
   * Each scope name that is given must be a valid domain, table or test name.
   */
  private def assertValidNames(
    domainName: Option[String],
    tableName: Option[String],
    testName: Option[String],
    settings: Settings
  ): Unit = {
    // Only names that are present are checked; None skips its check, so a call with all three
    // scopes absent always passes.
    domainName.foreach(domainName =>
      assert(DomainService.isDomainNameValid(domainName)(settings), "Invalid domain name")
    )
    tableName.foreach(tableName =>
      assert(SchemaService.isTableNameValid(tableName)(settings), "Invalid table name")
    )
    // Test names are checked as identifiers rather than against settings, unlike domain and table
    // names.
    testName.foreach(testName => Utils.assertIsValidIdentifier(testName))
  }

  /**
   * GET test/env: returns the EnvDesc for the level chosen by the optional domain, table and test
   * parameters; load selects the load side rather than transform.
   */
  val getEnvRoute =
    serviceEndpoint
      .in("env")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[Option[String]]("domain")
          .description("Domain name")
      )
      .in(
        query[Option[String]]("table")
          .description("table/task name")
      )
      .in(
        query[Option[String]]("test")
          .description("test name")
      )
      .get
      .out(jsonBody[EnvDesc])
      .description("get env for the specified level")
      .serverLogic(session =>
        inputs => {
          val (load, domainName, tableName, testName) = inputs
          val settings = session.settings()
          // Validation runs before the service call, so a failed assertion throws here and the
          // service is never reached.
          assertValidNames(domainName, tableName, testName, settings)
          val envDesc = service.env(
            load,
            domainName,
            tableName,
            testName
          )(session.settings())
          // Turns the service result into the Future of Either with ErrorInfo that the secured
          // endpoint's server logic must return.
          envDesc.toFutureEither
        }
      )

  /**
   * POST test/env: stores the JSON EnvDesc body at the level given by the optional scope
   * parameters. There is no output, so a successful call has an empty response body.
   */
  val setEnvRoute =
    serviceEndpoint
      .in("env")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[Option[String]]("domain")
          .description("Domain name")
      )
      .in(
        query[Option[String]]("table")
          .description("table/task name")
      )
      .in(
        query[Option[String]]("test")
          .description("test name")
      )
      .in(
        jsonBody[EnvDesc]
          .description("Domain name")
      )
      .post
      .description("Set Env at the specified level")
      .serverLogic(session =>
        inputs => {
          // The body is the fifth tuple element because it is declared after the four query
          // inputs; the service takes it second, before the scope names.
          val (load, domainName, tableName, testName, envDesc) = inputs
          val settings = session.settings()
          assertValidNames(domainName, tableName, testName, settings)
          service
            .setEnv(
              load,
              envDesc,
              domainName,
              tableName,
              testName
            )(session.settings())
            .toFutureEither
        }
      )

  /**
   * GET test/domain-names: lists domain names on the load or transform side. It takes no names, so
   * no validation runs.
   */
  val domainNamesRoute =
    serviceEndpoint
      .in("domain-names")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .get
      .out(jsonBody[List[String]])
      .serverLogic(session =>
        isLoad => {
          service.domainNames(isLoad)(session.settings()).toFutureEither
        }
      )

  /**
   * GET test/table-names: lists task or table names in one domain. The domain is required here,
   * unlike the optional scopes of the env routes.
   */
  val tableNamesRoute =
    serviceEndpoint
      .in("table-names")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[String]("domain")
          .description("Domain Name")
      )
      .get
      .out(jsonBody[List[String]])
      .serverLogic(session =>
        inputs => {
          val (load, domainName) = inputs
          val settings = session.settings()
          // A single domain check is written inline because only one name is present;
          // assertValidNames is meant for optional names.
          assert(DomainService.isDomainNameValid(domainName)(settings), "Invalid domain name")
          service.taskOrTableNames(load, domainName)(session.settings()).toFutureEither
        }
      )

  /**
   * POST test/test-name: registers a new test name under a domain and table. All three names are
   * required and are validated in turn: domain, then table, then test identifier.
   */
  val addTestNameRoute =
    serviceEndpoint
      .in("test-name")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[String]("domain")
          .description("Domain Name")
      )
      .in(
        query[String]("table")
          .description("Task or Table Name")
      )
      .in(
        query[String]("test")
          .description("Test Name")
      )
      .post
      .serverLogic(session =>
        inputs => {
          val (load, domainName, tableName, testName) = inputs
          val settings = session.settings()
          assert(DomainService.isDomainNameValid(domainName)(settings), "Invalid domain name")
          assert(SchemaService.isTableNameValid(tableName)(settings), "Invalid table name")
          // Rejects the test name before anything is added, so invalid identifiers are never
          // passed to the service.
          Utils.assertIsValidIdentifier(testName)
          service
            .addTestName(load, domainName, tableName, testName)(session.settings())
            .toFutureEither
        }
      )

  /**
   * GET test/test-names: lists the tests of one domain and table on the load or transform side.
   */
  val testNamesRoute =
    serviceEndpoint
      .in("test-names")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[String]("domain")
          .description("Domain Name")
      )
      .in(
        query[String]("table")
          .description("Task or Table Name")
      )
      .get
      .out(jsonBody[List[String]])
      .serverLogic(session =>
        inputs => {
          val (load, domainName, tableName) = inputs
          val settings = session.settings()
          assert(DomainService.isDomainNameValid(domainName)(settings), "Invalid domain name")
          assert(SchemaService.isTableNameValid(tableName)(settings), "Invalid table name")
          service.testNames(load, domainName, tableName)(session.settings()).toFutureEither
        }
      )

  /**
   * GET test/expectations-data: returns the expectations of one test as a JSON array; it shares
   * its path with the POST route that writes them.
   */
  val expectationsDataRoute =
    serviceEndpoint
      .in("expectations-data")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[String]("domain")
          .description("Domain Name")
      )
      .in(
        query[String]("table")
          .description("Task or Table Name")
      )
      .in(
        query[String]("test")
          .description("Test Name")
      )
      .get
      .out(jsonBody[Array[TestExpectation]])
      .serverLogic(session =>
        inputs => {
          val (load, domainName, tableName, testName) = inputs
          val settings = session.settings()
          assert(DomainService.isDomainNameValid(domainName)(settings), "Invalid domain name")
          assert(SchemaService.isTableNameValid(tableName)(settings), "Invalid table name")
          Utils.assertIsValidIdentifier(testName)
          service
            .expectationsData(load, domainName, tableName, testName)(session.settings())
            .toFutureEither
        }
      )

  /**
   * POST test/expectations-data: saves the JSON list of TestExpectation for one test. The method
   * is declared before the body input, which does not change the order of the input tuple.
   */
  val addExpectationsDataRoute =
    serviceEndpoint
      .in("expectations-data")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[String]("domain")
          .description("Domain Name")
      )
      .in(
        query[String]("table")
          .description("Task or Table Name")
      )
      .in(
        query[String]("test")
          .description("Test Name")
      )
      .post
      .in(
        jsonBody[List[TestExpectation]]
      )
      .serverLogic(session =>
        inputs => {
          val (load, domainName, tableName, testName, expectations) = inputs
          val settings = session.settings()
          assert(DomainService.isDomainNameValid(domainName)(settings), "Invalid domain name")
          assert(SchemaService.isTableNameValid(tableName)(settings), "Invalid table name")
          Utils.assertIsValidIdentifier(testName)
          // The decoded List is converted to an Array because the service takes an Array of
          // expectations.
          service
            .addExpectationsData(
              load,
              domainName,
              tableName,
              testName,
              expectations.toArray
            )(session.settings())
            .toFutureEither
        }
      )

  /**
   * GET test/data: returns test data at the deepest level the optional parameters name. Each level
   * requires all the levels above it, and each present name is validated before the service call.
   */
  val dataRoute =
    serviceEndpoint
      .in("data")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[Option[String]]("domain")
          .description("Domain Name")
      )
      .in(
        query[Option[String]]("table")
          .description("Task or Table Name")
      )
      .in(
        query[Option[String]]("test")
          .description("Test Name")
      )
      .get
      .out(jsonBody[List[GarmevikTestData]])
      .serverLogic(session =>
        inputs => {
          // Matching on the three options picks the service call; the shape of the given
          // parameters decides which level is read.
          val (load, domain, table, test) = inputs
          (domain, table, test) match {
            // No scope given: data at the root, only the load flag matters.
            case (None, None, None) =>
              service.rootTestData(load)(session.settings()).toFutureEither

            // Domain only: data for every table of that domain.
            case (Some(domainName), None, None) =>
              val settings = session.settings()
              assert(DomainService.isDomainNameValid(domainName)(settings), "Invalid domain name")
              service.domainData(load, domainName)(session.settings()).toFutureEither

            // Domain and table: data for that task or table.
            case (Some(domainName), Some(tableName), None) =>
              val settings = session.settings()
              assert(DomainService.isDomainNameValid(domainName)(settings), "Invalid domain name")
              assert(SchemaService.isTableNameValid(tableName)(settings), "Invalid table name")
              service
                .taskOrTableData(load, domainName, tableName)(session.settings())
                .toFutureEither

            // Full scope: one test. This reuses testData, which yields an optional test, and keeps
            // only its data list.
            case (Some(domainName), Some(tableName), Some(testName)) =>
              val settings = session.settings()
              assert(DomainService.isDomainNameValid(domainName)(settings), "Invalid domain name")
              assert(SchemaService.isTableNameValid(tableName)(settings), "Invalid table name")
              Utils.assertIsValidIdentifier(testName)
              val result =
                service.testData(load, domainName, tableName, testName)(session.settings())
              // A missing test gives an empty list rather than an error. For example, an unknown
              // test name maps None to Nil and the response is [].
              val resData =
                result.map { test => test.map(_.data).getOrElse(Nil) }
              resData.toFutureEither

            // Any gap in the chain lands here. For example, table given without domain, or domain
            // and test without table, produces a Failure instead of a guessed level.
            case _ =>
              Failure[List[GarmevikTestData]](new Exception("Invalid parameters")).toFutureEither
          }
        }
      )

  /**
   * GET test/test-and-data: returns the whole test object for one fully named test, or JSON null
   * when the service finds none.
   */
  val testDataRoute =
    serviceEndpoint
      .in("test-and-data")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[String]("domain")
          .description("Domain Name")
      )
      .in(
        query[String]("table")
          .description("Task or Table Name")
      )
      .in(
        query[String]("test")
          .description("Test Name")
      )
      .get
      .out(jsonBody[Option[GarmevikTest]])
      .serverLogic(session =>
        inputs => {
          val (load, domain, table, test) = inputs
          val settings = session.settings()
          assert(DomainService.isDomainNameValid(domain)(settings), "Invalid domain name")
          assert(SchemaService.isTableNameValid(table)(settings), "Invalid table name")
          Utils.assertIsValidIdentifier(test)
          service.testData(load, domain, table, test)(session.settings()).toFutureEither
        }
      )

  /**
   * DELETE on the base test path: this route adds no path segment, so it is addressed as test/
   * with the four query parameters. It returns the service's Boolean as JSON.
   */
  val deleteTestRoute =
    serviceEndpoint
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[String]("domain")
          .description("Domain Name")
      )
      .in(
        query[String]("table")
          .description("Task or Table Name")
      )
      .in(
        query[String]("test")
          .description("Test Name")
      )
      .delete
      .out(jsonBody[Boolean])
      .serverLogic(session =>
        inputs => {
          val (load, domain, table, test) = inputs
          val settings = session.settings()
          assert(DomainService.isDomainNameValid(domain)(settings), "Invalid domain name")
          assert(SchemaService.isTableNameValid(table)(settings), "Invalid table name")
          Utils.assertIsValidIdentifier(test)
          service.deleteTest(load, domain, table, test)(session.settings()).toFutureEither
        }
      )

  /**
   * GET test/file: streams one file of a scope as plain text. An absent incoming flag is treated
   * as false, and the file name is passed to the service separately from the scope names.
   */
  val fileRoute = serviceEndpoint
    .in("file")
    .in(
      query[Boolean]("load")
        .description("Load or Transform")
    )
    .in(
      query[Option[String]]("domain")
        .description("Domain Name")
    )
    .in(
      query[Option[String]]("table")
        .description("Table Name")
    )
    .in(
      query[Option[String]]("test")
        .description("Test Name")
    )
    .in(
      query[String]("filename")
        .description("Test Name")
    )
    .in(
      query[Option[Boolean]]("incoming")
        .description("is it the incoming file ?")
    )
    .get
    .out(streamTextBody(PekkoStreams)(CodecFormat.TextPlain()))
    .out(header[String](HeaderNames.ContentDisposition))
    .serverLogic(session =>
      inputs => {
        val (load, domain, table, test, filename, incoming) = inputs
        val settings = session.settings()
        assertValidNames(domain, table, test, settings)
        // The file name is checked only after the scope names pass; both run before the service
        // resolves a path.
        Utils.assertIsSecureFile(filename)
        val result =
          service.getFile(load, domain, table, test, filename, incoming.getOrElse(false))(
            session.settings()
          )
        // The resolved file is streamed from disk with FileIO rather than read into memory.
        // Content-Disposition marks it as an attachment named after the requested filename, not
        // after the resolved file's own name.
        result
          .map { file =>
            (
              FileIO.fromPath(file.toPath),
              "attachment; filename=\"" + filename + "\""
            )
          }
          .toFutureEither
      }
    )

  /**
   * Multipart form shape for uploads: tapir's automatic derivation maps the field name to a part
   * called "file", whose body arrives as a TapirFile on the server.
   */
  case class MultipartData(file: Part[TapirFile])

  /**
   * POST test/file: stores an uploaded multipart file under the given filename and scope. The
   * service receives the uploaded part's path plus the target filename, and the incoming flag
   * defaults to false.
   */
  val uploadFileRoute =
    serviceEndpoint
      .in("file")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[Option[String]]("domain")
          .description("Domain Name")
      )
      .in(
        query[Option[String]]("table")
          .description("Table Name")
      )
      .in(
        query[Option[String]]("test")
          .description("Test Name")
      )
      .in(
        query[String]("filename")
          .description("Filename")
      )
      .in(
        query[Option[Boolean]]("incoming")
          .description("Is it the incoming file ?")
      )
      .in(
        multipartBody[MultipartData]
      )
      .post
      .out(jsonBody[Boolean])
      .serverLogic(session =>
        inputs => {
          val (load, domain, table, test, filename, incoming, content) = inputs
          val settings = session.settings()
          assertValidNames(domain, table, test, settings)
          Utils.assertIsSecureFile(filename)
          service
            .addFile(
              load,
              domain,
              table,
              test,
              content.file.body.toPath,
              filename,
              incoming.getOrElse(false)
            )(session.settings())
            .toFutureEither
        }
      )

  /**
   * POST test/data: same target parameters as the file upload, but the content arrives as a plain
   * text body and is passed to addFile as a String instead of a path.
   */
  val uploadDataRoute =
    serviceEndpoint
      .in("data")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[Option[String]]("domain")
          .description("Domain Name")
      )
      .in(
        query[Option[String]]("table")
          .description("Table Name")
      )
      .in(
        query[Option[String]]("test")
          .description("Test Name")
      )
      .in(
        query[String]("filename")
          .description("Filename")
      )
      .in(
        query[Option[Boolean]]("incoming")
          .description("Is it the incoming file ?")
      )
      .in(
        plainBody[String]
      )
      .post
      .out(jsonBody[Boolean])
      .serverLogic(session =>
        inputs => {
          val (load, domain, table, test, filename, incoming, content) = inputs
          val settings = session.settings()
          assertValidNames(domain, table, test, settings)
          Utils.assertIsSecureFile(filename)
          service
            .addFile(
              load,
              domain,
              table,
              test,
              content,
              filename,
              incoming.getOrElse(false)
            )(session.settings())
            .toFutureEither
        }
      )

  /**
   * DELETE test/file: removes one named file from a scope after the same name and filename checks
   * as the read and upload routes. The incoming flag again defaults to false.
   */
  val deleteFileRoute =
    serviceEndpoint
      .in("file")
      .in(
        query[Boolean]("load")
          .description("Load or Transform")
      )
      .in(
        query[Option[String]]("domain")
          .description("Domain Name")
      )
      .in(
        query[Option[String]]("table")
          .description("Table Name")
      )
      .in(
        query[Option[String]]("test")
          .description("Test Name")
      )
      .in(
        query[String]("filename")
          .description("Filename")
      )
      .in(
        query[Option[Boolean]]("incoming")
          .description("Is it the incoming file ?")
      )
      .delete
      .out(jsonBody[Boolean])
      .serverLogic(session =>
        inputs => {
          val (load, domain, table, test, filename, incoming) = inputs
          val settings = session.settings()
          assertValidNames(domain, table, test, settings)
          Utils.assertIsSecureFile(filename)
          service
            .deleteFile(load, domain, table, test, filename, incoming.getOrElse(false))(
              session.settings()
            )
            .toFutureEither
        }
      )

  /**
   * GET test/run: runs tests on the load side, the transform side or both, scoped by the optional
   * names. The response is a JSON pair of per-test results and coverage.
   */
  val runTestsRoute =
    serviceEndpoint
      .in("run")
      .in(
        query[Boolean]("load")
          .description("Run as load test")
      )
      .in(
        query[Boolean]("transform")
          .description("Run as transform test")
      )
      .in(
        query[Boolean]("generate")
          .description("Should we generate the website")
      )
      .in(
        query[Option[String]]("domain")
          .description("Domain Name")
      )
      .in(
        query[Option[String]]("table")
          .description("Task or Table Name")
      )
      .in(
        query[Option[String]]("test")
          .description("Test Name")
      )
      .get
      .out(jsonBody[(List[GarmevikTestResult], GarmevikTestCoverage)])
      .serverLogic(session =>
        inputs => {
          val (load, transform, generate, domain, table, test) = inputs
          val settings = session.settings()
          // Optional scopes are validated only when present, so omitting all three runs without
          // any name check.
          assertValidNames(domain, table, test, settings)
          val result =
            // The generate flag is the third query parameter but the last service argument; keep
            // this order when changing either signature.
            service.runTests(load, transform, domain, table, test, generate)(session.settings())
          result.toFutureEither
        }
      )

  /**
   * GET test/db-tables: lists domain and table names available to one fully named test. Unlike
   * most routes, it also passes the session's user id and project id.
   */
  val dbTablesTestRoute =
    serviceEndpoint
      .in("db-tables")
      .in(
        query[Boolean]("load")
          .description("Run as load test")
      )
      .in(
        query[String]("domain")
          .description("Domain Name")
      )
      .in(
        query[String]("table")
          .description("Task or Table Name")
      )
      .in(
        query[String]("test")
          .description("Test Name")
      )
      .get
      .out(jsonBody[List[DomainAndTableNames]])
      .serverLogic(session =>
        inputs => {
          val (load, domain, table, test) = inputs
          val settings = session.settings()
          assert(DomainService.isDomainNameValid(domain)(settings), "Invalid domain name")
          assert(SchemaService.isTableNameValid(table)(settings), "Invalid table name")
          Utils.assertIsValidIdentifier(test)
          // User and project come from the session, not from query parameters, so callers cannot
          // choose them.
          service
            .tables(
              session.currentUserId(),
              session.projectId(),
              load,
              domain,
              table,
              test
            )(session.settings())
            .toFutureEither
        }
      )

  /**
   * GET test/query: reads the table named by query_domain and query_table in the context of one
   * test. It returns the result as a JSON string in a plain text body rather than through
   * jsonBody.
   */
  val queryTestRoute =
    serviceEndpoint
      .in("query")
      .in(
        query[Boolean]("load")
          .description("Run as load test")
      )
      .in(
        query[String]("domain")
          .description("Domain Name")
      )
      .in(
        query[String]("table")
          .description("Task or Table Name")
      )
      .in(
        query[String]("test")
          .description("Test Name")
      )
      .in(
        query[String]("query_domain")
          .description("Domain to query")
      )
      .in(
        query[String]("query_table")
          .description("Table to query")
      )
      .get
      .out(plainBody[String])
      .serverLogic(session =>
        inputs => {
          val (load, domain, table, test, queryDomain, queryTable) = inputs
          val settings = session.settings()
          assert(DomainService.isDomainNameValid(domain)(settings), "Invalid domain name")
          assert(SchemaService.isTableNameValid(table)(settings), "Invalid table name")
          Utils.assertIsValidIdentifier(test)
          // The queried domain and table are validated separately from the test's own scope, with
          // the same checks and messages. A failure message alone does not show which pair was
          // rejected.
          assert(DomainService.isDomainNameValid(queryDomain)(settings), "Invalid domain name")
          assert(SchemaService.isTableNameValid(queryTable)(settings), "Invalid table name")
          service
            .query(
              session.currentUserId(),
              session.projectId(),
              load,
              domain,
              table,
              test,
              queryDomain,
              queryTable
            )(session.settings())
            .map { result =>
              // Serialization uses the API's shared Jackson mapper, so the text matches that
              // mapper's configuration rather than tapir's JSON codec.
              SlkApiSettings.jsonMapper.writeValueAsString(result)
            }
            .toFutureEither
        }
      )

  /**
   * Collects the endpoints to be mounted; an endpoint defined above but left out of this list is
   * not exposed through routes. Order here does not matter for matching, because routes that share
   * a path differ by HTTP method.
   */
  lazy val routes = Seq(
    dataRoute,
    domainNamesRoute,
    tableNamesRoute,
    testNamesRoute,
    expectationsDataRoute,
    testDataRoute,
    fileRoute,
    uploadFileRoute,
    uploadDataRoute,
    deleteFileRoute,
    addExpectationsDataRoute,
    addTestNameRoute,
    deleteTestRoute,
    runTestsRoute,
    dbTablesTestRoute,
    queryTestRoute,
    getEnvRoute,
    setEnvRoute
  )
}
