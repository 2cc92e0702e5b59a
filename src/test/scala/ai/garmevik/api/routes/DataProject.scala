package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.{json, Client, Res}
import com.fasterxml.jackson.databind.JsonNode

import java.nio.file.{Files, Path}

import scala.jdk.CollectionConverters._

/**
 * Helpers of the data areas' tests: the local admin signed in with a new project created through
 * the project routes and opened (its default connection is the project's DuckDB file), and SQL run
 * on it through the database explorer's job.
 */
object DataProject {
  /** The signed-in client and the id of its opened project. */
  def open(name: String): (Client, Long) = {
    val c = TestApi.signedIn()
    val id = TestApi.openProject(c, name)
    (c, id)
  }

  /** The project's folder, under the folder of its owner. */
  def dir(projectId: Long): Path =
    Files.list(TestApi.projectsRoot).iterator().asScala.map(_.resolve(projectId.toString)).find(Files.isDirectory(_)).get

  def sql(c: Client, query: String, more: (String, Any)*): Res =
    c.post("/api/v1/database/sql", json(Map[String, Any]("query" -> query) ++ more))

  /** Runs each statement on the project's default connection; each must succeed. */
  def exec(c: Client, statements: String*): Unit = statements.foreach { s =>
    val r = sql(c, s)
    require(r.status == 200, s"$s: ${r.status} ${r.body}")
  }

  /** Rows of a query result (a list of rows, each a list of [column, value] pairs) as maps of text. */
  def rows(result: JsonNode): List[Map[String, String]] = result.elements().asScala.toList.map { row =>
    if (row.isObject) row.fields().asScala.map(e => e.getKey -> e.getValue.asText()).toMap
    else row.elements().asScala.map(p => p.get(0).asText() -> p.get(1).asText()).toMap
  }
}
