/*
 * Holds AreaProject, the project helper of the settings tests, and tests of environments,
 * properties, DuckDB mode, API mode and the data branch. AreaProject.open signs in, creates and
 * opens a project, then looks up the session's user id to locate the project folder as
 * projectsRoot/userId/projectId. This lets tests read metadata files straight from disk.
 * EnvironmentsTest uses one lazy project for all its tests. Tests that change session or project
 * state (current env, DuckDB mode) set it back at their end.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.{json, Client}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestInstance.Lifecycle

import java.nio.file.{Files, Path}

/** A project of the signed-in admin, created and opened through the project routes. */
object AreaProject {
  /**
   * Base path of the settings routes, imported by the area tests.
   */
  val S = "/api/v1/settings"

  /**
   * The client, project id and project folder, so tests can reach both the API and the files on
   * disk.
   */
  case class Opened(client: Client, id: Long, root: Path) {
    def file(rel: String): Path = root.resolve(rel)
    def read(rel: String): String = Files.readString(file(rel))
  }

  def open(name: String): Opened = {
    val c = TestApi.signedIn()
    val id = TestApi.openProject(c, name)
    // The service's own user id names the owner's folder; the project folder sits under it, named
    // by the project id.
    val userId = c.get(s"$S/session-data").json.get("sl_current_user_id").asText()
    Opened(c, id, TestApi.projectsRoot.resolve(s"$userId/$id"))
  }
}

/** Area 10: environments and properties (J31), DuckDB mode (J35), API mode (J37), data branch (J38). */
@TestInstance(Lifecycle.PER_CLASS)
class EnvironmentsTest {
  import AreaProject.S
  /**
   * Created on first use and shared by every test of the class.
   */
  lazy val p: AreaProject.Opened = AreaProject.open("envs")

  @Test
  def envsAreCreatedEditedAndDeleted(): Unit = {
    val c = p.client
    // Creating dev writes its own env file and makes dev the session's current env.
    assertEquals(200, c.post(s"$S/create-env/dev").status)
    assertTrue(Files.exists(p.file("metadata/env.dev.sl.yml")))
    assertEquals("dev", c.get(s"$S/current-env").body) // the new env is the session's
    assertTrue(c.get(s"$S/env-names").json.toString.contains("\"dev\""))

    assertEquals(200, c.post(s"$S/env/dev", json(Map("version" -> 1, "env" -> Map("A" -> "1")))).status)
    assertEquals("1", c.get(s"$S/env/dev").json.path("env").path("A").asText())

    // Values of B are keyed by env name, with None as the default env, so one call sets B for
    // both.
    assertEquals(200, c.post(s"$S/envs", json(Map("B" -> Map("None" -> "b0", "dev" -> "b1")))).status)
    val envs = c.get(s"$S/envs").json
    assertEquals("b1", envs.path("B").path("dev").asText())
    assertEquals("b0", envs.path("B").path("None").asText())

    assertEquals(200, c.delete(s"$S/env/dev").status)
    assertFalse(Files.exists(p.file("metadata/env.dev.sl.yml")))
    assertFalse(c.get(s"$S/env-names").json.toString.contains("\"dev\""))
    assertEquals(200, c.post(s"$S/env/None", "null").status) // back to the default env
    assertEquals("None", c.get(s"$S/current-env").body)
  }

  @Test
  def envErrorsAreReported(): Unit = {
    val c = p.client
    assertEquals(500, c.get(s"$S/env/missing").status)
    assertEquals(500, c.delete(s"$S/env/missing").status)
    // The backslash is percent-encoded so it reaches the route inside the path segment.
    assertEquals(500, c.post(s"$S/create-env/a%5Cb").status) // a\b: not a file name
    // The same backslash name is refused when it arrives as an env key in the body.
    assertEquals(500, c.post(s"$S/envs", json(Map("B" -> Map("a\\b" -> "1")))).status)
    // A fresh client has no session cookie, so it is refused with a 401.
    assertEquals(401, new Client().get(s"$S/envs").status)
  }

  @Test
  def propertiesAreStoredPerEnv(): Unit = {
    val c = p.client
    // The run section keeps a service account, which the route must not return.
    val props = Map("envName" -> "prod", "deploy" -> null, "run" -> Map("sameAsDeploy" -> true, "sa" -> "sa-secret"), "dataprocConfig" -> null)
    val r = c.post(s"$S/properties", json(props))
    assertEquals((200, "true"), (r.status, r.body))
    val prod = c.get(s"$S/properties?env=prod").json
    assertEquals(1, prod.size())
    assertTrue(prod.get(0).path("run").path("sameAsDeploy").asBoolean())
    assertEquals("**REDACTED**", prod.get(0).path("run").path("sa").asText()) // the service account is not sent back
    // saved back as shown, the service account stays the stored one
    assertEquals("true", c.post(s"$S/properties", prod.get(0).toString).body)
    // Read from the store directly, to see what the redacted save really kept.
    val stored = ai.garmevik.api.model.SlkProjectProps.byProjectId(p.id).get.getEnvProps().find(_.envName == "prod")
    // Saving back the redacted value did not overwrite the stored service account.
    assertEquals(Some("sa-secret"), stored.flatMap(_.run).flatMap(_.sa))
  }

  @Test
  def duckDbModeIsStoredAndSentBack(): Unit = {
    val c = p.client
    val before = c.get(s"$S/duckdb-mode").json
    // A new project starts on the duckdb engine with DuckDB mode off.
    assertEquals("duckdb", before.path("engineName").asText())
    assertFalse(before.path("duckDbMode").asBoolean())
    assertEquals(200, c.post(s"$S/duckdb-mode", "true").status)
    assertTrue(c.get(s"$S/duckdb-mode").json.path("duckDbMode").asBoolean())
    // The mode is stored on the project as its local_mode flag.
    assertTrue(c.get(s"/api/v1/projects/${p.id}").json.path("local_mode").asBoolean())
    // Set back to false, with the answer unchecked, so later tests see the default.
    c.post(s"$S/duckdb-mode", "false")
  }

  @Test
  def apiModeNeedsNoSession(): Unit = {
    // A client with no session still gets the mode flags.
    val r = new Client().get(s"$S/api-mode")
    assertEquals(200, r.status)
    assertTrue(r.json.has("apiMode") && r.json.has("appType") && r.json.has("saasDuckdbMode"))
  }

  @Test
  def dataBranchIsWrittenToTheEnvFile(): Unit = {
    val c = p.client
    // The branch name is posted as a JSON string, and it comes back as one.
    assertEquals(200, c.post("/api/v1/databranch/current", json("feature_1")).status)
    assertEquals("feature_1", c.get("/api/v1/databranch/current").json.asText())
    // The branch is written into the default env file, env.sl.yml.
    assertTrue(p.read("metadata/env.sl.yml").contains("feature_1"))
  }
}
