/*
 * Tests project invites and data shares through the HTTP API, with one signed-in admin client used
 * by every test. The lazy origin repository is built once, so hosted projects can be created
 * against it. Accepting an invite as the guest clones that master into the guest's own project
 * folder. Invites are created through the private invite helper. The shares test walks a share
 * through creation, user assignment and deletion, and checks the stored users directly through
 * SlkShare.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.model.SlkShare
import ai.garmevik.api.TestApi._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{Test, TestInstance}

import scala.jdk.CollectionConverters._
import scala.sys.process._

/** Area 9: project invites and shares (J29, J30). */
@TestInstance(Lifecycle.PER_CLASS)
class CollaborationTest {
  import Projects._
  /**
   * Signed in on first use. With the PER_CLASS lifecycle there is one instance, so every test
   * shares this client and its session.
   */
  lazy val admin: Client = signedIn()

  /** A local bare repository with one commit, standing for the git server of a hosted project. */
  lazy val origin: String = {
    // Built under TestApi.root/origin: src is a plain repository that is only the source of the
    // bare clone returned below.
    val dir = TestApi.root.resolve("origin")
    val src = dir.resolve("src").toString
    // Gives the commit an author name and email, so git commit works on a machine with no git
    // identity configured. It is passed only to the commit command.
    val id = Seq("-c", "user.name=t", "-c", "user.email=t@test.local")
    // The `!` from scala.sys.process runs the command and returns its exit status. Asserting 0 at
    // each step stops the test before a half-built origin is used.
    assertEquals(0, Seq("git", "init", "-q", "-b", "main", src).!)
    // --allow-empty makes a commit with no files, so main has one commit and a clone of it has a
    // branch to check out.
    assertEquals(0, (Seq("git") ++ id ++ Seq("-C", src, "commit", "-q", "--allow-empty", "-m", "init")).!)
    // The bare clone has no working tree, so the service can clone from it as it would from a
    // hosted remote.
    assertEquals(0, Seq("git", "clone", "-q", "--bare", src, dir.resolve("origin.git").toString).!)
    dir.resolve("origin.git").toString
  }

  /**
   * Sends READ access, PENDING status and an empty host. The body is "true" when the invite is
   * made and "false" when this email already has one for the master, as the test below checks.
   */
  private def invite(c: Client, invited: String, master: Long, roles: String = AdminRoles): Res =
    c.post("/api/v1/project-invite/create", json(Map(
      "host" -> "", "invited" -> invited, "master" -> master, "access" -> "READ",
      "airflow_role" -> roles, "status" -> "PENDING"
    )))

  @Test def inviteAcceptedClonesTheMasterForTheMember(): Unit = {
    val guest = newUser(admin, "guest@test.local")
    // The master is hosted (it has a repository and an access token), which is what lets the
    // guest's accept clone it; a project without one is refused in
    // selfHostedProjectsCannotBeShared.
    val master = create(admin, "hosted", repository = origin, pat = "tok").get("id").asLong
    assertEquals("true", invite(admin, "guest@test.local", master).body)
    assertEquals("false", invite(admin, "guest@test.local", master).body) // already invited

    val pending = guest.get("/api/v1/project-invite/pending").json
    // Exactly one pending invite is seen by the guest, and it is for this master.
    assertEquals(List(master), pending.elements().asScala.map(_.get("master").asLong).toList)
    // The accept carries the guest's own token, and its answer is the guest's new project, whose
    // id is used below.
    val accepted = guest.post("/api/v1/project-invite/status", json(Map("master" -> master, "status" -> "ACCEPTED", "pat" -> "tok")))
    assertEquals(200, accepted.status, accepted.body)
    val guestProject = accepted.json.get("id").asLong
    // A .git folder inside the guest's project folder shows that the accept cloned the repository
    // there.
    assertTrue(java.nio.file.Files.isDirectory(projectDir(userId(guest), guestProject).resolve(".git")))

    val sent = admin.get("/api/v1/project-invite/invites").json
    assertEquals("ACCEPTED", sent.get(0).get("status").asText)
    // The master now has two members: the admin and the accepted guest.
    assertEquals(2, admin.get(s"/api/v1/projects/$master/members").json.size)

    // the master's admin changes the member's rights (J28)
    val member = accepted.json.deepCopy[com.fasterxml.jackson.databind.node.ObjectNode]()
    // The accepted project's JSON is reused as the update body, with the id switched to the master
    // and access raised from READ to WRITE.
    member.put("id", master).put("access", "WRITE")
    member.remove(java.util.List.of("selfHosted", "airflowRoles")) // computed fields, not read back
    assertEquals("true", admin.put(s"/api/v1/projects/$master/access", member.toString).body)
    // The guest opens its own project to make it current. The access route then answers with a
    // JSON string, hence the quotes in the expected value.
    assertEquals("\"WRITE\"", { open(guest, guestProject); guest.get("/api/v1/projects/access").body })
  }

  @Test def inviteAcceptedGivesTheInvitesRights(): Unit = {
    val reader = newUser(admin, "reader@test.local")
    val master = create(admin, "hosted-read", repository = origin, pat = "tok").get("id").asLong
    // Viewer roles are passed instead of the default, to show the invite's roles, not the
    // inviter's, end up on the member's project.
    assertEquals("true", invite(admin, "reader@test.local", master, "DEV:VIEWER,STAGING:VIEWER,PROD:VIEWER").body)
    val accepted = reader.post("/api/v1/project-invite/status", json(Map("master" -> master, "status" -> "ACCEPTED", "pat" -> "tok")))
    assertEquals(200, accepted.status, accepted.body)
    assertEquals("READ", accepted.json.get("access").asText)
    assertEquals("DEV:VIEWER,STAGING:VIEWER,PROD:VIEWER", accepted.json.get("airflow_role").asText)
  }

  @Test def selfHostedProjectsCannotBeShared(): Unit = {
    newUser(admin, "nobody@test.local")
    val local = create(admin, "selfhosted").get("id").asLong
    val r = invite(admin, "nobody@test.local", local)
    // A project created with no repository is self hosted, and inviting to it fails with a 500
    // whose body names that reason.
    assertTrue(r.status == 500 && r.body.contains("self hosted"), r.body)
  }

  @Test def shares(): Unit = {
    val id = create(admin, "shared").get("id").asLong
    def share(name: String) = json(Map("projectId" -> id, "name" -> name, "created" -> 0, "updated" -> 0))
    // The name DuckDB.main is refused with a 500, while a plain name such as sales is accepted.
    assertEquals(500, admin.post(s"/api/v1/shares/$id", share("DuckDB.main")).status)
    assertEquals("true", admin.post(s"/api/v1/shares/$id", share("sales")).body)
    assertEquals("sales", admin.get(s"/api/v1/shares/$id").json.get("name").asText)
    assertEquals(id, admin.get(s"/api/v1/shares/$id/byName/sales").json.get("projectId").asLong)
    // An empty user list is refused.
    assertEquals(500, admin.post(s"/api/v1/shares/$id/setUsers", json(Nil)).status)
    assertEquals("true", admin.post(s"/api/v1/shares/$id/setUsers", json(List("a@test.local"))).body)
    // a list with an empty email is refused and keeps the users set before
    assertEquals(500, admin.post(s"/api/v1/shares/$id/setUsers", json(List("b@test.local", ""))).status)
    // Read straight from the store: the refused call left the single user set by the earlier call.
    assertEquals(List("a@test.local"), SlkShare.usersByProjectId(id).map(_.mail))
    assertEquals("true", admin.delete(s"/api/v1/shares/$id/delete").body)
    // After deletion the share lookup answers with an empty body rather than an error.
    assertEquals("", admin.get(s"/api/v1/shares/$id").body)

    assertEquals(200, admin.get("/api/v1/projects").status) // no current project: ids are checked
    // The same request that gave an empty body before now fails, so its result depends on the
    // session's current project.
    assertEquals(500, admin.get(s"/api/v1/shares/$id").status)
  }
}
