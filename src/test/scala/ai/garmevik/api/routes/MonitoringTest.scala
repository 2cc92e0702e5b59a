package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Area 20: freshness of the tables and tasks of a project (J55). DuckDB keeps no modification
  * date of its tables, so their status is UNKNOWN here.
  */
class MonitoringTest {

  /** A project with the load table sales.customers and a task daily_sales in `taskDomain`: its freshness rows. */
  private def freshness(project: String, taskDomain: String): List[(String, String, String)] = {
    val (c, _) = DataProject.open(project)
    val table = "version: 1\ntable:\n  name: customers\n  pattern: \"customers.*.csv\"\n  attributes:\n    - name: id\n      type: int\n"
    assertEquals(200, c.send("POST", "/api/v1/folders/source/metadata/load/sales/customers.sl.yml", table, "text/plain").status)
    assertEquals(200, c.send("PUT", s"/api/v1/tasks/sql/$taskDomain/daily_sales/sql", "SELECT 1 AS one", "text/plain").status)

    val r = c.get("/api/v1/monitoring/freshness")
    assertEquals(200, r.status, r.body)
    r.json.elements().asScala.toList.map(s => (s.get("domain").asText(), s.get("table").asText(), s.get("status").asText()))
  }

  @Test
  def freshnessCoversTheLoadTablesAndTasksOfTheProject(): Unit =
    assertEquals(List(("marts", "daily_sales", "UNKNOWN"), ("sales", "customers", "UNKNOWN")), freshness("monitoring", "marts"))

  @Test
  def freshnessKeepsTheLoadTablesOfADomainThatAlsoHasTasks(): Unit =
    assertEquals(Set(("sales", "customers", "UNKNOWN"), ("sales", "daily_sales", "UNKNOWN")), freshness("monitoring_shared", "sales").toSet)

  @Test
  def freshnessNeedsASession(): Unit =
    assertEquals(401, new TestApi.Client().get("/api/v1/monitoring/freshness").status)
}
