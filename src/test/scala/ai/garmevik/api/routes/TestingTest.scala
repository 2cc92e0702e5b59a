/*
 * Tests load tests of a project: writing their names and files, running them, serving their
 * reports, and running expectation macros on the project database. One project with a sales.orders
 * table and a test t1 is set up once, so all tests share them. Tests that need their own state
 * create another test (t2, t3) and the cases that change t1 set its data and expectations first.
 * Report URLs are built from the project folder's parent name and the project id, and they are
 * served only to their owner's session.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.json
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import scala.jdk.CollectionConverters._

/** Unit tests of a project (TestRoutes), their reports (/test-results) and expectations (ExpectationRoutes). */
@TestInstance(Lifecycle.PER_CLASS)
class TestingTest {
  /**
   * Base path of the test routes.
   */
  private val api = "/api/v1/test"
  /**
   * Query that picks load test t1 of sales.orders; it is reused by every test that works on t1.
   */
  private val t1 = "load=true&domain=sales&table=orders&test=t1"
  /**
   * Assigned in setUp. `c` is a def, so it reads the client only after setUp has run.
   */
  private var p: OpenProject = _
  private def c = p.client
  private def texts(r: TestApi.Res): List[String] = r.json.elements().asScala.map(_.asText()).toList

  @BeforeAll
  def setUp(): Unit = {
    p = OpenProject("testing")
    OpenProject.addTable(p, "sales", "orders", "id,amount\n1,10\n2,20\n")
    // t1 is created once here; testsAreAuthoredWithTheirFiles expects it to be the only test left
    // after t2 is deleted.
    assertEquals(200, c.post(s"$api/test-name?$t1").status)
  }

  @Test
  def testsAreAuthoredWithTheirFiles(): Unit = {
    assertEquals(List("sales"), texts(c.get(s"$api/domain-names?load=true")))
    assertEquals(List("orders"), texts(c.get(s"$api/table-names?load=true&domain=sales")))
    assertEquals(200, c.post(s"$api/test-name?load=true&domain=sales&table=orders&test=t2").status)
    assertEquals(List("t1", "t2"), texts(c.get(s"$api/test-names?load=true&domain=sales&table=orders")))
    val data = "load=true&domain=sales&table=orders&test=t2"
    // incoming=true stores the file as incoming data, and test-and-data reports it as
    // incoming=true.
    assertEquals(200, c.send("POST", s"$api/data?$data&filename=orders.csv&incoming=true", "id,amount\n5,50\n", "text/plain").status)
    // An uploaded file is stored with incoming=false, even though its content arrives through the
    // same test folder.
    assertEquals(200, c.upload(s"$api/file?$data&filename=sales.customers.csv", "file", "c.csv", "cid,name\n1,a\n".getBytes).status)
    assertEquals(200, c.post(s"$api/expectations-data?$data", json(List(Map("name" -> "orders", "content" -> "id,amount\n5,50", "sql" -> "*")))).status)
    assertEquals("id,amount\n5,50", c.get(s"$api/expectations-data?$data").json.get(0).path("content").asText())
    val test = c.get(s"$api/test-and-data?$data").json
    val files = test.path("data").elements().asScala.map(f => f.path("filename").asText() -> f.path("incoming").asBoolean()).toMap
    assertEquals(Map("orders.csv" -> true, "sales.customers.csv" -> false), files, test.toString)
    // The expected file is named "_expected_" plus the expectation name plus ".csv".
    assertEquals("_expected_orders.csv", test.path("expected").get(0).path("filename").asText())
    assertEquals("cid,name\n1,a\n", c.get(s"$api/file?$data&filename=sales.customers.csv").body)
    assertEquals(200, c.delete(s"$api/file?$data&filename=orders.csv&incoming=true").status)
    // Deleting orders.csv leaves one data file, sales.customers.csv.
    assertEquals(1, c.get(s"$api/test-and-data?$data").json.path("data").size())
    assertEquals(200, c.delete(s"$api?$data").status)
    assertEquals(List("t1"), texts(c.get(s"$api/test-names?load=true&domain=sales&table=orders")))
    // names that are not identifiers, and files outside the test folder, are refused
    assertNotEquals(200, c.post(s"$api/test-name?load=true&domain=sales&table=orders&test=a%20b").status)
    assertNotEquals(200, c.send("POST", s"$api/data?$t1&filename=..%2Fx.csv", "x", "text/plain").status)
    assertNotEquals(200, c.get(s"$api/env?load=true&test=a%20b").status)
    assertNotEquals(200, c.post(s"$api/env?load=true&test=a%20b", json(Map("version" -> 1, "env" -> Map("A" -> "1")))).status)
    assertNotEquals(200, c.get(s"$api/db-tables?load=true&domain=sales&table=orders&test=a%20b").status)
  }

  @Test
  def testRunReportsResultsAndKeepsItsDatabase(): Unit = {
    // Sets t1's incoming rows to (1,10) and (2,20), because the earlier tests may have run in any
    // order.
    c.send("POST", s"$api/data?$t1&filename=orders.csv&incoming=true", "id,amount\n1,10\n2,20\n", "text/plain")
    def expect(csv: String) = c.post(s"$api/expectations-data?$t1", json(List(Map("name" -> "orders", "content" -> csv, "sql" -> "*"))))
    // The expected second row is (2,21), so the first run must fail and the matching run after it
    // must pass.
    expect("id,amount\n1,10\n2,21")
    val run = c.get(s"$api/run?load=true&transform=false&generate=false&domain=sales&table=orders&test=t1")
    assertEquals(200, run.status, run.body)
    // Element 0 of the answer holds the expectation results and element 1 holds the summary with
    // the "tested" tables.
    val result = run.json.get(0).get(0)
    assertEquals("orders", result.path("expectation").asText(), run.body)
    assertFalse(result.path("success").asBoolean(), run.body)
    expect("id,amount\n1,10\n2,20")
    val passed = c.get(s"$api/run?load=true&transform=false&generate=false&domain=sales&table=orders&test=t1")
    assertTrue(passed.json.get(0).get(0).path("success").asBoolean(), passed.body)
    assertEquals(List("sales.orders"), passed.json.get(1).path("tested").elements().asScala.map(_.asText()).toList)
    // The run keeps the test database, so its tables can be listed and queried afterwards, with 2
    // rows in orders.
    val tables = c.get(s"$api/db-tables?$t1").json
    assertTrue(tables.toString.contains("orders"), tables.toString)
    val rows = c.get(s"$api/query?$t1&query_domain=sales&query_table=orders")
    assertEquals(200, rows.status, rows.body)
    assertEquals(2, rows.json.size(), rows.body)
  }

  @Test
  def testReportsAreServedToTheirOwnerOnly(): Unit = {
    c.get(s"$api/run?load=true&transform=false&generate=true&domain=sales&table=orders&test=t1")
    val folder = p.folder
    // Report URL: /test-results/<name of the project folder's parent>/<project
    // id>/test-reports/load/<domain>/<table>/<test>/<test>.db.
    val report = s"/test-results/${folder.getParent.getFileName}/${p.id}/test-reports/load/sales/orders/t1/t1.db"
    assertEquals(200, c.get(report).status)
    // The bare /test-results path answers with a redirect rather than a listing.
    assertEquals(302, c.get("/test-results").status)
    // The same project id under another parent folder is forbidden, and a client with no session
    // gets no report either.
    assertEquals(403, c.get(s"/test-results/999/${p.id}/test-reports/load/sales/orders/t1/t1.db").status)
    assertNotEquals(200, new TestApi.Client().get(report).status)
  }

  @Test
  def generateWritesTheReportPageAndLeavesExpectationsAlone(): Unit = {
    val t3 = "load=true&domain=sales&table=orders&test=t3"
    c.post(s"$api/test-name?$t3")
    c.send("POST", s"$api/data?$t3&filename=orders.csv&incoming=true", "id,amount\n1,10\n", "text/plain")
    // Running with generate=true while t3 has no expectation must not create one, so "expected"
    // stays empty.
    assertEquals(200, c.get(s"$api/run?transform=false&generate=true&$t3").status)
    assertEquals(0, c.get(s"$api/test-and-data?$t3").json.path("expected").size())
    // Expects (1,11) against the incoming (1,10), so the regenerated page must show t3 as failed
    // with differing rows and link to its database.
    c.post(s"$api/expectations-data?$t3", json(List(Map("name" -> "orders", "content" -> "id,amount\n1,11", "sql" -> "*"))))
    c.get(s"$api/run?transform=false&generate=true&$t3")
    val page = c.get(s"/test-results/${p.folder.getParent.getFileName}/${p.id}/test-reports/index.html")
    assertEquals(200, page.status)
    for (s <- List("<td>t3</td>", "failed", "row(s) differ", "Coverage: 100", "href=\"load/sales/orders/t3/t3.db\""))
      assertTrue(page.body.contains(s), page.body)
  }

  @Test
  def expectationsAreListedAndRunOnTheProjectDatabase(): Unit = {
    // The category comes from the file name "quality", and each macro becomes an expectation.
    // SL_THIS stands for the table given at run time, and each query counts the offending rows.
    val macros =
      """{% macro is_not_null(col) %}SELECT COUNT(*) FROM SL_THIS WHERE {{ col }} IS NULL{% endmacro %}
        |{% macro is_positive(col) %}SELECT COUNT(*) FROM SL_THIS WHERE {{ col }} <= 0{% endmacro %}""".stripMargin
    java.nio.file.Files.writeString(p.folder.resolve("metadata/expectations/quality.j2"), macros)
    // The table gets the rows (1,10) and (2,-5); is_not_null finds 0 null ids and passes, while
    // is_positive finds 1 row with amount <= 0 and fails with count 1.
    for (sql <- List("CREATE SCHEMA IF NOT EXISTS sales", "CREATE OR REPLACE TABLE sales.orders AS SELECT * FROM (VALUES (1, 10), (2, -5)) t(id, amount)"))
      assertEquals(200, c.post("/api/v1/database/sql", json(Map("query" -> sql))).status)
    assertEquals(List("quality"), texts(c.get("/api/v1/expectations/categories")))
    assertEquals(List("is_not_null", "is_positive"), texts(c.get("/api/v1/expectations/expectations?category=quality")))
    val run = c.post("/api/v1/expectations/run", json(Map("domain" -> "sales", "table" -> "orders",
      "expectations" -> Map("is_not_null" -> "id", "is_positive" -> "amount"))))
    assertEquals(200, run.status, run.body)
    val reports = run.json.elements().asScala.map(r => r.path("name").asText() -> r).toMap
    assertTrue(reports("is_not_null").path("success").asBoolean(), run.body)
    assertFalse(reports("is_positive").path("success").asBoolean(), run.body)
    assertEquals(1, reports("is_positive").path("count").asInt(), run.body)
    // an unknown expectation or an invalid table name is an error
    assertNotEquals(200, c.post("/api/v1/expectations/run", json(Map("domain" -> "sales", "table" -> "orders",
      "expectations" -> Map("nope" -> "id")))).status)
    assertNotEquals(200, c.post("/api/v1/expectations/run", json(Map("domain" -> "sales", "table" -> "o;rders",
      "expectations" -> Map("is_not_null" -> "id")))).status)
  }
}
