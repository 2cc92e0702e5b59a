/*
 * Exercises the user administration endpoints as the admin: listing and fetching users, changing
 * access, role, password and the disabled flag, deleting, the refused cases, and the sign-up
 * whitelist. Updates go through the put helper, which copies a user's JSON as listed and overrides
 * chosen fields, so each request carries the whole record. Tests share one class instance and
 * admin client and create users with fixed emails.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{Test, TestInstance}

import scala.jdk.CollectionConverters._

/** Area 6: user administration and the sign-up whitelist (J15, J16). */
@TestInstance(Lifecycle.PER_CLASS)
class UsersTest {
  lazy val admin: Client = signedIn()

  /**
   * Finds the user by email in the full list; get throws NoSuchElementException when no entry
   * matches, which fails the test.
   */
  private def member(email: String) =
    admin.get("/api/v1/users").json.elements().asScala.find(_.get("email").asText == email).get

  /**
   * Works on a deep copy so the caller's node stays unchanged, then replaces each named field with
   * its value turned into JSON by mapper; e.g. put(path, m, "access" -> "READ") sends m with
   * access set to READ.
   */
  private def put(path: String, m: com.fasterxml.jackson.databind.JsonNode, changes: (String, Any)*): Res = {
    val node = m.deepCopy[com.fasterxml.jackson.databind.node.ObjectNode]()
    changes.foreach { case (k, v) => node.set[com.fasterxml.jackson.databind.JsonNode](k, mapper.valueToTree(v)) }
    admin.put(path, node.toString)
  }

  @Test def manageAMember(): Unit = {
    Projects.newUser(admin, "member@test.local", "first1")
    val m = member("member@test.local")
    // A user made by newUser is expected to start with WRITE access.
    assertEquals("WRITE", m.get("access").asText)
    val id = m.get("id").asLong
    assertEquals("member@test.local", admin.get(s"/api/v1/users/$id").json.get("email").asText)

    // Each successful update answers with the text 1.
    assertEquals("1", put("/api/v1/users", m, "access" -> "READ").body)
    assertEquals("1", put("/api/v1/users/role", m, "role" -> "dev").body)
    // Read again from the list, since m still holds the values from before the updates.
    val changed = member("member@test.local")
    assertEquals(("READ", "dev"), (changed.get("access").asText, changed.get("role").asText))

    // The password change answers "true"; the two sign-ins after it check that only the new
    // password works.
    assertEquals("true", admin.put("/api/v1/users/password", json(Map("email" -> "member@test.local", "password" -> "second2"))).body)
    assertEquals(200, new Client().signIn("member@test.local", "second2").status)
    assertNotEquals(200, new Client().signIn("member@test.local", "first1").status)

    assertEquals("1", put("/api/v1/users/disabled", m, "disabled" -> true).body)
    // Once disabled, even the current password must fail to sign in.
    assertNotEquals(200, new Client().signIn("member@test.local", "second2").status)

    assertEquals("true", admin.delete(s"/api/v1/users/$id").body)
    // After deletion the lookup by id answers with an empty body rather than an error status.
    assertEquals("", admin.get(s"/api/v1/users/$id").body)
  }

  @Test def refusals(): Unit = {
    val user = Projects.newUser(admin, "plain@test.local")
    // Creating a user whose email already exists is refused with status 500 and "User already
    // exists".
    val dup = admin.post("/api/v1/users", json(Map("email" -> "plain@test.local", "name" -> "x", "password" -> "p")))
    assertTrue(dup.status == 500 && dup.body.contains("User already exists"), dup.body)
    // The plain user's own client is refused on the admin-only list with status 500, not 401 or
    // 403.
    assertEquals(500, user.get("/api/v1/users").status) // not an admin
    // The admin disabling their own record must not succeed; only an answer other than 1 is
    // checked.
    assertNotEquals("1", put("/api/v1/users/disabled", member(Admin), "disabled" -> true).body)
    Projects.create(user, "owned")
    // Once the user owns the project made above, deleting them is refused with 500 and a message
    // giving the count of owned projects.
    val del = admin.delete(s"/api/v1/users/${member("plain@test.local").get("id").asLong}")
    assertTrue(del.status == 500 && del.body.contains("owns 1 project"), del.body)
  }

  @Test def whitelist(): Unit = {
    // Adds one full address and one bare domain; the answer is the number of entries sent, 2.
    assertEquals("2", admin.post("/api/v1/users/whitelist", json(List("a@wl.test", "wl.example"))).body)
    val all = admin.get("/api/v1/users/whitelist").json.elements().asScala.map(_.asText).toSet
    // Only containment is checked, so other entries already in the whitelist do not fail the test.
    assertTrue(Set("a@wl.test", "wl.example").subsetOf(all), all.toString)
  }
}
