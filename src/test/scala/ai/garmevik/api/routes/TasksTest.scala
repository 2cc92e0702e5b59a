/*
 * Tests the job and task routes of one project opened once for the class, with shop.orders seeded
 * into its DuckDB database before any test runs. The tests share that project, so each one works
 * under its own job name ("sales", "catalog", "scripts", "analytics", "keys") to keep names from
 * colliding. Tasks are written in two parts: the config through POST /tasks/{job}/{task} and the
 * SQL through putSql. The later tests, sync-preview and the space check, depend on that SQL being
 * written to disk and run against the seeded table.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi.json
import ai.garmevik.api.routes.DataProject.exec
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.io.RandomAccessFile
import java.nio.file.Files
import scala.jdk.CollectionConverters._

/** Area 15: transform jobs (J46), tasks' config and SQL (J47) and the sync of a task's attributes
  * with its query's columns on the project's DuckDB connection (J49).
  */
@TestInstance(Lifecycle.PER_CLASS)
class TasksTest {
  /**
   * Lazy pair of client and project id, built on first use by data(); the PER_CLASS lifecycle
   * keeps one instance, so every test sees the same project.
   */
  private lazy val (c, projectId) = DataProject.open("tasks")

  /**
   * Two rows, (1, 10, 'ann') and (2, 20, 'bob'); the sync test needs real column types from this
   * table.
   */
  @BeforeAll
  def data(): Unit = exec(
    c,
    "CREATE SCHEMA shop",
    "CREATE TABLE shop.orders (id INTEGER, amount INTEGER, customer VARCHAR)",
    "INSERT INTO shop.orders VALUES (1, 10, 'ann'), (2, 20, 'bob')"
  )

  /**
   * Reads a JSON array of strings, as returned by the names routes.
   */
  private def texts(path: String): List[String] = c.get(path).json.elements().asScala.map(_.asText()).toList

  private def putSql(job: String, task: String, sql: String) =
    c.send("PUT", s"/api/v1/tasks/sql/$job/$task/sql", sql, "text/plain")

  @Test
  def jobIsCreatedReadAndDeleted(): Unit = {
    val job = json(Map("name" -> "sales", "comment" -> "Sales reports"))
    // The trailing Boolean decides overwriting: with false a second save of "sales" fails with
    // "already exists", while with true it succeeds.
    assertEquals(200, c.post("/api/v1/jobs/false", job).status)
    assertTrue(texts("/api/v1/jobs/names").contains("sales"))
    assertTrue(c.get("/api/v1/jobs/exists?path=sales").json.asBoolean())
    assertEquals("Sales reports", c.get("/api/v1/jobs?name=sales").json.get("comment").asText())
    assertTrue(c.get("/api/v1/jobs/source?name=sales").body.contains("Sales reports"))

    val again = c.post("/api/v1/jobs/false", job)
    assertEquals(500, again.status)
    assertTrue(again.body.contains("Job sales already exists"), again.body)
    assertEquals(200, c.post("/api/v1/jobs/true", job).status)

    // A job that still has a task cannot be deleted, so the task is removed first and the job
    // delete then succeeds.
    assertEquals(200, c.post("/api/v1/tasks/sales/daily", json(Map("name" -> "daily"))).status)
    val busy = c.delete("/api/v1/jobs?path=sales")
    assertEquals(500, busy.status)
    assertTrue(busy.body.contains("Please delete them first"), busy.body)
    assertEquals(200, c.delete("/api/v1/tasks/sales/daily").status)
    assertEquals(200, c.delete("/api/v1/jobs?path=sales").status)
    assertFalse(c.get("/api/v1/jobs/exists?path=sales").json.asBoolean())
  }

  @Test
  def jobWithoutCommentOrWithAnInvalidNameIsNotWritten(): Unit = {
    // A job without a comment is refused, and the exists check shows nothing was written to disk.
    val noComment = c.post("/api/v1/jobs/false", json(Map("name" -> "silent")))
    assertEquals(500, noComment.status)
    assertFalse(c.get("/api/v1/jobs/exists?path=silent").json.asBoolean())
    // A name starting with a digit is refused with a message that names it.
    val invalid = c.post("/api/v1/jobs/false", json(Map("name" -> "1sales", "comment" -> "c")))
    assertEquals(500, invalid.status)
    assertTrue(invalid.body.contains("Job name 1sales is invalid"), invalid.body)
  }

  @Test
  def jobValidationReportsItsFaults(): Unit = {
    // Validation answers 200 with "[]" when nothing is wrong and 400 with the faults otherwise;
    // here the fault is a task name containing a space.
    val valid = c.post("/api/v1/jobs/validate", json(Map("name" -> "sales", "tasks" -> List(Map("name" -> "daily")))))
    assertEquals((200, "[]"), (valid.status, valid.body))
    val badTask = c.post("/api/v1/jobs/validate", json(Map("name" -> "sales", "tasks" -> List(Map("name" -> "daily totals")))))
    assertEquals(400, badTask.status)
    assertTrue(badTask.body.contains("daily totals"), badTask.body)

    val yaml = c.send("POST", "/api/v1/jobs/validate-yaml", "transform:\n  name: sales\n  comment: ok\n", "text/plain")
    assertEquals((200, "[]"), (yaml.status, yaml.body))
    // YAML that does not parse is still reported as a fault list, with target "job", rather than
    // as a server error.
    val broken = c.send("POST", "/api/v1/jobs/validate-yaml", "transform: [name: sales\n", "text/plain")
    assertEquals(400, broken.status)
    assertEquals("job", broken.json.get(0).get("target").asText())
  }

  @Test
  def taskConfigAndSqlAreSavedRenamedAndDeleted(): Unit = {
    val task = Map("name" -> "by_customer", "comment" -> "Totals per customer")
    // Saving a task answers with its validation faults, "[]" when there are none.
    val saved = c.post("/api/v1/tasks/catalog/by_customer", json(task))
    assertEquals((200, "[]"), (saved.status, saved.body))
    assertEquals(200, putSql("catalog", "by_customer", "select customer, sum(amount) as total from shop.orders group by customer").status)
    assertEquals(List("by_customer"), texts("/api/v1/tasks/names/catalog"))
    assertEquals("Totals per customer", c.get("/api/v1/tasks/catalog/by_customer").json.get("comment").asText())
    // format=true returns the stored SQL reformatted, so the lowercase "select" comes back as
    // SELECT.
    assertTrue(c.get("/api/v1/tasks/sql/catalog/by_customer?format=true").json.asText().contains("SELECT"))

    // Posting under the old task name with a new "name" renames it, and the SQL moves along with
    // the config.
    val renamed = c.post("/api/v1/tasks/catalog/by_customer", json(task + ("name" -> "per_customer")))
    assertEquals(200, renamed.status, renamed.body)
    assertEquals(List("per_customer"), texts("/api/v1/tasks/names/catalog"))
    // Without format the SQL is returned as it was stored, lowercase keywords included.
    assertTrue(c.get("/api/v1/tasks/sql/catalog/per_customer").json.asText().startsWith("select customer"))

    // Delete answers the text "true", and afterwards the job lists no tasks.
    assertEquals("true", c.delete("/api/v1/tasks/catalog/per_customer").body)
    assertEquals(Nil, texts("/api/v1/tasks/names/catalog"))
  }

  @Test
  def pythonTaskIsDeletedWithItsScript(): Unit = {
    assertEquals(200, c.post("/api/v1/tasks/scripts/clean", json(Map("name" -> "clean", "comment" -> "Cleans"))).status)
    // The "py" part stores a Python script for the task; deleting the task must remove that script
    // as well.
    assertEquals(200, c.send("PUT", "/api/v1/tasks/sql/scripts/clean/py", "print(1)", "text/plain").status)
    assertEquals("true", c.delete("/api/v1/tasks/scripts/clean").body)
    assertEquals(Nil, texts("/api/v1/tasks/names/scripts"))
  }

  @Test
  def invalidTaskIsReportedAndNotSaved(): Unit = {
    // Both fields are wrong: the name has a space and "every day" is not a cron expression. The
    // validator must mention the cron fault.
    val bad = json(Map("name" -> "per customer", "schedule" -> "every day"))
    val validated = c.post("/api/v1/tasks/validate/analytics", bad)
    assertEquals(400, validated.status)
    assertTrue(validated.body.contains("invalid cron expression"), validated.body)
    // Saving the same config is also refused with 400, and the task does not appear in the job's
    // names.
    assertEquals(400, c.post("/api/v1/tasks/analytics/per_customer", bad).status)
    assertFalse(texts("/api/v1/tasks/names/analytics").contains("per customer"))

    // Through validate-yaml the schedule "daily" passes with no faults, unlike "every day" above.
    val yaml = c.send("POST", "/api/v1/tasks/validate-yaml", "task:\n  name: nightly\n  schedule: daily\n", "text/plain")
    assertEquals((200, "[]"), (yaml.status, yaml.body))
  }

  @Test
  def primaryKeyIsWrittenToTheTask(): Unit = {
    // The key is written to keys/customers and read back as the first entry of the task's
    // primaryKey.
    val pk = c.post("/api/v1/tasks/pk", json(Map("jobName" -> "keys", "taskName" -> "customers", "pk" -> List("customer"))))
    assertEquals(200, pk.status, pk.body)
    assertEquals("customer", c.get("/api/v1/tasks/keys/customers").json.get("primaryKey").get(0).asText())
  }

  @Test
  def selectItemIsAddedToOrRemovedFromTheTaskSql(): Unit = {
    // The "expression" key is added only when one is given, so "delete" requests carry none.
    def item(statement: String, column: String, operation: String, expression: Option[String] = None) =
      c.post("/api/v1/tasks/select-item", json(Map("statement" -> statement, "columnName" -> column, "operation" -> operation) ++ expression.map("expression" -> _)))
    // "add" appends `amount * 2 AS doubled` at the end of the select list.
    val added = item("SELECT customer FROM shop.orders", "doubled", "add", Some("amount * 2"))
    assertEquals(200, added.status, added.body)
    assertEquals("SELECT customer, amount * 2 AS doubled FROM shop.orders", added.json.asText())
    // A qualified name whose last part is "doubled" removes the item aliased doubled, giving back
    // the original query.
    val removed = item("SELECT customer, amount * 2 AS doubled FROM shop.orders", "analytics.totals.doubled", "delete")
    assertEquals("SELECT customer FROM shop.orders", removed.json.asText())
    // Any operation other than the supported ones fails with 500 and an "Operation must be"
    // message.
    val unknown = item("SELECT customer FROM shop.orders", "doubled", "rename")
    assertEquals(500, unknown.status)
    assertTrue(unknown.body.contains("Operation must be"), unknown.body)
  }

  @Test
  def syncPreviewComparesTheTaskAttributesWithItsQueryAndApplyWritesThem(): Unit = {
    // The config declares customer and region, while the query below yields customer and total, so
    // all three statuses appear.
    val task = Map("name" -> "totals", "attributes" -> List(Map("name" -> "customer", "type" -> "string"), Map("name" -> "region", "type" -> "string")))
    assertEquals(200, c.post("/api/v1/tasks/analytics/totals", json(task)).status)
    assertEquals(200, putSql("analytics", "totals", "SELECT customer, sum(amount) AS total FROM shop.orders GROUP BY customer").status)

    // The body is the JSON literal null. The answer is an array of [attribute, status] pairs,
    // compared in this order: customer, region, total.
    val preview = c.post("/api/v1/tasks/sync-preview/analytics/totals", "null")
    assertEquals(200, preview.status, preview.body)
    val statuses = preview.json.elements().asScala.map(p => p.get(0).get("name").asText() -> p.get(1).asText()).toList
    assertEquals(List("customer" -> "UNCHANGED", "region" -> "REMOVED", "total" -> "ADDED"), statuses)
    // sum over an INTEGER column is HUGEINT in DuckDB, and it is reported as type "decimal" on the
    // third pair, total.
    assertEquals("decimal", preview.json.get(2).get(0).get("type").asText(), preview.body) // DuckDB HUGEINT

    // The preview is posted back unchanged as "attributes"; the pair marked REMOVED is dropped, so
    // region disappears and total is added after customer.
    val apply = c.post("/api/v1/tasks/sync-apply/analytics/totals", s"""{"attributes": ${preview.body}}""")
    assertEquals(200, apply.status, apply.body)
    val attributes = c.get("/api/v1/tasks/analytics/totals").json.get("attributes").elements().asScala.map(_.get("name").asText()).toList
    assertEquals(List("customer", "total"), attributes)
  }

  @Test
  def sqlIsRefusedWhenTheUserSpaceIsFull(): Unit = {
    // The filler sits in the parent of the project folder, the user's space. Its size is 51 * 1024
    // * 1024 = 53,477,376 bytes, and once it is in place saving SQL must fail with "Not enough
    // space".
    val filler = DataProject.dir(projectId).getParent.resolve("filler.bin")
    val f = new RandomAccessFile(filler.toFile, "rw")
    // The file is closed in finally even if setLength throws.
    try f.setLength(51L * 1024 * 1024) finally f.close()
    try {
      val r = putSql("analytics", "full", "SELECT 1 AS one")
      assertEquals(500, r.status)
      assertTrue(r.body.contains("Not enough space"), r.body)
    } finally Files.delete(filler)
  }
}
