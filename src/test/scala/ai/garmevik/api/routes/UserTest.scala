/*
 * Exercises the user endpoints against a running test API: details of the signed-in admin, refusal
 * without a session, the disk quota, and creating then revoking an API token. With the PER_CLASS
 * lifecycle one instance runs every test, so the lazily signed-in admin client is made once and
 * shared. The quota test places a large file in the admin's project folder and deletes it in a
 * finally block, so the upload after it, and later tests, no longer see the quota full.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{Test, TestInstance}

import java.io.RandomAccessFile
import java.nio.file.Files

/** Area 5: current user details, disk quota and API token (J12–J14). */
@TestInstance(Lifecycle.PER_CLASS)
class UserTest {
  /**
   * Lazy, so sign-in happens on first use; every test of this single class instance then reuses
   * the same client.
   */
  lazy val admin: Client = signedIn()

  @Test def detailsOfTheSignedInUser(): Unit = {
    val r = admin.get("/api/v1/user/details")
    assertEquals(200, r.status, r.body)
    assertEquals(Admin, r.json.get("email").asText)
    assertEquals("ADMIN", r.json.get("access").asText)
    assertTrue(r.header("Set-Cookie").exists(_.startsWith("_sessiondata=")))
  }

  @Test def withoutSessionIsUnauthorized(): Unit =
    // A fresh Client carries no session cookie, so the same route must answer 401.
    assertEquals(401, new Client().get("/api/v1/user/details").status)

  @Test def quotaRefusesWritesPastTheLimit(): Unit = {
    val id = Projects.userId(admin)
    // The folder is named by the admin's user id and created if missing, so the file counts toward
    // that user's usage.
    val big = Files.createDirectories(TestApi.projectsRoot.resolve(id.toString)).resolve("big.bin")
    val f = new RandomAccessFile(big.toFile, "rw") // DiskUtils sums File.length, so a sparse file counts
    // 51 * 1024 * 1024 bytes is one step past the limit of 50 asserted below, so usage reaches at
    // least 51 and the percentage at least 100; setLength sizes the file without writing its
    // bytes.
    try f.setLength(51L * 1024 * 1024) finally f.close()
    try {
      assertEquals("50", admin.get("/api/v1/user/disk-usage-limit").body)
      assertTrue(admin.get("/api/v1/user/disk-usage").body.toLong >= 51)
      assertTrue(admin.get("/api/v1/user/disk-usage-percentage").body.toLong >= 100)
      // With the quota exceeded, the upload must be refused with status 500 and a "Not enough
      // space" message.
      val r = admin.upload("/api/v1/projects/1/upload", "file", "p.zip", Projects.zip("metadata/a.txt" -> "a"))
      assertEquals(500, r.status)
      assertTrue(r.body.contains("Not enough space"), r.body)
    } finally Files.delete(big)
    // After the delete the same upload must no longer hit the quota; only the message is checked,
    // not the status.
    val after = admin.upload("/api/v1/projects/1/upload", "file", "p.zip", Projects.zip("metadata/a.txt" -> "a"))
    assertFalse(after.body.contains("Not enough space"), after.body)
  }

  @Test def apiTokenCreatedThenRevoked(): Unit = {
    val user = Projects.newUser(admin, "token@test.local")
    // The token endpoint answers with a JSON string, read here with asText.
    val token = user.post("/api/v1/user/token").json.asText
    assertTrue(token.startsWith("sl_token:"), token)
    // A def, so each call signs in from a new, cookie-less Client with the token as a Bearer
    // header.
    def keySignIn() = new Client().send("POST", "/api/v1/auth/basic/api-key-signin", headers = Seq("Authorization" -> s"Bearer $token"))
    assertEquals(200, keySignIn().status)
    // Revoking answers with an empty JSON string.
    assertEquals("\"\"", user.delete("/api/v1/user/token").body)
    // After revocation the same token must no longer sign in; any status other than 200 passes.
    assertNotEquals(200, keySignIn().status)
  }
}
