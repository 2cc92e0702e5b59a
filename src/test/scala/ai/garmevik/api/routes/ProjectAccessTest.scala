/*
 * Exercises project-scoped routes on one project that a lazily signed-in admin creates: the stored
 * access token, member rights, the AI provider routes, and git staging, commit and log. The routes
 * check the session's current project, so each test that needs the project calls open first. With
 * the PER_CLASS lifecycle, the client and project id are shared by all tests in whatever order
 * they run.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{Test, TestInstance}

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

/** Area 8: project PAT, members and access, version control (J26, J28, J76), and the AI providers path. */
@TestInstance(Lifecycle.PER_CLASS)
class ProjectAccessTest {
  import Projects._
  /**
   * Created on first use and reused by every test, so they all act in one session.
   */
  lazy val admin: Client = signedIn()
  /**
   * Creating also makes the project the session's current one, but listing projects in another
   * test clears that, hence the open calls.
   */
  lazy val projectId: Long = create(admin, "versioned").get("id").asLong

  @Test def patIsStoredRedactedAndRemoved(): Unit = {
    open(admin, projectId)
    // A successful put answers the literal text true, and the read must give back something that
    // does not hold the token's tail.
    assertEquals("true", admin.put(s"/api/v1/projects/$projectId/pat", json("ghp_0123456789abcdef")).body)
    val pat = admin.get(s"/api/v1/projects/$projectId/pat").body
    assertTrue(pat.nonEmpty && !pat.contains("0123456789abcdef"), pat)
    // An empty token is refused with 500 rather than stored, and after delete the read is an empty
    // body.
    assertEquals(500, admin.put(s"/api/v1/projects/$projectId/pat", json("")).status)
    assertEquals("true", admin.send("DELETE", s"/api/v1/projects/$projectId/pat", json("")).body)
    assertEquals("", admin.get(s"/api/v1/projects/$projectId/pat").body)
  }

  @Test def projectRoutesCheckTheSessionProject(): Unit = {
    // Listing clears the current project, so reading this project's token right after is a 500
    // although the project exists.
    assertEquals(200, admin.get("/api/v1/projects").status) // no current project any more
    assertEquals(500, admin.get(s"/api/v1/projects/$projectId/pat").status)
  }

  @Test def aiProvidersHaveTheirOwnPath(): Unit = {
    open(admin, projectId)
    val key = admin.get(s"/api/v1/projects/$projectId/ai-api-key")
    val providers = admin.get(s"/api/v1/projects/$projectId/ai-providers")
    assertEquals((200, 200), (key.status, providers.status))
    // The key route gives provider and key joined by a comma, and the providers route must answer
    // differently.
    assertTrue(key.body.contains(","), key.body) // "provider,key"
    assertNotEquals(key.body, providers.body)
  }

  @Test def membersAndAccess(): Unit = {
    open(admin, projectId)
    assertEquals("\"ADMIN\"", admin.get("/api/v1/projects/access").body)
    val members = admin.get(s"/api/v1/projects/$projectId/members").json
    assertEquals(projectId, members.get(0).get("id").asLong)
    // The admin's own member row is sent back as an update; deepCopy leaves the read tree alone,
    // and the put must be refused as a change to one's own rights.
    val self = members.get(0).deepCopy[com.fasterxml.jackson.databind.node.ObjectNode]()
    self.remove(java.util.List.of("selfHosted", "airflowRoles")) // computed fields, not read back
    val r = admin.put(s"/api/v1/projects/$projectId/access", self.toString)
    assertTrue(r.status == 500 && r.body.contains("Cannot change your own rights"), r.body)
  }

  @Test def stageCommitAndLog(): Unit = {
    open(admin, projectId)
    // Turns git on; a file then written straight to disk must appear in git status.
    assertEquals("true", admin.get(s"/api/v1/projects/$projectId/git").body)
    Files.write(projectDir(userId(admin), projectId).resolve("metadata/note.txt"), "v1".getBytes(UTF_8))
    val status = admin.get("/api/v1/git/status")
    assertEquals(200, status.status, status.body)
    assertTrue(status.body.contains("note.txt"), status.body)
    // Stage takes a project-relative path as plain text; the replies carry the git exit code in
    // exit, 0 on success.
    val staged = admin.send("POST", "/api/v1/git/stage", "metadata/note.txt", "text/plain")
    assertEquals(0, staged.json.get("exit").asInt, staged.body)
    val commit = admin.post("/api/v1/git/commit?message=add%20note")
    assertEquals(0, commit.json.get("exit").asInt, commit.body)
    val log = admin.get("/api/v1/git/log?format=short").json
    assertEquals(0, log.get("exit").asInt)
    assertTrue(log.get("output").asText.contains("add note"), log.toString)
    // With nothing newly staged, a second commit exits non-zero, so commit does not stage by
    // itself.
    val nothing = admin.post("/api/v1/git/commit?message=empty")
    assertNotEquals(0, nothing.json.get("exit").asInt, nothing.body) // nothing staged
  }
}
