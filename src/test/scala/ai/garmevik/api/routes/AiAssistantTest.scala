/*
 * Drives the AI routes of the service started by TestApi as one signed-in client with one opened
 * project, whose AI key is stored in @BeforeAll. PER_CLASS lets c and id be filled once and shared
 * by every test; withoutKey removes the key for one block and stores it again afterwards, so each
 * test leaves the key in place for the others. The assertions check text that the AI gateway
 * server started by TestApi sends back, such as echoed prompts and generated column comments.
 * Other checks cover the closing of each call's HTTP client, by counting threads, and the 50 MB
 * per-user space limit TestApi configures.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.{json, Client}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.nio.file.Files
import scala.jdk.CollectionConverters._

/** Area 23: the AI key of a project (J27) and the AI routes (J69–J71) against the AI gateway stand-in. */
@TestInstance(Lifecycle.PER_CLASS)
class AiAssistantTest {
  /**
   * Holds null and 0 until openProject runs before the first test.
   */
  var c: Client = _
  var id: Long = _

  /**
   * A def, so the path is built after id has been set.
   */
  private def key = s"/api/v1/projects/$id/ai-api-key"

  @BeforeAll
  def openProject(): Unit = {
    c = TestApi.signedIn()
    id = TestApi.openProject(c, "ai_help")
    // The key is sent as a JSON string of the form provider,key.
    val put = c.put(key, json("openai,sk-test-123"))
    assertEquals((200, "true"), (put.status, put.body))
  }

  private def withoutKey[A](f: => A): A = {
    // Uses send because delete sends no body; the finally block stores the key again even when the
    // block throws.
    assertEquals(200, c.send("DELETE", key, json("")).status)
    try f
    finally assertEquals(200, c.put(key, json("openai,sk-test-123")).status)
  }

  @Test def aiKeyIsStoredRedactedAndRemoved(): Unit = {
    // Reading the key back returns the provider with the key text replaced by redacted.
    assertEquals((200, "openai,redacted"), { val r = c.get(key); (r.status, r.body) })
    // another project than the session's: sent back to the session's project, no key
    val other = c.get(s"/api/v1/projects/${id + 1000}/ai-api-key")
    // id + 1000 is taken as a project outside this session: the answer is a 302 to the session's
    // own project overview with an empty body, visible because Client does not follow redirects.
    assertEquals((302, Some(s"/projects/$id/overview"), ""), (other.status, other.header("Location"), other.body))
    withoutKey {
      val r = c.get(key)
      assertEquals(200, r.status)
      assertFalse(r.body.contains("redacted"), r.body)
    }
  }

  @Test def providerConnectionIsTestedAndUnknownProvidersRefused(): Unit = {
    val r = c.post("/api/v1/ai/test-connection",
      json(Map("provider" -> "openai", "model" -> "gpt-4o", "apiKey" -> "sk-1", "connectionOptions" -> Map.empty)))
    assertEquals(200, r.status, r.body)
    assertTrue(r.json.asText().contains("openai:gpt-4o"), r.body)
    val models = c.post("/api/v1/ai/models",
      json(Map("provider" -> "nobody", "apiKey" -> "sk-1", "connectionOptions" -> Map("a" -> "b"))))
    // An unknown provider gives a 500 whose body names that provider.
    assertEquals(500, models.status)
    assertTrue(models.body.contains("nobody"), models.body)
  }

  /**
   * Counts the live threads named "Connection evictor" across the whole JVM.
   */
  private def evictors(): Int = Thread.getAllStackTraces.keySet.asScala.count(_.getName == "Connection evictor")

  @Test def sqlIsFixedAndExplained(): Unit = {
    // The count before any call is the baseline that the end of the test returns to.
    val threads = evictors()
    val fix = c.post("/api/v1/ai/fix",
      json(Map("query" -> "SELECT amount FROM sales.orders;", "error" -> "syntax error at ';'")))
    assertEquals(200, fix.status, fix.body)
    assertTrue(fix.json.path("corrected_query").asText().contains("sales.orders"), fix.body)
    val mods = fix.json.path("modifications").elements().asScala.map(_.asText()).toList
    assertTrue(mods.contains("Removed the trailing semicolon"), fix.body)
    val explain = c.post("/api/v1/ai/explain", json("SELECT amount FROM sales.orders"))
    assertEquals(200, explain.status, explain.body)
    assertTrue(explain.body.startsWith("This SELECT statement reads sales.orders"), explain.body)
    // without a key in the session no call is made
    withoutKey(assertEquals(500, c.post("/api/v1/ai/explain", json("SELECT 1")).status))
    // each call's HTTP client is closed, and its eviction thread ends
    val deadline = System.currentTimeMillis() + 5000
    // Polls every 50 ms for up to 5 seconds, because the extra threads end some time after their
    // clients close.
    while (evictors() > threads && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertEquals(threads, evictors())
  }

  @Test def columnsAndTablesAreDescribed(): Unit = {
    val colDesc = json(Map(
      "domain" -> "sales", "table" -> "orders", "data" -> "order_id,tags\n1,a",
      "columns" -> List(Map("name" -> "order_id", "type" -> "long"), Map("name" -> "tags", "type" -> "string", "array" -> true))
    ))
    // Both routes get the same request and must answer in the same shape.
    for (route <- List("col-desc-from-sample", "col-desc-from-sql")) {
      val r = c.post(s"/api/v1/ai/$route", colDesc)
      assertEquals(200, r.status, r.body)
      val cols = r.json.path("columns")
      assertTrue(cols.get(0).path("comment").asText().contains("a long column of sales.orders"), r.body)
      // For the column marked as an array the comment says array<string>, but the returned type
      // stays "string".
      assertTrue(cols.get(1).path("comment").asText().contains("an array<string> column"), r.body)
      assertEquals("string", cols.get(1).path("type").asText())
    }
    // A plain-text CSV body: the header "id,name" gives the table name "id_name", and the two data
    // rows give "2 sample row(s)".
    val table = c.send("POST", "/api/v1/ai/describe-table-from-sample", "id,name\n1,a\n2,b", "text/plain")
    assertEquals(200, table.status, table.body)
    assertEquals("id_name", table.json.path("table_name").asText())
    assertTrue(table.json.path("table_description").asText().contains("2 sample row(s)"), table.body)
  }

  @Test def tableDescriptionIsRefusedOverTheDiskQuota(): Unit = {
    // Finds the user's folder under projectsRoot by the subfolder named after this project's id.
    val userRoot = Files.list(TestApi.projectsRoot).iterator().asScala.find(d => Files.isDirectory(d.resolve(id.toString))).get
    val big = userRoot.resolve("big.bin")
    // 51 MiB is over the 50 MB limit that TestApi sets in api.max-user-space-mb; the finally block
    // deletes the file so later tests have space again.
    Files.write(big, new Array[Byte](51 * 1024 * 1024))
    try {
      val r = c.send("POST", "/api/v1/ai/describe-table-from-sample", "id\n1", "text/plain")
      assertEquals(500, r.status)
      assertTrue(r.body.contains("Not enough space"), r.body)
    } finally Files.delete(big)
  }

  @Test def chatAndAgentAnswersAreStreamed(): Unit = {
    // An empty history list is written as an empty JSON array.
    val conv = Map("section" -> "transform", "domain" -> "sales", "model" -> "orders", "history" -> Nil,
      "prompt" -> "How many orders?")
    val chat = c.post("/api/v1/ai/chat", json(conv))
    assertEquals(200, chat.status, chat.body)
    assertTrue(chat.body.startsWith("You asked: How many orders?"), chat.body)
    assertTrue(chat.body.contains("about section transform, domain sales, table orders"), chat.body)
    val agent = c.post("/api/v1/ai/agent", json(conv))
    assertEquals(200, agent.status, agent.body)
    assertTrue(agent.body.startsWith("Agent plan for: How many orders?"), agent.body)
    withoutKey(assertEquals(500, c.post("/api/v1/ai/chat", json(conv)).status))
  }
}
