package ai.garmevik.api

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit

/** Area 1: the service started in-process on a free port (N1, N5), health (J1) and the CLI args (N2). */
class ServiceStartTest {
  import TestApi._

  /** A new user's first steps: health, password sign-in, projects, a project opened, its domains, SQL. */
  @Test
  def firstStepsThroughTheStartedService(): Unit = {
    val anonymous = new Client
    val health = anonymous.get("/api/v1/health")
    assertEquals(200, health.status)
    assertEquals(buildinfo.BuildInfo.toString, health.body)

    val c = signedIn()
    // No demo zip under projectsRoot/demo: the list answers, empty, and creates nothing
    val projects = c.get("/api/v1/projects")
    assertEquals(200, projects.status, projects.body)
    assertEquals(0, projects.json.size())

    val created = c.post("/api/v1/projects", json(Map("project" -> newProject("first"), "pat" -> "")))
    assertEquals(200, created.status, created.body)
    val id = created.json.get("id").asLong
    assertEquals(1, c.get("/api/v1/projects").json.size())

    val opened = c.get(s"/api/v1/projects/$id")
    assertEquals(200, opened.status, opened.body)
    assertEquals("first", opened.json.get("name").asText)
    assertTrue(java.nio.file.Files.walk(projectsRoot, 2).anyMatch(p => p.getFileName.toString == id.toString))

    val domains = c.get("/api/v1/domains/names")
    assertEquals(200, domains.status, domains.body)
    assertTrue(domains.json.isArray)

    def sql(q: String) = c.post("/api/v1/database/sql", json(Map("query" -> q)))
    val write = sql("CREATE TABLE first_steps AS SELECT 42 AS answer")
    assertEquals(200, write.status, write.body)
    val read = sql("SELECT answer FROM first_steps")
    assertEquals(200, read.status, read.body)
    assertTrue(read.body.contains("42"), read.body)
  }

  /** N5: once started, the Airflow public role exists on the orchestrator. */
  @Test
  def startEnsuresTheAirflowPublicRole(): Unit = {
    baseUrl
    val req = HttpRequest
      .newBuilder(URI.create(s"${airflow.url}/airflow/auth/fab/v1/roles/SL_PUBLIC"))
      .header("Authorization", "Basic YWRtaW46YWRtaW4=")
      .build()
    assertEquals(200, HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).statusCode())
  }

  /** N2: `Application init-duckdb` exits 0; any other argument prints the usage and exits 1. */
  @Test
  def commandLineArguments(): Unit = {
    val (ok, _) = runApplication("init-duckdb")
    assertEquals(0, ok)
    val (bad, out) = runApplication("bogus")
    assertEquals(1, bad)
    assertTrue(out.contains("Usage: Application [init-duckdb]"), out)
  }

  /** N3: the MainRoutes debug helper refuses a session cookie that this server's secret did not sign. */
  @Test
  def sessionDecoderHelperRefusesAForeignCookie(): Unit = {
    val (status, out) = runMain("ai.garmevik.api.routes.MainRoutes")
    assertNotEquals(0, status)
    assertTrue(out.contains("Invalid session"), out)
  }

  private def runApplication(arg: String): (Int, String) = runMain("ai.garmevik.api.Application", arg)

  private def runMain(main: String, args: String*): (Int, String) = {
    val javaBin = java.nio.file.Paths.get(System.getProperty("java.home"), "bin", "java").toString
    val p = new ProcessBuilder((Seq(javaBin, "-cp", System.getProperty("java.class.path"), main) ++ args): _*)
      .redirectErrorStream(true)
      .start()
    val out = new String(p.getInputStream.readAllBytes(), UTF_8)
    assertTrue(p.waitFor(120, TimeUnit.SECONDS))
    (p.exitValue(), out)
  }

  private def newProject(name: String): Map[String, Any] = Map(
    "id" -> 0, "code" -> "", "name" -> name, "description" -> "", "repository" -> "", "owner" -> 0,
    "owner_email" -> "", "access" -> "ADMIN", "airflow_role" -> "DEV:OP,STAGING:OP,PROD:OP", "active" -> true,
    "deleted" -> false, "master" -> -1, "created" -> null, "updated" -> null, "local_mode" -> true
  )
}
