/*
 * Runs SQL through the API against the DuckDB file of one project that DataProject opens once for
 * the class, seeded with five shop.orders rows before any test. Statements go through the exec and
 * sql helpers, and result rows are compared as lists of column-to-text maps. The tests cover
 * paging, the database explorer, SQL validation and star expansion, file download, task runs and
 * transpiling, worksheets and audit SQL templates. Several of them check afterwards which tables a
 * run created or left absent.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.json
import ai.garmevik.api.routes.DataProject.{exec, rows, sql}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.nio.file.Files
import java.sql.DriverManager
import scala.jdk.CollectionConverters._

/** Area 16: running SQL — task run and transpile (J48), database explorer (J50), worksheets (J51),
  * audit SQL templates (J52) — on the DuckDB file of an opened project.
  */
@TestInstance(Lifecycle.PER_CLASS)
class SqlRunTest {
  /**
   * Lazily gives the signed-in client and the project id, so every test shares one session and
   * database.
   */
  private lazy val (c, projectId) = DataProject.open("sqlrun")

  /**
   * Under PER_CLASS a BeforeAll method may be an instance method, so it runs once and can use the
   * lazy client. It seeds five orders over three customers.
   */
  @BeforeAll
  def data(): Unit = exec(
    c,
    "CREATE SCHEMA shop",
    "CREATE TABLE shop.orders (id INTEGER PRIMARY KEY, amount INTEGER, customer VARCHAR)",
    "INSERT INTO shop.orders VALUES (1, 10, 'ann'), (2, 20, 'bob'), (3, 30, 'ann'), (4, 40, 'cid'), (5, 50, 'bob')"
  )

  /**
   * The reply is a bare JSON boolean.
   */
  private def exists(domain: String, table: String): Boolean =
    c.get(s"/api/v1/database/table-exists?domain=$domain&table=$table").json.asBoolean()

  @Test
  def sqlOnTheProjectDuckDbReturnsTheRequestedPage(): Unit = {
    // Pages count from 1: page 2 of size 2 over rows ordered by id holds the third and fourth
    // rows, ids 3 and 4.
    val r = sql(c, "SELECT id, amount FROM shop.orders ORDER BY id", "pageSize" -> 2, "pageNumber" -> 2)
    assertEquals(200, r.status, r.body)
    assertEquals(List(Map("id" -> "3", "amount" -> "30"), Map("id" -> "4", "amount" -> "40")), rows(r.json))
  }

  @Test
  def explorerDescribesTheTablesOfTheConnection(): Unit = {
    val tables = c.get("/api/v1/database/tables").json.elements().asScala.toList
    // Each explorer entry is a domain with the list of its table names, and shop must hold only
    // orders.
    val shop = tables.find(_.get("domain").asText() == "shop").map(_.get("tables").elements().asScala.map(_.asText()).toList)
    assertEquals(Some(List("orders")), shop)

    val columns = c.get("/api/v1/database/columns?domain=shop&table=orders")
    assertEquals(200, columns.status, columns.body)
    val attributes = columns.json.get("attributes").elements().asScala.toList
    // Types come back in the server's own names, INTEGER as int and VARCHAR as string, in column
    // order.
    assertEquals(List("id" -> "int", "amount" -> "int", "customer" -> "string"), attributes.map(a => a.get("name").asText() -> a.get("type").asText()))
    assertEquals("id", columns.json.get("primaryKey").get(0).asText())

    assertTrue(exists("shop", "orders"))
    assertFalse(exists("shop", "returns"))
    // count-all answers with one row whose column is CNT, and the five seeded rows give 5.
    assertEquals(List(Map("CNT" -> "5")), rows(c.post("/api/v1/database/count-all?domain=shop&table=orders").json))
  }

  @Test
  def tableQueryPagesRowsAndGivesNothingForAMissingTable(): Unit = {
    val page = c.get("/api/v1/database/query?domain=shop&table=orders&pageSize=2")
    assertEquals(200, page.status, page.body)
    assertEquals(2, rows(page.json).size)
    // A missing table gives an empty array rather than an error, while a jobid filter is a 500.
    assertEquals("[]", c.get("/api/v1/database/query?domain=shop&table=returns").body)
    assertEquals(500, c.get("/api/v1/database/query?domain=shop&table=orders&jobid=7").status) // no jobid column
  }

  @Test
  def validateSqlNamesTheMissingTables(): Unit = {
    def validate(q: String) =
      // The reply is a list of messages, empty when every table in the query exists.
      c.post("/api/v1/database/validate-sql", json(Map("query" -> q))).json.elements().asScala.map(_.asText()).toList
    assertEquals(Nil, validate("SELECT * FROM shop.orders"))
    assertEquals(List("Table shop.returns does not exist"), validate("SELECT * FROM shop.orders JOIN shop.returns USING (id)"))
  }

  @Test
  def resolveExpandsTheStarFromTheTaskAttributes(): Unit = {
    val task = Map("name" -> "customers", "attributes" -> List(Map("name" -> "customer"), Map("name" -> "total")))
    // Declaring the task with two attributes gives the resolver the columns that replace the star.
    assertEquals(200, c.post("/api/v1/tasks/marts/customers", json(task)).status)
    val r = c.post("/api/v1/database/resolve", json("SELECT * FROM marts.customers"))
    assertEquals(200, r.status, r.body)
    val resolved = r.json.asText()
    assertFalse(resolved.contains("*"), resolved)
    assertTrue(resolved.contains("customer") && resolved.contains("total"), resolved)
  }

  @Test
  def downloadSendsTheDuckDbFileOfTheProject(): Unit = {
    val file = Files.createTempFile("sqlrun", ".db")
    // The body is written straight to a temp file. Content-Disposition names the project's file,
    // and opening the file with the DuckDB JDBC driver shows it holds the seeded rows.
    val request = HttpRequest.newBuilder(URI.create(s"${TestApi.baseUrl}/api/v1/database/download")).build()
    val r = c.http.send(request, HttpResponse.BodyHandlers.ofFile(file))
    assertEquals(200, r.statusCode())
    assertTrue(r.headers().firstValue("Content-Disposition").orElse("").contains("sqlrun.db"))
    val db = DriverManager.getConnection(s"jdbc:duckdb:$file")
    try {
      val rs = db.createStatement().executeQuery("SELECT count(*) FROM shop.orders")
      assertTrue(rs.next())
      assertEquals(5, rs.getInt(1))
    } finally db.close()
  }

  @Test
  def explorerRefusesInvalidNamesAndMissingSessions(): Unit = {
    // A domain starting with a digit is refused by name, and a client without a session gets 401
    // from the SQL route.
    val bad = c.get("/api/v1/database/query?domain=1shop&table=orders")
    assertEquals(500, bad.status)
    assertTrue(bad.body.contains("Invalid domain 1shop"), bad.body)
    assertEquals(401, new TestApi.Client().post("/api/v1/database/sql", json(Map("query" -> "SELECT 1"))).status)
  }

  @Test
  def taskRunPreviewsItsRowsAndSaveWritesItsTable(): Unit = {
    val sqlPath = "/api/v1/tasks/sql/reports/big_orders"
    // The task SQL is stored as plain text; it selects orders with amount of at least 30, which
    // are ids 3, 4 and 5.
    val put = c.send("PUT", s"$sqlPath/sql", "SELECT id, customer FROM shop.orders WHERE amount >= 30 ORDER BY id", "text/plain")
    assertEquals(200, put.status, put.body)

    // Without save the run only previews: a pageSize of 2 returns ids 3 and 4, and no table is
    // created.
    val preview = c.post(s"$sqlPath/run", json(Map("pageSize" -> 2)))
    assertEquals(200, preview.status, preview.body)
    assertEquals(List(Map("id" -> "3", "customer" -> "ann"), Map("id" -> "4", "customer" -> "cid")), rows(preview.json))
    assertFalse(exists("reports", "big_orders"))

    // With save the run writes reports.big_orders and returns all three rows.
    val saved = c.post(s"$sqlPath/run", json(Map("save" -> true)))
    assertEquals(200, saved.status, saved.body)
    assertEquals(List("3", "4", "5"), rows(saved.json).map(_("id")))
    assertTrue(exists("reports", "big_orders"))

    // Running a task never defined is a 500 that names it.
    val missing = c.post("/api/v1/tasks/sql/reports/nothing/run", "{}")
    assertEquals(500, missing.status)
    assertTrue(missing.body.contains("Task reports.nothing does not exist"), missing.body)
  }

  @Test
  def transpileGivesTheTaskSqlWithTheProjectVariables(): Unit = {
    val raw = "SELECT {{SL_PROJECT_ID}} AS project, id FROM shop.orders"
    assertEquals(200, c.send("PUT", "/api/v1/tasks/sql/reports/project_orders/sql", raw, "text/plain").status)
    val r = c.get("/api/v1/tasks/sql/reports/project_orders/transpile")
    assertEquals(200, r.status, r.body)
    // The reply is a pair: the SQL as stored, then the same SQL with SL_PROJECT_ID replaced by
    // this project's id.
    assertEquals(raw, r.json.get(0).asText())
    assertTrue(r.json.get(1).asText().contains(s"$projectId AS project"), r.body)
  }

  @Test
  def worksheetIsSavedListedRunAndDeleted(): Unit = {
    val content = "SELECT customer, sum(amount) AS total FROM shop.orders GROUP BY customer ORDER BY customer"
    // Worksheets are keyed by file name; the list then holds only totals.sql.
    assertEquals(200, c.post("/api/v1/worksheets", json(Map("name" -> "totals.sql", "content" -> content))).status)
    assertEquals(List("totals.sql"), c.get("/api/v1/worksheets/list").json.elements().asScala.map(_.asText()).toList)
    assertEquals(content, c.get("/api/v1/worksheets?worksheetName=totals.sql").body)

    // Execute runs the content sent. Grouped and ordered by customer, a page of one row is ann
    // with 10 + 30 = 40.
    val run = c.post("/api/v1/worksheets/execute", json(Map("name" -> "totals.sql", "content" -> content, "pageSize" -> 1)))
    assertEquals(200, run.status, run.body)
    assertEquals(List(Map("customer" -> "ann", "total" -> "40")), rows(run.json))

    assertEquals(200, c.delete("/api/v1/worksheets?worksheetName=totals.sql").status)
    assertEquals("[]", c.get("/api/v1/worksheets/list").body)

    // A name with .. is refused as not valid.
    val bad = c.post("/api/v1/worksheets", json(Map("name" -> "../totals.sql", "content" -> content)))
    assertEquals(500, bad.status)
    assertTrue(bad.body.contains("is not valid"), bad.body)
  }

  @Test
  def auditTemplateRunsOnTheAuditTable(): Unit = {
    // Template 1 selects from the placeholder __table__, and a run request's table field names the
    // table to use. A limit of 2 on the template list returns two templates.
    val template = c.get("/api/v1/sql-template/jdbc/1")
    assertEquals(200, template.status, template.body)
    assertTrue(template.json.get("sql").asText().contains("FROM __table__"))
    assertEquals(2, c.get("/api/v1/sql-template/jdbc?limit=2").json.size())

    // Two audit rows a day apart. With limit 1, template 1 returns only job-2, the later
    // timestamp, so newer rows come first.
    exec(
      c,
      "INSERT INTO audit.audit (jobid, domain, success, timestamp) VALUES ('job-1', 'shop', true, TIMESTAMP '2026-01-01 10:00:00'), ('job-2', 'shop', false, TIMESTAMP '2026-01-02 10:00:00')"
    )
    val request = Map("id" -> 1, "table" -> "audit.audit", "params" -> Map("limit" -> 1))
    val r = c.post("/api/v1/sql-template", json(List(request)))
    assertEquals(200, r.status, r.body)
    val result = r.json.get(0).get("result")
    assertEquals(1, result.size(), r.body)
    assertEquals("job-2", result.get(0).get("jobid").asText())

    // An unknown template id is a 500 that names it.
    val unknown = c.get("/api/v1/sql-template/jdbc/999")
    assertEquals(500, unknown.status)
    assertTrue(unknown.body.contains("Template with id 999 not found"), unknown.body)
  }

  @Test
  def auditTemplateFiltersOnTheTableOfTheAuditTable(): Unit = {
    // Template 3 filters on domain and tablename. This row carries shop and orders, so with a
    // limit of 5 only job-3 comes back.
    exec(c, "INSERT INTO audit.audit (jobid, domain, tablename, success, timestamp) VALUES ('job-3', 'shop', 'orders', true, TIMESTAMP '2026-01-03 10:00:00')")
    val request = Map("id" -> 3, "table" -> "audit.audit", "params" -> Map("domain" -> "shop", "tablename" -> "orders", "limit" -> 5))
    val r = c.post("/api/v1/sql-template", json(List(request)))
    assertEquals(List("job-3"), r.json.get(0).get("result").elements().asScala.map(_.get("jobid").asText()).toList, r.body)
  }

  @Test
  def auditTemplateTakesAQuoteInAValueAndReportsAFailedQuery(): Unit = {
    exec(c, "INSERT INTO audit.audit (jobid, domain, tablename, success, timestamp) VALUES ('job-4', 'o''hare', 'gates', true, TIMESTAMP '2025-12-01 10:00:00')")
    // The value o'hare holds a quote and must match the row stored with it doubled in SQL.
    // Template 5 then takes an interval literal, and '100 years' reaches back to that row.
    val request = Map("id" -> 3, "table" -> "audit.audit", "params" -> Map("domain" -> "o'hare", "tablename" -> "gates", "limit" -> 5))
    val r = c.post("/api/v1/sql-template", json(List(request)))
    assertEquals(List("job-4"), r.json.get(0).get("result").elements().asScala.map(_.get("jobid").asText()).toList, r.body)
    val recent = c.post("/api/v1/sql-template", json(List(Map("id" -> 5, "table" -> "audit.audit", "params" -> Map("interval" -> "'100 years'")))))
    assertTrue(recent.json.get(0).get("result").elements().asScala.exists(_.get("jobid").asText() == "job-4"), recent.body)
    // A run on a table that does not exist fails the whole request with 500.
    val missing = c.post("/api/v1/sql-template", json(List(Map("id" -> 1, "table" -> "audit.missing", "params" -> Map("limit" -> 1)))))
    assertEquals(500, missing.status, missing.body)
  }
}
