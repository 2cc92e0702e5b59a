package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Area 20: freshness of the tables and tasks of a project (J55). DuckDB keeps no modification
  * date of its tables, so their status is UNKNOWN here.
  */
class MonitoringTest {

  @Test
  def freshnessCoversTheLoadTablesAndTasksOfTheProject(): Unit = {
    val (c, _) = DataProject.open("monitoring")
    val table = "version: 1\ntable:\n  name: customers\n  pattern: \"customers.*.csv\"\n  attributes:\n    - name: id\n      type: int\n"
    assertEquals(200, c.send("POST", "/api/v1/folders/source/metadata/load/sales/customers.sl.yml", table, "text/plain").status)
    assertEquals(200, c.send("PUT", "/api/v1/tasks/sql/marts/daily_sales/sql", "SELECT 1 AS one", "text/plain").status)

    val r = c.get("/api/v1/monitoring/freshness")
    assertEquals(200, r.status, r.body)
    val statuses = r.json.elements().asScala.toList.map(s => (s.get("domain").asText(), s.get("table").asText(), s.get("status").asText()))
    assertEquals(List(("marts", "daily_sales", "UNKNOWN"), ("sales", "customers", "UNKNOWN")), statuses)
  }

  @Test
  def freshnessKeepsTheLoadTablesOfADomainThatAlsoHasTasks(): Unit = {
    val (c, _) = DataProject.open("monitoring_shared")
    val table = "version: 1\ntable:\n  name: customers\n  pattern: \"customers.*.csv\"\n  attributes:\n    - name: id\n      type: int\n"
    assertEquals(200, c.send("POST", "/api/v1/folders/source/metadata/load/sales/customers.sl.yml", table, "text/plain").status)
    assertEquals(200, c.send("PUT", "/api/v1/tasks/sql/sales/daily_sales/sql", "SELECT 1 AS one", "text/plain").status)

    val r = c.get("/api/v1/monitoring/freshness")
    assertEquals(200, r.status, r.body)
    val tables = r.json.elements().asScala.toList.map(s => (s.get("domain").asText(), s.get("table").asText()))
    assertEquals(Set(("sales", "customers"), ("sales", "daily_sales")), tables.toSet)
  }

  @Test
  def freshnessNeedsASession(): Unit =
    assertEquals(401, new TestApi.Client().get("/api/v1/monitoring/freshness").status)
}
