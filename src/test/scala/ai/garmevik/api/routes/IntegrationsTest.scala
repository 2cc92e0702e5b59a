/*
 * Tests the integration routes: the CLI bridge, the shared-folder watcher that turns folders into
 * projects, the MCP JSON-RPC endpoint, the docs authentication and the static UI. start sets the
 * watcher's poll interval and signs in the admin before any test. activeProjects lists the names
 * of active projects, and eventually polls a condition, because the watcher changes projects in
 * the background. MCP calls go through mcp, which posts a JSON-RPC 2.0 request from a fresh
 * client. Session, key and project therefore come only from the headers passed, never from
 * cookies.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.{json, Client, Res}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.Base64
import scala.jdk.CollectionConverters._

/** Area 25: CLI bridge (J74), local-projects watcher (N4), MCP server (N6), Swagger (N7), static UI (N9). */
@TestInstance(Lifecycle.PER_CLASS)
class IntegrationsTest {
  /** The watched share: a sibling of the projects root named external-projects-share.name. */
  val share: Path = Files.createDirectories(TestApi.root.resolve("shared"))
  var admin: Client = _

  @BeforeAll def start(): Unit = {
    // A poll of 200 ms keeps the watcher tests well within eventually's 20-second limit. The
    // property is set before the admin signs in.
    System.setProperty("api.external-projects-share.poll-interval-ms", "200")
    admin = TestApi.signedIn()
  }

  /**
   * Only active projects are listed, so soft-deleted ones drop out.
   */
  private def activeProjects(): List[String] = {
    val r = admin.get("/api/v1/projects?active=true")
    assertEquals(200, r.status, r.body)
    r.json.elements().asScala.map(_.path("name").asText()).toList
  }

  /**
   * cond is by name, so it is evaluated again on each pass. A condition that is true at once
   * returns without sleeping. Otherwise the loop fails with the given message once 20 seconds have
   * passed.
   */
  private def eventually(what: String)(cond: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 20000
    while (!cond) {
      assertTrue(System.currentTimeMillis() < deadline, what)
      Thread.sleep(200)
    }
  }

  @Test def cliInitRegistersTheFolderAsAProjectOfTheLocalAdmin(): Unit = {
    // The folder is made under TestApi.root/ide, outside the watched share, so only the CLI
    // registers it.
    val root = Files.createDirectories(TestApi.root.resolve("ide").resolve("cli_project"))
    // A fresh client with no session: the cli-key header is the only credential.
    def cli(key: String): Res = new Client().send("POST", "/api/v1/cli", json(Map(
      "ARGUMENTS" -> json(List("init")), "ROOT" -> root.toString, "ENV" -> "None", "METADATA" -> "metadata",
      "SL_DUCKDB_MODE" -> "true")), headers = Seq("cli-key" -> key))
    // A wrong key is refused, and no project is registered.
    val wrong = cli("not-the-key")
    assertEquals(500, wrong.status)
    assertTrue(wrong.body.contains("Invalid CLI_KEY"), wrong.body)
    assertFalse(activeProjects().contains("cli_project"))
    // The right key initializes the folder and registers cli_project among the admin's active
    // projects.
    val r = cli("change-me")
    assertEquals(200, r.status, r.body)
    assertTrue(r.body.contains(s"Project initialized at $root"), r.body)
    assertTrue(activeProjects().contains("cli_project"))
    // ROOT, ENV, METADATA and the mode flags are optional
    val bare = new Client().send("POST", "/api/v1/cli", json(Map("ARGUMENTS" -> json(List("validate")))), headers = Seq("cli-key" -> "change-me"))
    assertEquals(200, bare.status, bare.body)
  }

  @Test def sharedFoldersComeAndGoAsProjects(): Unit = {
    // A folder appearing in the share becomes an active project of the same name.
    val late = Files.createDirectories(share.resolve("late_share"))
    eventually("new folder registered")(activeProjects().contains("late_share"))
    // Deleting the folder removes the project from the active list; per the message, it is
    // soft-deleted.
    better.files.File(late).delete()
    eventually("removed folder soft-deleted")(!activeProjects().contains("late_share"))
  }

  /**
   * A fresh client each time, so only the headers given here reach the server.
   */
  private def mcp(method: String, params: Any, headers: (String, String)*): Res =
    new Client().send("POST", "/mcp", json(Map("jsonrpc" -> "2.0", "id" -> 1, "method" -> method, "params" -> params)),
      headers = headers)

  @Test def mcpServerListsAndCallsTools(): Unit = {
    // initialize needs no session, and its answer carries the Mcp-Session-Id header.
    val init = mcp("initialize", Map.empty)
    assertEquals(200, init.status, init.body)
    val session = init.header("Mcp-Session-Id").get
    // every other method needs the session of initialize
    assertEquals(406, mcp("tools/list", Map.empty).status)
    val list = mcp("tools/list", Map.empty, "Mcp-Session-Id" -> session)
    assertEquals(200, list.status, list.body)
    val names = list.json.path("result").path("tools").elements().asScala.map(_.path("name").asText()).toList
    // The exact tool count makes this test fail whenever a tool is added or removed.
    assertEquals(31, names.size, names.toString)
    assertFalse(list.body.contains("_sessiondata")) // the security cookie is no tool input
    // Names are compared as lower-case letters only, so getDiskUsageLimit and disk_usage_limit
    // both match.
    val limitTool = names.find(_.toLowerCase.replaceAll("[^a-z]", "").endsWith("diskusagelimit")).get

    // The admin's token is sent as the apiKey header, and projectId 0 names no project.
    val token = admin.post("/api/v1/user/token").json.asText()
    val call = mcp("tools/call", Map("name" -> limitTool, "arguments" -> Map.empty),
      "Mcp-Session-Id" -> session, "apiKey" -> token, "projectId" -> "0")
    assertEquals(200, call.status, call.body)
    val result = call.json.path("result")
    assertFalse(result.path("isError").asBoolean(), call.body)
    // The tool's result comes back as text content.
    assertEquals("50", result.path("content").get(0).path("text").asText())
    // Only POST is served on /mcp; a GET is refused with a 405.
    assertEquals(405, new Client().get("/mcp").status)
  }

  @Test def mcpToolsRunInTheProjectOfTheProjectIdHeader(): Unit = {
    val projectId = TestApi.createProject(admin, "mcp_project")
    val session = mcp("initialize", Map.empty).header("Mcp-Session-Id").get
    val names = mcp("tools/list", Map.empty, "Mcp-Session-Id" -> session).json.path("result").path("tools").elements().asScala.map(_.path("name").asText())
    // Found by the same letters-only matching as the disk-usage tool.
    val detailsTool = names.find(_.toLowerCase.replaceAll("[^a-z]", "").endsWith("userdetails")).get
    val token = admin.post("/api/v1/user/token").json.asText()
    val call = mcp("tools/call", Map("name" -> detailsTool, "arguments" -> Map.empty),
      "Mcp-Session-Id" -> session, "apiKey" -> token, "projectId" -> projectId.toString)
    // The tool's text content is itself JSON, so it is parsed a second time.
    val details = TestApi.mapper.readTree(call.json.path("result").path("content").get(0).path("text").asText())
    // The project comes from the projectId header, not from any session.
    assertEquals(projectId, details.path("projectId").asLong, call.body)
  }

  @Test def swaggerNeedsDocsCredentialsOrAnApiKey(): Unit = {
    val anonymous = new Client()
    // The refusal carries a WWW-Authenticate header, which asks for basic credentials.
    val refused = anonymous.get("/docs/docs.json")
    assertEquals(401, refused.status)
    assertTrue(refused.header("WWW-Authenticate").isDefined)
    val basic = "Basic " + Base64.getEncoder.encodeToString("admin:admin".getBytes(UTF_8))
    val wrong = "Basic " + Base64.getEncoder.encodeToString("admin:nope".getBytes(UTF_8))
    // A wrong password gets the same 401 as no credentials.
    assertEquals(401, anonymous.send("GET", "/docs/docs.json", headers = Seq("Authorization" -> wrong)).status)
    val doc = anonymous.send("GET", "/docs/docs.json", headers = Seq("Authorization" -> basic))
    assertEquals(200, doc.status)
    assertTrue(doc.json.path("paths").has("/api/v1/ai/chat"), doc.body.take(300))
    // The MCP endpoint is not part of the published API document.
    assertFalse(doc.json.path("paths").has("/mcp"))
    assertFalse(doc.body.contains("_sessiondata")) // the security cookie is no parameter
    // /docs itself is an HTML page behind the same credentials.
    assertTrue(anonymous.send("GET", "/docs", headers = Seq("Authorization" -> basic)).body.startsWith("<!DOCTYPE html>"))
    val token = admin.post("/api/v1/user/token").json.asText()
    // A user token works in place of basic credentials; an unknown token is refused.
    assertEquals(200, anonymous.send("GET", "/docs/docs.json", headers = Seq("apiKey" -> token)).status)
    assertEquals(401, anonymous.send("GET", "/docs/docs.json", headers = Seq("apiKey" -> "unknown")).status)
  }

  @Test def staticUiPagesAreServedAndUnknownPathsSentHome(): Unit = {
    // Resolved from the working directory, so the test must run from the folder holding ui.
    val ui = Path.of("ui")
    val anonymous = new Client()
    val home = anonymous.get("/")
    assertEquals((200, Files.readString(ui.resolve("index.html"))), (home.status, home.body))
    // A path with ids is served by the page whose path segments are bracketed placeholders:
    // /projects/7/transform/daily_totals is served by projects/[id]/transform/[job].html.
    val job = anonymous.get("/projects/7/transform/daily_totals")
    assertEquals((200, Files.readString(ui.resolve("projects/[id]/transform/[job].html"))), (job.status, job.body))
    val unknown = anonymous.get("/no/such/page")
    // A path that matches no page is redirected to the home page, not answered with a 404.
    assertEquals(307, unknown.status)
    assertEquals(Some("/"), unknown.header("Location"))
  }
}
