/*
 * Tests the stateless SQL tools under /api/v1/transpiler and the completion name list. Most tests
 * go through `tool`, which posts the raw SQL as text/plain with the operation, dialect and format
 * flag in the path, using a client with no session. The format endpoint takes no dialect and needs
 * a signed-in client. The completion test works differently: it builds a project whose external
 * tables and tasks must all show up under their domain or job name.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.json
import ai.garmevik.api.routes.DataProject.exec
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Area 17: the stateless SQL tools — transpile, star resolution, piped SQL, lineage, format
  * (J53) — and the names offered to autocompletion (J54).
  */
class SqlToolingTest {
  /**
   * Client that never signs in, so every request made through `tool` shows which routes work
   * without a session.
   */
  private val anonymous = new TestApi.Client

  /**
   * Builds /api/v1/transpiler/{op}/{dialect}/{format}, with the Boolean written as "true" or
   * "false", and sends the SQL as a plain-text body.
   */
  private def tool(op: String, dialect: String, format: Boolean, sql: String) =
    anonymous.send("POST", s"/api/v1/transpiler/$op/$dialect/$format", sql, "text/plain")

  @Test
  def transpileIsOpenToAnonymousCallers(): Unit = {
    // With format=false the output stays on one line and only the keywords are uppercased, so the
    // whole body can be compared exactly.
    val r = tool("transpile", "SNOWFLAKE", format = false, "select a, b from t where b = 1")
    assertEquals((200, "SELECT a, b FROM t WHERE b = 1"), (r.status, r.body))
    // With format=true only the presence of a line break is checked, because the exact layout is
    // left to the formatter.
    val formatted = tool("transpile", "SNOWFLAKE", format = true, "select a, b from t where b = 1")
    assertEquals(200, formatted.status)
    assertTrue(formatted.body.contains("\n"), formatted.body)
  }

  @Test
  def unknownDialectIsRefused(): Unit = {
    // A dialect the service does not know fails with 500 rather than 400, and the body has to name
    // the dialect it rejected.
    val r = tool("transpile", "ORACLE", format = false, "SELECT 1")
    assertEquals(500, r.status)
    assertTrue(r.body.contains("ORACLE"), r.body)
  }

  @Test
  def starIsResolvedFromTheDeclaredTables(): Unit = {
    // The text before the semicolon declares the table `orders(id int, amount double)`; the
    // resolver expands `*` from that declaration, so neither `*` nor a missing column may remain.
    val r = tool("resolve", "DUCK_DB", format = false, "orders(id int, amount double); SELECT * FROM orders")
    assertEquals(200, r.status, r.body)
    assertFalse(r.body.contains("*"), r.body)
    assertTrue(r.body.contains("id") && r.body.contains("amount"), r.body)
  }

  @Test
  def pipedSqlBecomesNestedSelects(): Unit = {
    // Each `|>` stage wraps everything before it in a subquery with a numbered alias. FROM orders
    // becomes the innermost select, the WHERE stage wraps it as _p1, and the SELECT stage wraps
    // that as _p2.
    val r = tool("pipedsql", "DUCK_DB", format = false, "FROM orders |> WHERE amount > 10 |> SELECT id")
    assertEquals(200, r.status, r.body)
    assertEquals("SELECT id FROM (SELECT * FROM (SELECT * FROM orders) AS _p1 WHERE amount > 10) AS _p2", r.body)
  }

  @Test
  def lineageLinksOutputColumnsToTheirSources(): Unit = {
    val r = tool("lineage", "DUCK_DB", format = false, "orders(id int, amount double); SELECT id, amount * 2 AS doubled FROM orders")
    assertEquals(200, r.status, r.body)
    // The response has a `relations` array whose entries carry from.column and to.column. They are
    // compared as a set, so the order of links does not matter; `amount * 2 AS doubled` must show
    // up as amount -> doubled.
    val links = TestApi.mapper.readTree(r.body).get("relations").elements().asScala.toList
      .map(l => l.get("from").get("column").asText() -> l.get("to").get("column").asText())
    assertEquals(Set("id" -> "id", "amount" -> "doubled"), links.toSet)
  }

  @Test
  def formatNeedsASession(): Unit = {
    val sql = "select a, b from t where b = 1"
    // The same SQL is refused with 401 without a session and formatted with a session, so this
    // route is guarded while the dialect routes above are not.
    assertEquals(401, anonymous.send("POST", "/api/v1/transpiler/format", sql, "text/plain").status)
    val r = TestApi.signedIn().send("POST", "/api/v1/transpiler/format", sql, "text/plain")
    assertEquals(200, r.status)
    assertTrue(r.body.startsWith("SELECT") && r.body.contains("\n"), r.body)
  }

  @Test
  def completionNamesTheTasksAndExternalTablesOfTheProject(): Unit = {
    // Only the client is used here; the second value returned by DataProject.open is ignored.
    val (c, _) = DataProject.open("completion")
    exec(c, "CREATE SCHEMA crm", "CREATE TABLE crm.contacts (id INTEGER, email VARCHAR)")
    // Registers crm.contacts as an external table of domain "crm". The schema and table must
    // already exist in the project database, which is why the exec above runs first.
    assertEquals(200, c.post("/api/v1/external/extract-schemas", json(Map("domain" -> "crm", "tables" -> List("contacts")))).status)
    // Writing the SQL of marts/active_contacts is enough to make that task exist, and so enough
    // for it to be offered to completion.
    assertEquals(200, c.send("PUT", "/api/v1/tasks/sql/marts/active_contacts/sql", "SELECT * FROM crm.contacts", "text/plain").status)

    val r = c.get("/api/v1/completion/names")
    assertEquals(200, r.status, r.body)
    // Each entry is {name, tables}, turned into a map from name to table list. External domains
    // and jobs end up in the same map, so "crm" and "marts" are looked up side by side.
    val names = r.json.elements().asScala.map(d => d.get("name").asText() -> d.get("tables").elements().asScala.map(_.asText()).toList).toMap
    assertEquals(Some(List("contacts")), names.get("crm"))
    assertEquals(Some(List("active_contacts")), names.get("marts"))
  }
}
