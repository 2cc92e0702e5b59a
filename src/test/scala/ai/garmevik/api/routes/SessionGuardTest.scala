package ai.garmevik.api.routes

import ai.garmevik.api.TestApi._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{Test, TestInstance}

import java.nio.file.Files
import java.util.Base64

/** Area 4: the session guard of secureEndpoint and the request interceptors (N11, docs and test-report guards). */
@TestInstance(Lifecycle.PER_CLASS)
class SessionGuardTest {

  private def withCookies(cookies: String, path: String = "/api/v1/projects") =
    new Client().send("GET", path, headers = Seq("Cookie" -> cookies))

  /** A client with a project of its own opened in its session. */
  private lazy val (owner, projectId) = {
    val c = signedIn()
    val project = Map(
      "id" -> 0, "code" -> "", "name" -> "guarded", "description" -> "", "repository" -> "", "owner" -> 0,
      "owner_email" -> "", "access" -> "ADMIN", "airflow_role" -> "DEV:OP,STAGING:OP,PROD:OP", "active" -> true,
      "deleted" -> false, "master" -> -1, "created" -> null, "updated" -> null, "local_mode" -> true
    )
    val r = c.post("/api/v1/projects", json(Map("project" -> project, "pat" -> "")))
    assertEquals(200, r.status, r.body)
    (c, r.json.get("id").asLong)
  }

  /** Issue "routes' base trait": no session and an altered cookie are refused; the issued cookie is accepted. */
  @Test
  def secureEndpointChecksTheSessionCookie(): Unit = {
    assertEquals(401, new Client().get("/api/v1/projects").status)
    val issued = signedIn().cookie("_sessiondata").get
    val last = issued.last
    val altered = issued.init + (if (last == '0') '1' else '0')
    assertEquals(401, withCookies(s"_sessiondata=$altered").status)
    assertEquals(200, withCookies(s"_sessiondata=$issued").status)
  }

  /** N11: an idle session past max-age-minutes is logged out; a live one gets its _sessiontime renewed. */
  @Test
  def idleSessionExpires(): Unit = {
    val session = signedIn().cookie("_sessiondata").get
    val old = System.currentTimeMillis() - 1441L * 60 * 1000
    val expired = withCookies(s"_sessiondata=$session; _sessiontime=$old")
    assertEquals(200, expired.status)
    assertTrue(expired.body.contains("window.location"), expired.body)
    val cleared = expired.headers.getOrElse("set-cookie", Nil)
    assertTrue(cleared.exists(_.startsWith("_sessiondata=deleted")), cleared.toString)
    assertTrue(cleared.exists(_.startsWith("_sessiontime=deleted")), cleared.toString)

    val live = withCookies(s"_sessiondata=$session; _sessiontime=${System.currentTimeMillis() - 60000}")
    assertEquals(200, live.status)
    assertEquals(200, withCookies(s"_sessiondata=$session; _sessiontime=").status) // a cleared time
    val renewed = live.headers.getOrElse("set-cookie", Nil).filter(_.startsWith("_sessiontime="))
    assertEquals(1, renewed.size, renewed.toString)
    assertTrue(renewed.head.stripPrefix("_sessiontime=").takeWhile(_.isDigit).toLong > System.currentTimeMillis() - 60000)
  }

  /** /docs needs the docs user's Basic credentials or a member's apiKey. */
  @Test
  def docsAreGuarded(): Unit = {
    val anonymous = new Client().get("/docs")
    assertEquals(401, anonymous.status)
    assertTrue(anonymous.header("WWW-Authenticate").exists(_.startsWith("Basic")))
    def basic(user: String, pw: String) =
      Seq("Authorization" -> s"Basic ${Base64.getEncoder.encodeToString(s"$user:$pw".getBytes)}")
    assertEquals(401, new Client().send("GET", "/docs", headers = basic("admin", "wrong")).status)
    assertNotEquals(401, new Client().send("GET", "/docs", headers = basic("admin", "admin")).status)
    val token = signedIn().post("/api/v1/user/token").json.asText
    assertNotEquals(401, new Client().send("GET", "/docs", headers = Seq("apiKey" -> token)).status)
    assertEquals(401, new Client().send("GET", "/docs", headers = Seq("apiKey" -> "unknown")).status)
    // another scheme than Basic is no docs credential, and the apiKey is still tried
    assertEquals(401, new Client().send("GET", "/docs", headers = Seq("Authorization" -> "Bearer x")).status)
    assertEquals(200, new Client().send("GET", "/docs/docs.json", headers = Seq("Authorization" -> "Bearer x", "apiKey" -> token)).status)
  }

  /** /test-results serves only the session's own project report. */
  @Test
  def testReportsAreLimitedToTheSessionProject(): Unit = {
    assertEquals(403, new Client().get("/test-results/1/1/test-reports/index.html").status)
    assertEquals(403, signedIn().get("/test-results").status) // signed in, no project open
    val bare = owner.get("/test-results")
    assertEquals(302, bare.status)
    val location = bare.header("Location").get
    val own = s"/test-results/(\\d+)/$projectId/test-reports/index.html".r
    val userId = location match { case own(u) => u; case _ => fail(location) }
    val report = projectsRoot.resolve(s"$userId/$projectId/test-reports/index.html")
    Files.createDirectories(report.getParent)
    Files.writeString(report, "<html>report</html>")
    val served = owner.get(location)
    assertEquals(200, served.status)
    assertEquals("<html>report</html>", served.body)
    assertEquals(403, owner.get(s"/test-results/${userId.toLong + 1}/$projectId/test-reports/index.html").status)
    assertEquals(403, owner.get(s"/test-results/$userId/${projectId + 1}/test-reports/index.html").status)
    assertEquals(403, owner.get(s"/test-results/$userId/$projectId/metadata/application.sl.yml").status)
  }

  /** An API url naming another project than the session's is sent to the session project's overview. */
  @Test
  def otherProjectInUrlIsRedirectedToTheSessionProject(): Unit = {
    val r = owner.get(s"/api/v1/projects/${projectId + 100}/git")
    assertEquals(302, r.status)
    assertEquals(Some(s"/projects/$projectId/overview"), r.header("Location"))
    assertEquals(None, owner.get(s"/api/v1/projects/$projectId/git").header("Location"))
  }

  /** Unknown routes land on the UI root; a failure is a 500 with its message only (here: OAuth in LOCAL mode). */
  @Test
  def unknownRoutesAndFailures(): Unit = {
    val unknown = new Client().get("/no/such/page")
    assertEquals(307, unknown.status)
    assertEquals(Some("/"), unknown.header("Location"))
    val failure = new Client().get("/api/v1/auth/google/signin")
    assertEquals(500, failure.status)
    assertEquals("ERROR: Cloud is not enabled", failure.body)
  }
}
