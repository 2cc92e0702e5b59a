/*
 * Exercises the model layer's database code directly, without HTTP, against a PostgreSQL database
 * created for one run of this class. The PER_CLASS lifecycle creates one instance and lets
 * @BeforeAll and @AfterAll be instance methods: migrate creates the database, points the settings
 * at it through system properties, clears the config cache and runs SlkDatabase.init, and drop
 * removes it once every test has finished. The tests share that database and remove nothing they
 * add, so counts are taken relative to values read earlier, as the login test does.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.nio.file.Files
import java.sql.DriverManager
import java.time.LocalDate

/**
 * The API database on the local PostgreSQL server (role and database garmevik, as .ci/run sets
 * them up). Each run migrates a database of its own, dropped at the end.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SlkDatabaseTest {
  private val serverUrl = "jdbc:postgresql://localhost:5432/"
  /**
   * The millisecond suffix gives each run its own database name.
   */
  private val dbName = s"garmevik_test_${System.currentTimeMillis()}"

  /**
   * Connects to the administrative database, because CREATE and DROP DATABASE cannot target the
   * database the session is using.
   */
  private def admin(sql: String): Unit = {
    val conn = DriverManager.getConnection(serverUrl + "garmevik", "garmevik", "garmevik")
    try conn.createStatement().execute(sql)
    finally conn.close()
  }

  @BeforeAll
  def migrate(): Unit = {
    admin(s"CREATE DATABASE $dbName")
    // The properties and the cache reset must come before SlkDatabase.init so the settings it
    // loads see the new url and the temporary projects root.
    System.setProperty("api.jdbc-options.url", serverUrl + dbName)
    System.setProperty("api.projects-root", Files.createTempDirectory("garmevik-projects").toString)
    ConfigFactory.invalidateCaches()
    SlkDatabase.init()
  }

  @AfterAll
  def drop(): Unit = admin(s"DROP DATABASE IF EXISTS $dbName WITH (FORCE)")

  @Test
  def migrationSeedsTheLocalAdmin(): Unit = {
    // Fails if the settings were loaded earlier in this JVM with another url.
    assertTrue(SlkApiSettings.apiConfig.jdbcOptions.url.endsWith(dbName))
    val admin = SlkMember.byEmail("admin@localhost.local")
    assertEquals(Some(SlkUserAccess.ADMIN), admin.map(_.access))
    assertTrue(SlkMemberPassword.byIdAndPassword(admin.get.id, "admin").isDefined)
  }

  @Test
  def memberWithPasswordIsFoundByEmail(): Unit = {
    // The id passed is -1; the stored id is read back through byEmail and not taken from the
    // argument.
    assertTrue(SlkMember.create(SlkMember(-1, "Jane", "jane@example.com", SlkUserAccess.WRITE, registered = true, "tok-jane")))
    val member = SlkMember.byEmail("jane@example.com").get
    assertTrue(SlkMemberPassword.register(SlkMemberPassword(member.id, "s3cret!", 0, locked = false)))
    assertTrue(SlkMemberPassword.byIdAndPassword(member.id, "s3cret!").isDefined)
    assertTrue(SlkMemberPassword.byIdAndPassword(member.id, "wrong").isEmpty)
    (1 to 2).foreach(_ => SlkMemberPassword.increaseFailures(member.id))
    assertEquals(Some(2), SlkMemberPassword.byId(member.id).map(_.failures))
    assertEquals(Some(member.id), SlkMember.byToken("tok-jane").map(_.id))
  }

  @Test
  def projectIsListedForItsOwner(): Unit = {
    SlkMember.create(SlkMember(-1, "Owner", "owner@example.com", SlkUserAccess.WRITE, registered = true, ""))
    val owner = SlkMember.byEmail("owner@example.com").get
    val project = SlkProject(
      id = -1,
      code = "code-owner-1",
      name = "sales",
      description = "Sales data",
      repository = "",
      pat = None,
      owner = owner.id,
      owner_email = owner.email,
      access = SlkProjectAccess.ADMIN,
      airflow_role = "DEV:OP,STAGING:OP,PROD:OP"
    )
    assertTrue(SlkProject.create(project))
    val listed = SlkProject.byOwner(owner.id, active = true)
    assertEquals(List(("code-owner-1", "sales", owner.email)), listed.map(p => (p.code, p.name, p.owner_email)))
    assertEquals(1L, SlkProject.count(owner.id, active = true))
    // a master with two invites is renamed in both
    List("a@example.com", "b@example.com").foreach { invited =>
      SlkProjectInvite.create(SlkProjectInvite(owner.email, invited, 42, SlkProjectAccess.READ, "DEV:VIEWER,STAGING:VIEWER,PROD:VIEWER", SlkInviteStatus.PENDING))
    }
    assertTrue(SlkProjectInvite.updateNameAndDescriptionForMaster(42, "sales2", "Renamed"))
  }

  @Test
  def whitelistAndLoginLogAreReadBack(): Unit = {
    assertTrue(SlkWhitelist.isValid("anyone@anywhere.org"))
    // "Example.com" and "example.com" count as one entry, so three inputs store 2, and all()
    // returns the domain in lower case.
    assertEquals(2, SlkWhitelist.insertAll(Seq("Example.com", "bob@other.org", "example.com")))
    assertEquals(Set("example.com", "bob@other.org"), SlkWhitelist.all().map(_.emailOrDomain).toSet)
    assertTrue(SlkWhitelist.isValid("alice@example.com"))
    assertTrue(SlkWhitelist.isValid("bob@other.org"))
    // A listed domain admits any address in it, while a listed full address admits only that
    // address.
    assertFalse(SlkWhitelist.isValid("eve@other.org"))
    // an email listed with its domain; a replacement that fails keeps the list
    assertEquals(2, SlkWhitelist.insertAll(Seq("example.com", "alice@example.com")))
    assertTrue(SlkWhitelist.isValid("alice@example.com"))
    // An entry of 400 characters makes the insert throw, and the next assertion shows the list
    // stored just before is unchanged.
    assertThrows(classOf[Exception], () => SlkWhitelist.insertAll(Seq("new.org", "x" * 400)))
    assertEquals(Set("example.com", "alice@example.com"), SlkWhitelist.all().map(_.emailOrDomain).toSet)

    val today = LocalDate.now()
    // Reading the count first keeps the check correct when other logins are already stored.
    val before = SlkLogin.countByMonthAndYear(today.getMonthValue, today.getYear)
    assertTrue(SlkLogin.log("jane@example.com"))
    assertEquals(before + 1, SlkLogin.countByMonthAndYear(today.getMonthValue, today.getYear))
    assertTrue(SlkLogin.count() >= 1)
    assertEquals(Some("jane@example.com"), SlkLogin.byEmail("jane@example.com").map(_.email))
  }
}
