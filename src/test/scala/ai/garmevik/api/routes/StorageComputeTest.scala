/*
 * Tests bucket management against a local S3 server, Gizmo process start/list/stop, and the
 * contact form mail. The class uses one test instance for all its tests, so the S3 server started
 * in @BeforeAll and the lazily signed-in admin client are shared by every test. The bucket calls
 * pass the access key, region and endpoint in the query string and the secret key in a header. The
 * Gizmo test depends on which project is the session's current one, and it switches that state on
 * purpose between calls.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.{json, Client}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.nio.file.{Files, StandardOpenOption}
import scala.jdk.CollectionConverters._

/** Area 24: S3 buckets (J72) against s3rver, Gizmo processes (J73) and the contact mail (J75). */
@TestInstance(Lifecycle.PER_CLASS)
class StorageComputeTest {
  var s3: stubs.Running = _
  /**
   * Lazy, so the sign-in happens on first use inside a test rather than when the instance is
   * built.
   */
  lazy val admin: Client = TestApi.signedIn()

  @BeforeAll def startS3(): Unit = s3 = stubs.s3.S3StandIn.start(0)
  /**
   * The null check lets teardown run even if startS3 failed before assigning the field.
   */
  @AfterAll def stopS3(): Unit = if (s3 != null) s3.stop()

  /**
   * Query-string credentials for the bucket routes; the endpoint is a parameter so that the same
   * keys can also point at a server that does not answer.
   */
  private def keys(endpoint: String) =
    s"accessKey=${stubs.s3.S3StandIn.AccessKey}&region=us-east-1&endpoint=$endpoint"
  /**
   * The secret key is sent as the X-Secret-Key header and never in the query string.
   */
  private val secret = Seq("X-Secret-Key" -> stubs.s3.S3StandIn.SecretKey)

  @Test def bucketsAreCreatedOnceAndListed(): Unit = {
    val q = keys(s3.url)
    // Creating a bucket answers "true" the first time and "false" when the bucket already exists,
    // and the bucket is still listed only once afterwards.
    assertEquals((200, "true"), { val r = admin.send("POST", s"/api/v1/buckets?$q&bucketName=landing", headers = secret); (r.status, r.body) })
    assertEquals((200, "false"), { val r = admin.send("POST", s"/api/v1/buckets?$q&bucketName=landing", headers = secret); (r.status, r.body) })
    val list = admin.send("GET", s"/api/v1/buckets?$q", headers = secret)
    assertEquals(200, list.status, list.body)
    assertEquals(List("landing"), list.json.elements().asScala.map(_.asText()).toList)
    // storage that does not answer, and a caller without a session
    assertEquals(500, admin.send("GET", s"/api/v1/buckets?${keys("http://localhost:1")}", headers = secret).status)
    assertEquals(401, new Client().send("GET", s"/api/v1/buckets?$q", headers = secret).status)
  }

  @Test def gizmoProcessesStartListAndStop(): Unit = {
    val id = TestApi.createProject(admin, "lakehouse")
    // Project folders sit one level below projectsRoot, under a parent directory this test does
    // not know, so each child is scanned for a directory named after the id.
    val folder = Files.list(TestApi.projectsRoot).iterator().asScala.map(_.resolve(id.toString)).find(Files.isDirectory(_)).get
    // Appends a JDBC DuckDB connection named "lake" whose preActions attach a ducklake catalog;
    // the start route checks for this kind of connection.
    Files.writeString(folder.resolve("metadata/application.sl.yml"),
      """    lake:
        |      type: "JDBC"
        |      options:
        |        "url": "jdbc:duckdb:{{SL_ROOT}}/datasets/lake.db"
        |        "preActions": "ATTACH 'ducklake:lake' AS lake;USE lake;"
        |""".stripMargin, StandardOpenOption.APPEND)
    // Opening the project makes it the session's current project, which the gizmo routes require.
    assertEquals(200, admin.get(s"/api/v1/projects/$id").status)

    val start = admin.post(s"/api/v1/gizmo/start/$id/lake")
    assertEquals(200, start.status, start.body)
    val name = start.json.path("processName").asText()
    // The process name is project name, id and connection joined by dots, e.g.
    // "lakehouse.<id>.lake".
    assertEquals(s"lakehouse.$id.lake", name)
    val list = admin.get("/api/v1/gizmo/list")
    assertEquals(200, list.status, list.body)
    assertTrue(list.body.contains(name), list.body)
    // the session's project only, and only ducklake connections
    assertEquals(500, admin.post(s"/api/v1/gizmo/start/${id + 1000}/lake").status)
    assertEquals(500, admin.post(s"/api/v1/gizmo/start/$id/sl_duckdb").status)

    // a process is stopped from its own project only
    TestApi.createProject(admin, "other") // now the session's project
    // After "other" is created it becomes the current project, so stopping a process of
    // "lakehouse" fails.
    assertEquals(500, admin.post(s"/api/v1/gizmo/stop/$name").status)
    // Listing projects clears the current project, and the GET below reopens "lakehouse" so the
    // stop is allowed.
    admin.get("/api/v1/projects") // no current project
    assertEquals(200, admin.get(s"/api/v1/projects/$id").status)
    val stop = admin.post(s"/api/v1/gizmo/stop/$name")
    assertEquals(200, stop.status, stop.body)
    assertEquals(List(name), stop.json.path("stopped").elements().asScala.map(_.asText()).toList)
    // A second stop of the same name fails because the process is no longer running.
    assertEquals(500, admin.post(s"/api/v1/gizmo/stop/$name").status)
  }

  @Test def contactFormIsMailed(): Unit = {
    val anonymous = new Client()
    // The mailbox is shared, so the count is taken first and the new mail is found relative to it.
    val before = TestApi.smtp.received().size
    // Malformed JSON is refused with 400 and must not send a mail; the size check further down
    // relies on that.
    assertEquals(400, anonymous.post("/api/v1/magic/contact", "{not json").status)
    val form = Map("first_name" -> "Ada", "last_name" -> "Lovelace", "company" -> "Engines", "email" -> "ada@example.com",
      "country" -> "UK", "phone" -> "1", "message" -> "Tell me more")
    val r = anonymous.post("/api/v1/magic/contact", json(form))
    assertEquals((200, "OK"), (r.status, r.body))
    // Delivery happens after the HTTP reply, so the test waits until the mailbox holds one more
    // message.
    assertTrue(TestApi.smtp.waitFor(before + 1))
    val mail = TestApi.smtp.received().last
    assertEquals(before + 1, TestApi.smtp.received().size)
    assertEquals(List("contact@mail.example"), mail.to)
    assertEquals("Garmevik Contact Request", mail.subject)
    // Removing soft line breaks joins the JSON fragments so they can be matched as whole strings.
    val body = mail.body.replace("=\r\n", "") // quoted-printable soft line breaks
    assertTrue(body.contains("\"email\":\"ada@example.com\"") && body.contains("Tell me more"), mail.body)
  }
}
