/*
 * Exposes database inspection, querying and export over HTTP as tapir endpoints that share one
 * secured "database" base path and one DatabaseService instance. Each server logic takes the
 * session, reads settings and the account user and access token from it, and checks any domain and
 * table names with DomainService and SchemaService before calling the service. Some endpoints pass
 * the optional connection name straight to the service. Others resolve it here against the
 * configured default connectionRef, and the SQL and validation endpoints can use a task's run
 * connection instead. Service results go through toFutureEither, and query results are first
 * serialized to JSON text with the shared jsonMapper.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.services.{DatabaseService, DomainService, SchemaService}
import sttp.model.HeaderNames
import sttp.tapir.generic.auto.*
import sttp.tapir.json.jackson.TapirJackson
import sttp.tapir.*

import scala.util.Success

/**
 * secureEndpoint is inherited from SlkRoute, and its security step supplies the session that every
 * serverLogic below receives first.
 */
class DatabaseRoutes extends SlkRoute {

  /**
   * One instance serves every endpoint of this class, so all requests handled by these routes call
   * the same object.
   */
  val service = new DatabaseService()

  /**
   * Every endpoint starts from this path and tag, so the default-database endpoint, which adds
   * "database" again, ends in database/database.
   */
  val databaseEndpoint = secureEndpoint.in("database").tags(List("database"))

  /**
   * The optional connection is handed to tableColumns unresolved, so the service decides what an
   * absent connection means.
   */
  val columnsEndpoint = databaseEndpoint
    .tag("mcp")
    .in("columns")
    .summary("Get Table Column Metadata")
    .description("""Returns detailed column metadata for a specific database table.
        |
        |For each column, the response includes:
        |- Column name and data type
        |- Nullability constraints
        |- Default values (if any)
        |- Column descriptions/comments
        |
        |This is useful for:
        |- Schema discovery and documentation
        |- Building dynamic query interfaces
        |- Validating data before insertion
        |
        |Uses the specified connection or the default project connection if not provided.""".stripMargin)
    .in(
      query[Option[String]]("connection")
        .description("Optional connection name; uses default connection if not provided")
    )
    .in(query[String]("domain").description("The database schema/domain name"))
    .in(query[String]("table").description("The table name"))
    .get
    .out(
      TapirJackson
        .jsonBody[ai.garmevik.schema.model.SchemaInfo]
        .description("Table schema with column definitions")
    )
    .serverLogic(session =>
      params => {
        // Tuple order follows the order of the .in calls: connection, then domain, then table.
        val (maybeConnection, domain, table) = params
        // A failed check throws AssertionError with the message shown rather than producing a
        // Left, and the service is never reached.
        assert(
          DomainService.isDomainNameValid(domain)(session.settings()),
          s"Invalid domain $domain"
        )
        assert(SchemaService.isTableNameValid(table)(session.settings()), s"Invalid table $table")
        service
          .tableColumns(domain, table, maybeConnection, session.accountUserAndAccessToken())(
            session.settings()
          )
          .toFutureEither
      }
    )

  /**
   * The connection is again passed through as an Option, leaving the choice of default to
   * tableNames.
   */
  val tablesEndpoint = databaseEndpoint
    .tag("mcp")
    .in("tables")
    .summary("List All Tables in Database")
    .description("""Returns a hierarchical list of all domains (schemas) and their tables in the database.
        |
        |The response is organized by domain, with each domain containing:
        |- Domain name
        |- List of table names within that domain
        |
        |This is useful for:
        |- Database exploration and discovery
        |- Building navigation trees in UIs
        |- Validating table references
        |
        |Uses the specified connection or the default project connection if not provided.""".stripMargin)
    .in(
      query[Option[String]]("connection")
        .description("Optional connection name; uses default connection if not provided")
    )
    .get
    .out(
      TapirJackson
        .jsonBody[List[ai.garmevik.api.services.DomainAndTableNames]]
        .description("List of domains with their table names")
    )
    .serverLogic(session =>
      (maybeConnection: Option[String]) =>
        service.tableNames(maybeConnection, session.accountUserAndAccessToken())(
          session.settings()
        ).toFutureEither
    )

  /**
   * The output is an Option, so the JSON body may hold no database name at all.
   */
  val defaultDatabaseEndpoint = databaseEndpoint
    .in("database")
    .in(
      query[Option[String]]("connection")
        .description("Connection name, ignore if not provided")
    )
    .get
    .out(TapirJackson.jsonBody[Option[String]].description("Database name"))
    .description("Given a valid connection name, returns the database referenced by the connection")
    .serverLogic(session =>
      (maybeConnection: Option[String]) =>
        service.databaseName(maybeConnection, session.accountUserAndAccessToken())(
          session.settings()
        )
          .toFutureEither
    )

  /**
   * The three outputs are a fixed octet-stream content type, the file and a Content-Disposition
   * header, so the logic must return a (file, header value) pair.
   */
  val downloadEndpoint = databaseEndpoint
    .tag("mcp")
    .in("download")
    .summary("Download DuckDB Database File")
    .description("""Downloads the local DuckDB database file for the project.
          |
          |This endpoint exports the database as a portable DuckDB file that can be:
          |- Opened locally with DuckDB CLI or tools
          |- Shared with team members for offline analysis
          |- Used for backup purposes
          |
          |The file is named after the project (e.g., 'project-name.db').
          |Only available when using DuckDB as the database engine.""".stripMargin)
    .in(
      query[Option[String]]("connection")
        .description("Optional connection name; uses default connection if not provided")
    )
    .get
    .out(header(sttp.model.Header.contentType(sttp.model.MediaType.ApplicationOctetStream)))
    .out(fileBody)
    .out(header[String](HeaderNames.ContentDisposition))
    .serverLogic(session =>
      (maybeConnection: Option[String]) => {

        val projectName = session.projectName()
        // For a project named sales this yields "attachment;filename=sales.db".
        val contentDisposition = s"attachment;filename=$projectName.db"
        val defaultConnection = session.settings().appConfig.connectionRef
        // Unlike the columns and tables endpoints, the default connection is resolved here before
        // download is called.
        val conn = maybeConnection.getOrElse(defaultConnection)

        // Pairs the file with the header value in the order of the two outputs that are not fixed.
        service
          .download(conn)(session.settings())
          .map(file => (file, contentDisposition))
          .toFutureEither
      }
    )

  /**
   * The SQL text is the whole JSON string body, and no domain, table or connection is involved.
   */
  val starResolverEndpoint = databaseEndpoint
    .tag("mcp")
    .in("resolve")
    .summary("Resolve Star (*) in SQL Query")
    .description("""Expands the wildcard (*) character in a SQL SELECT statement to explicit column names.
          |
          |This is useful for:
          |- Understanding exactly which columns will be returned
          |- Creating explicit column lists for documentation
          |- Avoiding issues with schema changes affecting queries
          |
          |Example: 'SELECT * FROM users' becomes 'SELECT id, name, email FROM users'.""".stripMargin)
    .in(
      TapirJackson.jsonBody[String].description("SQL query containing the '*' wildcard to expand")
    )
    .post
    .out(
      TapirJackson
        .jsonBody[String]
        .description("SQL query with '*' replaced by explicit column names")
    )
    .serverLogic(session =>
      (sql: String) => service.resolve(sql)(session.settings()).toFutureEither
    )

  val queryEndpoint = databaseEndpoint
    .tag("mcp")
    .in("query")
    .summary("Query Table Data")
    .description("""Retrieves data from a specific table with optional filtering and pagination.
        |
        |Features:
        |- Automatic ordering for audit tables (by timestamp DESC)
        |- Job ID filtering for tracking specific data loads
        |- Pagination support for large result sets
        |
        |Returns an empty array if the table doesn't exist.
        |Results are returned as a JSON array of objects.""".stripMargin)
    .in(
      query[Option[String]]("connection")
        .description("Optional connection name; uses default connection if not provided")
    )
    .in(query[String]("domain").description("The database schema/domain name"))
    .in(query[String]("table").description("The table name to query"))
    .in(
      query[Option[String]]("jobid").description(
        "Optional job ID(s) to filter results; comma-separated for multiple"
      )
    )
    .in(query[Option[Int]]("pageSize").description("Number of rows per page (default: 1000)"))
    .in(query[Option[Int]]("pageNumber").description("Page number for pagination (starts at 1)"))
    .get
    .out(plainBody[String].description("JSON array of row objects"))
    .serverLogic(session =>
      params => {
        // Six values, in the order of the .in calls above.
        val (maybeConnection, domain, table, jobid, pageSize, pageNumber) = params
        assert(
          DomainService.isDomainNameValid(domain)(session.settings()),
          s"Invalid domain $domain"
        )
        assert(SchemaService.isTableNameValid(table)(session.settings()), s"Invalid table $table")

        // The resolved connection is used only for the select, because the existence check below
        // takes no connection.
        val defaultConnection = session.settings().appConfig.connectionRef
        val conn = maybeConnection.getOrElse(defaultConnection)
        val tableFullName = s"$domain.$table"

        // Any outcome other than a successful true, including a failed lookup, gives an empty row
        // list, which is serialized to [].
        val result = if (
          !service
            .tableExists(domain, table, session.accountUserAndAccessToken())(session.settings())
            .toOption
            .contains(true)
        ) {
          Success(List.empty[Map[String, Any]])
        } else {
          val select = jobid match {
            // Some("") falls to the unfiltered select just as None does.
            case Some(jobid) if jobid.nonEmpty =>
              val jobids =
                // Quotes inside an id are doubled to keep it within its SQL literal, for example
                // "a,b'c" becomes ('a','b''c').
                jobid.split(',').map(_.replace("'", "''")).mkString("('", "','", "')")
              s"SELECT * FROM $tableFullName WHERE jobid  IN $jobids"
            case _ =>
              s"SELECT * FROM $tableFullName"
          }
          // Matching uses the lowercased full name, so AUDIT.Audit is also ordered by timestamp.
          val orderBy = tableFullName.toLowerCase() match {
            case "audit.expectations" | "audit.rejected" | "audit.audit" =>
              "ORDER BY timestamp DESC"
            case _ => ""
          }
          // Gives, for example, "SELECT * FROM audit.audit  ORDER BY timestamp DESC". Other tables
          // keep only trailing spaces after the select.
          val query = s"$select  $orderBy"
          // Paging falls back to 1000 rows per page and page 1 when the parameters are absent.
          service
            .executeSelectOrUpdate(
              domain,
              table,
              query,
              summarizeOnly = false,
              conn,
              session.accountUserAndAccessToken(),
              pageSize.getOrElse(1000),
              pageNumber.getOrElse(1)
            )(session.settings())
        }
        // Both branches produce a Try of rows, and these are written as a JSON string, which is
        // why the output is a plain body and not a JSON body.
        result.map(
          SlkApiSettings.jsonMapper.writeValueAsString(_)
        ).toFutureEither
      }
    )

  // Uses the task's run connection when both domain and task are given, else the requested or default one
  private def getTaskConnectionRef(domain: String, taskName: String, maybeConnection: Option[String])(
    implicit session: SessionData
  ): String = {
    // "__ignore__" is what the SQL endpoints substitute for a missing domain or table. Either one
    // missing skips the task lookup and uses the given or default connection.
    if (
      domain == "__ignore__"
    ) {
      maybeConnection.getOrElse(session.settings().appConfig.connectionRef)
    } else if (taskName == "__ignore__") {
      maybeConnection.getOrElse(session.settings().appConfig.connectionRef)
    } else {
      // The table argument is looked up as a task name under the domain. For domain sales and
      // table orders, the task sales.orders supplies its run connection. When no such task exists,
      // the connection falls back to the given or default one.
      val task = session.settings().schemaHandler().taskByFullName(s"$domain.$taskName")
      task
        .map(_.getRunConnectionRef(session.settings()))
        .getOrElse(maybeConnection.getOrElse(session.settings().appConfig.connectionRef))
    }
  }

  /**
   * The whole request arrives as a QueryParams JSON body instead of query parameters, so the SQL
   * text can be long.
   */
  val sqlEndpoint = databaseEndpoint
    .tag("mcp")
    .in("sql")
    .summary("Execute SQL Query")
    .description("""Executes an arbitrary SQL query against the database.
        |
        |Supports both SELECT queries and DML statements (INSERT, UPDATE, DELETE).
        |The domain and table parameters provide context for:
        |- Connection resolution (uses task's configured connection if available)
        |- Audit logging
        |- Permission validation
        |
        |Results are paginated and returned as a JSON array.
        |For non-SELECT statements, returns the affected row count.""".stripMargin)
    .in(TapirJackson.jsonBody[QueryParams].description("Query parameters including SQL statement and context"))
    .post
    .out(plainBody[String].description("JSON array of results or affected row count"))
    .serverLogic(session =>
      queryParams => {
        // The pattern binds by position, so it must follow the field order of QueryParams.
        val QueryParams(
          maybeConnection,
          maybeDomain,
          maybeTable,
          jobid,
          pageSize,
          pageNumber,
          query
        ) = queryParams
        // Missing names become "__ignore__". This value must pass the validators below, and
        // getTaskConnectionRef recognises it.
        val domain = maybeDomain.getOrElse("__ignore__")
        val table = maybeTable.getOrElse("__ignore__")

        assert(
          DomainService.isDomainNameValid(domain)(session.settings()),
          s"Invalid domain $domain"
        )
        assert(SchemaService.isTableNameValid(table)(session.settings()), s"Invalid table $table")

        // Passes the table name where getTaskConnectionRef expects a task name.
        val conn = getTaskConnectionRef(domain, table, maybeConnection)(session)

        // The query text is sent untrimmed, and the service decides between select and update
        // handling.
        service
          .executeSelectOrUpdate(
            domain,
            table,
            query,
            summarizeOnly = false,
            conn,
            session.accountUserAndAccessToken(),
            pageSize.getOrElse(1000),
            pageNumber.getOrElse(1)
          )(session.settings())
          .map { r =>
            // The result is written as JSON text whether it holds rows or an affected row count.
            SlkApiSettings.jsonMapper.writeValueAsString(r)
          }
          .toFutureEither
      }
    )

  /**
   * Takes the same body as the SQL endpoint but returns a list of messages, which is empty when
   * the query is valid.
   */
  val validateSqlEndpoint = databaseEndpoint
    .tag("mcp")
    .in("validate-sql")
    .summary("Validate SQL Query Syntax")
    .description("""Validates a SQL query without executing it.
        |
        |Performs syntax and semantic validation including:
        |- SQL syntax correctness
        |- Table and column existence
        |- Type compatibility
        |- Permission checks
        |
        |Returns an empty list if the query is valid, or a list of error messages
        |describing any issues found. Use this for real-time query validation in editors.""".stripMargin)
    .in(TapirJackson.jsonBody[QueryParams].description("Query parameters including SQL statement to validate"))
    .post
    .out(
      TapirJackson
        .jsonBody[List[String]]
        .description("List of validation errors; empty if query is valid")
    )
    .serverLogic(session =>
      queryParams => {
        // The paging fields are discarded because nothing is executed.
        val QueryParams(
          maybeConnection,
          maybeDomain,
          maybeTable,
          _,
          _,
          _,
          query
        ) = queryParams
        // Only validation trims the SQL text. The execute endpoint passes it as received.
        val trimmedQuery = query.trim

        val domain = maybeDomain.getOrElse("__ignore__")
        val table = maybeTable.getOrElse("__ignore__")
        assert(
          DomainService.isDomainNameValid(domain)(session.settings()),
          s"Invalid domain $domain"
        )
        assert(SchemaService.isTableNameValid(table)(session.settings()), s"Invalid table $table")

        // Validation resolves the connection the same way as execution, so a query is checked
        // against the connection it would run on.
        val conn = getTaskConnectionRef(domain, table, maybeConnection)(session)
        service
          .validateSQL(trimmedQuery, conn, session.accountUserAndAccessToken())(session.settings())
          .toFutureEither
      }
    )

  /**
   * The parameters come in the order domain, table, connection, unlike the columns and query
   * endpoints. The tuple below follows this order.
   */
  val summarizeSqlEndpoint = databaseEndpoint
    .tag("mcp")
    .in("summarize")
    .summary("Get Table Summary Statistics")
    .description("""Returns summary statistics and column information for a table.
        |
        |Provides an overview of the table structure including:
        |- Column names and data types
        |- Basic statistics (count, distinct values, nulls)
        |- Sample values
        |
        |Useful for data exploration and understanding table contents.""".stripMargin)
    .in(query[String]("domain").description("The database schema/domain name"))
    .in(query[String]("table").description("The table name to summarize"))
    .in(
      query[Option[String]]("connection")
        .description("Optional connection name; uses default connection if not provided")
    )
    .get
    .out(plainBody[String].description("JSON object with table summary statistics"))
    .serverLogic(session =>
      params => {
        val (domain, table, maybeConnection) = params
        assert(
          DomainService.isDomainNameValid(domain)(session.settings()),
          s"Invalid domain $domain"
        )
        assert(SchemaService.isTableNameValid(table)(session.settings()), s"Invalid table $table")
        val defaultConnection = session.settings().appConfig.connectionRef
        // An absent connection is resolved to the configured default before summarize is called.
        val conn = maybeConnection.getOrElse(defaultConnection)
        // The summary is serialized to a JSON string for the plain body.
        service
          .summarize(domain, table, conn, session.accountUserAndAccessToken())(session.settings())
          .map(SlkApiSettings.jsonMapper.writeValueAsString)
          .toFutureEither
      }
    )

  /**
   * Declared as POST even though every input is a query parameter, so clients must send a POST.
   */
  val countAllSqlEndpoint = databaseEndpoint
    .tag("mcp")
    .in("count-all")
    .summary("Count Table Rows")
    .description("""Returns the total number of rows in a table.
        |
        |Executes a COUNT(*) query against the specified table.
        |Useful for:
        |- Monitoring data volume
        |- Validating data loads
        |- Progress tracking during ETL processes""".stripMargin)
    .in(query[String]("domain").description("The database schema/domain name"))
    .in(query[String]("table").description("The table name to count"))
    .in(
      query[Option[String]]("connection")
        .description("Optional connection name; uses default connection if not provided")
    )
    .post
    .out(plainBody[String].description("JSON object with row count"))
    .serverLogic(session =>
      params => {
        val (domain, table, maybeConnection) = params
        assert(
          DomainService.isDomainNameValid(domain)(session.settings()),
          s"Invalid domain $domain"
        )
        assert(SchemaService.isTableNameValid(table)(session.settings()), s"Invalid table $table")
        val defaultConnection = session.settings().appConfig.connectionRef
        // The count uses the connection resolved here, not a task's run connection.
        val conn = maybeConnection.getOrElse(defaultConnection)
        service
          .countAll(domain, table, conn, session.accountUserAndAccessToken())(session.settings())
          .map(SlkApiSettings.jsonMapper.writeValueAsString)
          .toFutureEither
      }
    )

  /**
   * Takes no connection parameter, so the result depends only on domain, table and the session.
   */
  val tableExists = databaseEndpoint
    .tag("mcp")
    .in("table-exists")
    .summary("Check Table Existence")
    .description("""Checks whether a specific table exists in the database.
        |
        |Returns true if the table exists and is accessible, false otherwise.
        |Useful for:
        |- Conditional logic in data pipelines
        |- Validating table references before queries
        |- Pre-flight checks before data operations""".stripMargin)
    .in(query[String]("domain").description("The database schema/domain name"))
    .in(query[String]("table").description("The table name to check"))
    .get
    .out(TapirJackson.jsonBody[Boolean].description("True if table exists, false otherwise"))
    .serverLogic(session =>
      params => {
        val (domain, table) = params
        // These checks carry no message, so a failure throws a bare AssertionError.
        assert(DomainService.isDomainNameValid(domain)(session.settings()))
        assert(SchemaService.isTableNameValid(table)(session.settings()))
        service
          .tableExists(domain, table, session.accountUserAndAccessToken())(session.settings())
          .toFutureEither
      }
    )

  /**
   * The endpoints gathered here are the ones this class exposes as its routes.
   */
  val routes = Seq(
    defaultDatabaseEndpoint,
    tablesEndpoint,
    columnsEndpoint,
    queryEndpoint,
    starResolverEndpoint,
    downloadEndpoint,
    sqlEndpoint,
    summarizeSqlEndpoint,
    countAllSqlEndpoint,
    tableExists,
    validateSqlEndpoint
  )

}
