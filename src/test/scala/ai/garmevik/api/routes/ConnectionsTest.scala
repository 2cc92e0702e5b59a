/*
 * Tests the settings routes for connections, connection templates, DuckDB secrets and platform
 * settings, all on one project opened lazily through AreaProject and shared by every test.
 * Connections are posted as JSON with a type and options, mostly built by the duckdb helper. Each
 * is then checked in the listing and in the project's metadata files, read from disk through
 * p.read. The quota file and the DuckDB secret are removed in finally blocks, because the project
 * is shared and leftovers would change later tests.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.json
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestInstance.Lifecycle

import java.nio.file.Files

/** Area 11: connections, connection templates and DuckDB secrets (J32), platform settings (J36). */
@TestInstance(Lifecycle.PER_CLASS)
class ConnectionsTest {
  import AreaProject.S
  /**
   * Opened on first use. With the PER_CLASS lifecycle, one project serves every test of the class.
   */
  lazy val p: AreaProject.Opened = AreaProject.open("conns")

  /**
   * A JDBC connection body using the DuckDB driver, with only the url varying between tests.
   */
  private def duckdb(url: String) =
    json(Map("type" -> "JDBC", "options" -> Map("url" -> url, "driver" -> "org.duckdb.DuckDBDriver")))

  @Test
  def connectionIsSavedWithEnvVarsSubstitutedAndDeleted(): Unit = {
    val c = p.client
    val dbFile = TestApi.root.resolve("conn-test.db").toString
    // The default env, None, gets MY_DB, so the placeholder in the url below has a value to
    // resolve to.
    assertEquals(200, c.post(s"$S/env/None", json(Map("version" -> 1, "env" -> Map("MY_DB" -> dbFile)))).status)
    assertEquals(200, c.post(s"$S/connections/mine", duckdb("jdbc:duckdb:{{MY_DB}}")).status)
    // The saved application file keeps the placeholder, not the substituted path.
    assertTrue(p.read("metadata/application.sl.yml").contains("{{MY_DB}}"))

    val raw = c.get(s"$S/connections").json.path("mine").path("options")
    assertEquals("jdbc:duckdb:{{MY_DB}}", raw.path("url").asText())
    // The listing adds a user/password authenticator that the posted body never had.
    assertEquals("user/password", raw.path("authenticator").asText())
    // With ducks=duckdb the listing resolves the placeholder: for a db file at /x/conn-test.db the
    // url reads jdbc:duckdb:/x/conn-test.db.
    val resolved = c.get(s"$S/connections?ducks=duckdb").json.path("mine").path("options")
    assertEquals(s"jdbc:duckdb:$dbFile", resolved.path("url").asText())

    assertEquals(200, c.post(s"$S/connections/mine/test", duckdb("jdbc:duckdb:{{MY_DB}}")).status)
    // An unknown JDBC driver makes the connection test fail with a 500.
    assertEquals(500, c.post(s"$S/connections/bad/test", duckdb("jdbc:nosuchdriver:x")).status)

    assertEquals(200, c.delete(s"$S/connections/mine").status)
    assertFalse(c.get(s"$S/connections").json.has("mine"))
  }

  @Test
  def savedConnectionIsTestedAsListedWithItsEncryptedPassword(): Unit = {
    val c = p.client
    val pg = Map("url" -> "jdbc:postgresql://localhost:5432/garmevik", "driver" -> "org.postgresql.Driver",
      "user" -> "garmevik", "password" -> "garmevik")
    assertEquals(200, c.post(s"$S/connections/pg", json(Map("type" -> "JDBC", "options" -> pg))).status)
    val listed = c.get(s"$S/connections").json.path("pg")
    // The listing sends the password back encrypted, with an ENC: prefix, not as posted.
    assertTrue(listed.path("options").path("password").asText().startsWith("ENC:"), listed.toString)
    // The listed form, with its encrypted password, is sent back as is, so the test route must
    // accept an encrypted password.
    val r = c.post(s"$S/connections/pg/test", listed.toString)
    assertEquals(200, r.status, r.body)
  }

  @Test
  def eachConnectionKeepsItsOwnServiceAccountKey(): Unit = {
    val c = p.client
    // The key's project_id is the only difference between the two connections, so the stored key
    // file tells them apart.
    def bq(projectId: String) = json(Map("type" -> "BQ", "options" -> Map(
      "jsonKeyDecoded" -> json(Map("type" -> "service_account", "project_id" -> projectId)))))
    assertEquals(200, c.post(s"$S/connections/bq1", bq("p1")).status)
    assertEquals(200, c.post(s"$S/connections/bq2", bq("p2")).status)
    val keyFile = c.get(s"$S/connections").json.path("bq1").path("options").path("jsonKeyfile").asText()
    // bq1's key file still holds p1 after bq2 was saved, so saving one connection does not
    // overwrite another's key.
    assertTrue(p.read(s"metadata/keys/$keyFile").contains("\"p1\""), keyFile)
  }

  @Test
  def connectionIsRefusedWhenTheUserIsOverQuota(): Unit = {
    // Written beside the project folder, in the owner's folder, so it counts toward the user's
    // disk usage.
    val big = p.root.getParent.resolve("big.bin")
    Files.write(big, Array.fill[Byte](51 * 1024 * 1024)(1))
    try {
      val r = p.client.post(s"$S/connections/quota", duckdb("jdbc:duckdb:"))
      assertNotEquals(200, r.status)
      // The refused connection is not written to the application file.
      assertFalse(p.read("metadata/application.sl.yml").contains("quota"))
    } finally Files.delete(big)
  }

  @Test
  def templatesGiveConnectionsAndTheirVariables(): Unit = {
    val c = p.client
    val templates = c.get(s"$S/connection-templates").json
    assertTrue(templates.has("postgresql") && templates.has("duckdb"))
    assertTrue(c.get(s"$S/connection-templates/duckdb/vars").json.path("env").has("DUCKDB_PATH"))
    // An unknown template name gives a 500.
    assertEquals(500, c.get(s"$S/connection-templates/nosuch/vars").status)
  }

  @Test
  def duckDbSecretsAreCreatedAndListed(): Unit = {
    val c = p.client
    val create = "CREATE OR REPLACE PERSISTENT SECRET t3_secret (TYPE http, BEARER_TOKEN 'tok')"
    // The statement is sent as raw SQL with a text/plain body, not as JSON.
    val r = c.send("POST", s"$S/duckdb-secrets", create, "text/plain")
    try {
      assertEquals(200, r.status, r.body)
      assertTrue(c.get(s"$S/duckdb-secrets").body.contains("t3_secret"))
    } finally c.send("POST", s"$S/duckdb-secrets", "DROP PERSISTENT SECRET IF EXISTS t3_secret", "text/plain")
  }

  @Test
  def platformIsSavedRedactedAndDeleted(): Unit = {
    val c = p.client
    // With no platform saved, the account reads empty.
    assertEquals("", c.get(s"$S/platform").json.path("sf_account").asText())
    val platform = Map("sf_account" -> "acme", "sf_client_id" -> "client-id-123456", "sf_client_secret" -> "secret-abcdef-123456")
    // Saving answers with a count of 1.
    assertEquals(1, c.post(s"$S/platform", json(platform)).json.asInt())
    val loaded = c.get(s"$S/platform").json
    assertEquals("acme", loaded.path("sf_account").asText())
    // The stored client secret is not sent back as it was posted.
    assertNotEquals("secret-abcdef-123456", loaded.path("sf_client_secret").asText())
    assertEquals(1, c.delete(s"$S/platform").json.asInt())
    assertEquals("", c.get(s"$S/platform").json.path("sf_account").asText())
  }
}
