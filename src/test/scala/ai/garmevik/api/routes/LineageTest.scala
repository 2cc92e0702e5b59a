/*
 * Exercises the diagram routes end to end on a running test service: saved domain, task and ACL
 * diagrams, column lineage for a task and for ad-hoc SQL, and the documentation site download and
 * ACL export. The per-class lifecycle lets setUp be a non-static @BeforeAll that opens one
 * project, which every test then shares through c. That project holds sales.orders and
 * sales.customers inferred from CSV, an orders schema rewritten to carry a viewer ACL with two
 * grantees, and a task kpi.totals reading sales.orders. The expected ids, relations and lineage
 * columns all follow from that fixture.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.json
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.util.zip.ZipInputStream
import scala.jdk.CollectionConverters._

/** Saved diagrams, computed lineage and ACL graphs (DiagramRoutes) and the documentation site (SiteRoute). */
@TestInstance(Lifecycle.PER_CLASS)
class LineageTest {
  // This is a constructor statement, so it runs when JUnit creates the single instance, before
  // setUp and before any request.
  ExternalAuthTest.cloudMode // OIDC sign-in on, before the service starts
  private val api = "/api/v1/diagrams"
  /**
   * Assigned only in setUp. c is a def rather than a val, so it reads p at each call, after setUp
   * has filled it in.
   */
  private var p: OpenProject = _
  private def c = p.client
  /**
   * A diagram response carries the diagram as a JSON string in its json field, so that string is
   * parsed again here and the id of each element of items is collected. When there is no items
   * array, the list is empty.
   */
  private def ids(diagram: String): List[String] =
    TestApi.mapper.readTree(diagram).path("items").elements().asScala.map(_.path("id").asText()).toList

  @BeforeAll
  def setUp(): Unit = {
    p = OpenProject("lineage")
    OpenProject.addTable(p, "sales", "orders", "id,amount\n1,10\n2,20\n")
    OpenProject.addTable(p, "sales", "customers", "cid,name\n1,a\n")
    // This schema is loaded below over the inferred orders schema. Its acl entry gives the viewer
    // role two grants, which is why the ACL test expects two viewer relations and why the export
    // names the user grantee.
    val table =
      """version: 1
        |table:
        |  name: orders
        |  pattern: "orders.*.csv"
        |  attributes:
        |    - {name: id, type: long}
        |    - {name: amount, type: long}
        |  acl:
        |    - {role: viewer, grants: ["user:alice@example.com", "group:finance"]}
        |""".stripMargin
    assertEquals(200, c.send("POST", "/api/v1/folders/source/metadata/load/sales/orders.sl.yml", table, "text/plain").status)
    // The task derives doubled from amount of sales.orders, so its lineage names doubled and its
    // task diagram includes sales.orders.
    val task = json(Map("name" -> "totals", "domain" -> "kpi", "table" -> "totals",
      "sql" -> "SELECT id, amount * 2 AS doubled FROM sales.orders", "comment" -> "Totals"))
    val created = c.post("/api/v1/tasks/kpi/totals", task)
    assertEquals(200, created.status, created.body)
  }

  @Test
  def domainAndTaskDiagramsAreSavedListedAndDeleted(): Unit = {
    // Even with an empty tables list, the diagram returned on saving holds both sales tables, as
    // the next assertion expects.
    val domains = c.post(s"$api/domains/all", json(Map("tables" -> List(), "json" -> "")))
    assertEquals(200, domains.status, domains.body)
    assertEquals(Set("sales.orders", "sales.customers"), ids(domains.json.path("json").asText()).toSet)
    assertEquals(List("all"), c.get(s"$api/domains").json.elements().asScala.map(_.asText()).toList)
    assertEquals(domains.json.path("json"), c.get(s"$api/domains/all").json.path("json"))
    val tasks = c.post(s"$api/tasks/kpi", json(Map("tasks" -> List("kpi.totals"), "json" -> "")))
    assertEquals(200, tasks.status, tasks.body)
    assertEquals(Set("kpi.totals", "sales.orders"), ids(tasks.json.path("json").asText()).toSet)
    assertTrue(c.get(s"$api/tasks").body.contains("kpi"))
    assertEquals(200, c.delete(s"$api/domains/all").status)
    assertEquals(200, c.delete(s"$api/tasks/kpi").status)
    assertEquals(0, c.get(s"$api/domains").json.size())
    // a diagram name that is not a plain file name is refused
    assertNotEquals(200, c.post(s"$api/tasks/a%5Cb", json(Map("tasks" -> List(), "json" -> ""))).status)
  }

  @Test
  def diagramThatCannotBeWrittenIsReportedAsAFailure(): Unit = {
    // A directory sits where the diagram stuck would be written, so the write fails and the route
    // answers 500.
    Files.createDirectories(p.folder.resolve("diagrams/domains/stuck.json"))
    assertEquals(500, c.post(s"$api/domains/stuck", json(Map("tables" -> List(), "json" -> ""))).status)
  }

  @Test
  def aclDiagramsShowTheGrantsOfTheirGrantees(): Unit = {
    // Only one user grantee is asked for. The resulting diagram holds that user node and
    // sales.orders, the one table whose ACL grants to that user.
    val acl = c.post(s"$api/acl/alice", json(Map("users" -> List("alice@example.com"), "groups" -> List(), "sa" -> List(), "json" -> "")))
    assertEquals(200, acl.status, acl.body)
    assertEquals(Set("sales.orders", "user:alice@example.com"), ids(acl.json.path("json").asText()).toSet)
    assertEquals(List("alice"), c.get(s"$api/acl").json.elements().asScala.map(_.asText()).toList)
    assertEquals(List("alice@example.com"), c.get(s"$api/acl/alice").json.path("users").elements().asScala.map(_.asText()).toList)
    // Each grant of the orders ACL becomes one relation, so its two grants give two relations,
    // both typed viewer.
    val table = c.get(s"$api/acl-table/sales/orders").json
    assertEquals(Set("viewer"), table.path("relations").elements().asScala.map(_.path("relationType").asText()).toSet)
    assertEquals(2, table.path("relations").size())
    assertEquals(200, c.delete(s"$api/acl/alice").status)
    assertEquals(0, c.get(s"$api/acl").json.size())
  }

  @Test
  def lineageIsComputedAndSaved(): Unit = {
    val lineage = c.get(s"$api/task-lineage/kpi.totals")
    assertEquals(200, lineage.status, lineage.body)
    assertTrue(lineage.json.asText().contains("doubled"), lineage.body)
    // The SQL goes as plain text. For amount AS a, the first relation starts from the amount
    // column.
    val sql = c.send("POST", s"$api/sql-lineage/kpi.totals", "SELECT amount AS a FROM sales.orders", "text/plain")
    assertEquals(200, sql.status, sql.body)
    val relations = TestApi.mapper.readTree(sql.json.path("json").asText()).path("relations")
    assertEquals("amount", relations.get(0).path("from").path("column").asText(), sql.body)
    val saved = c.post(s"$api/task-lineage/totals", json(Map("taskName" -> "kpi.totals", "json" -> "")))
    assertEquals(200, saved.status, saved.body)
    assertEquals(List("totals"), c.get(s"$api/lineage").json.elements().asScala.map(_.asText()).toList)
    assertEquals("kpi.totals", c.get(s"$api/lineage/totals").json.path("taskName").asText())
    assertEquals(200, c.delete(s"$api/lineage/totals").status)
    // After deletion the read carries no taskName, and path on a missing field yields an empty
    // string, which is what is compared here.
    assertEquals("", c.get(s"$api/lineage/totals").json.path("taskName").asText())
    // the lineage of an unknown task is an error
    assertNotEquals(200, c.get(s"$api/task-lineage/kpi.nope").status)
  }

  @Test
  def lineageIsComputedForAMemberSignedInThroughOidc(): Unit = {
    // A fresh client with no session signs in through OIDC with a verified email, and the sign-in
    // answers 307.
    val o = new TestApi.Client
    assertEquals(307, new ExternalAuthTest().oidcSignIn(o, "lena", Map("email" -> "lena@example.com", "email_verified" -> true)).status)
    // This member gets a project of their own, so the lineage below is computed there rather than
    // in the shared project.
    OpenProject("lineage_oidc", o)
    val task = json(Map("name" -> "ones", "domain" -> "kpi", "table" -> "ones", "sql" -> "SELECT 1 AS one"))
    assertEquals(200, o.post("/api/v1/tasks/kpi/ones", task).status)
    val lineage = o.get(s"$api/task-lineage/kpi.ones")
    assertEquals(200, lineage.status, lineage.body)
  }

  @Test
  def documentationSiteAndAclExportAreDownloaded(): Unit = {
    val zip = new ZipInputStream(new ByteArrayInputStream(OpenProject.bytes(p, "/api/v1/site/download")))
    // getNextEntry returns null after the last entry, which ends the iterator. readAllBytes stops
    // at the end of the current entry, so each entry name maps to that page's own content.
    val pages = Iterator.continually(zip.getNextEntry).takeWhile(_ != null).map(e => e.getName -> new String(zip.readAllBytes())).toMap
    assertTrue(pages.exists { case (name, page) => name.endsWith("index.html") && page.contains("orders") }, pages.keys.toString)
    val acl = c.get("/api/v1/site/acl-export")
    assertEquals(200, acl.status)
    assertTrue(acl.body.contains("alice@example.com") && acl.body.contains("orders"), acl.body)
    assertEquals(401, new TestApi.Client().get("/api/v1/site/acl-export").status)
  }
}
