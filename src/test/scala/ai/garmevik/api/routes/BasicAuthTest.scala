package ai.garmevik.api.routes

import ai.garmevik.api.TestApi._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Area 2: password sign-in (J3), magic code (J4), sign-up (J5), API key (J6), password (J7), sign-out (J9). */
class BasicAuthTest {
  private val Auth = "/api/v1/auth/basic"

  /** The newest mail sent to `to` (waits for it), and the 6-digit code it carries. */
  private def mailTo(to: String, after: Int): (stubs.mail.Mail, String) = {
    val deadline = System.currentTimeMillis() + 10000
    def mine = smtp.received().filter(_.to.contains(to))
    while (mine.size <= after && System.currentTimeMillis() < deadline) Thread.sleep(100)
    val mail = mine.drop(after).headOption.getOrElse(fail(s"no mail to $to"))
    (mail, "\\d{6}".r.findFirstIn(mail.subject).getOrElse(fail(mail.subject)))
  }
  private def mailCount(to: String) = smtp.received().count(_.to.contains(to))

  private def body(email: String, password: String, magic: String = null, encoded: String = null, name: String = null) =
    json(Map("email" -> email, "password" -> password, "magic" -> magic, "encoded" -> encoded, "name" -> name))

  /** J5: sign-up start mails a code; finish with it creates the member and opens a session. */
  private def signUp(email: String, password: String): Client = {
    baseUrl
    val before = mailCount(email)
    val c = new Client
    val start = c.post(s"$Auth/signup/start", body(email, password, name = "New User"))
    assertEquals(200, start.status, start.body)
    val (_, code) = mailTo(email, before)
    val finish = c.post(s"$Auth/signup/finish", body(email, password, code, start.json.asText))
    assertEquals(200, finish.status, finish.body)
    assertEquals(email, finish.json.get("email").asText)
    assertTrue(c.cookie("_sessiondata").isDefined)
    c
  }

  @Test
  def signUpWithTheMailedCode(): Unit = {
    val c = signUp("ann@example.com", "pw-ann")
    assertEquals(200, c.get("/api/v1/projects").status)
    assertEquals(200, new Client().signIn("ann@example.com", "pw-ann").status)
    // A second sign-up of the same email is refused
    assertEquals(500, new Client().post(s"$Auth/signup/start", body("ann@example.com", "x")).status)
  }

  @Test
  def signUpFinishRefusesAWrongCode(): Unit = {
    baseUrl
    val c = new Client
    val start = c.post(s"$Auth/signup/start", body("wrong@example.com", "pw"))
    assertEquals(200, start.status, start.body)
    val finish = c.post(s"$Auth/signup/finish", body("wrong@example.com", "pw", "000000", start.json.asText))
    assertEquals(500, finish.status)
    assertEquals(500, new Client().signIn("wrong@example.com", "pw").status)
    assertTrue(c.cookie("_sessiondata").isEmpty)
  }

  @Test
  def signUpOutsideTheWhitelistIsRefused(): Unit = {
    val admin = signedIn()
    assertEquals(200, admin.post("/api/v1/users/whitelist", json(Seq("example.com"))).status)
    try {
      val before = smtp.received().size
      val start = new Client().post(s"$Auth/signup/start", body("eve@elsewhere.org", "pw"))
      assertEquals(500, start.status)
      assertTrue(start.body.contains("not whitelisted"), start.body)
      assertEquals(before, smtp.received().size)
    } finally admin.post("/api/v1/users/whitelist", json(Seq.empty[String]))
  }

  /** J4 and the template resource: the magic-code mail is rendered from scalate/magic-login.mustache. */
  @Test
  def magicCodeMailIsRenderedFromTheTemplate(): Unit = {
    val email = "magic@example.com"
    baseUrl
    val before = mailCount(email)
    val r = new Client().get(s"$Auth/magic?email=$email")
    assertEquals(200, r.status, r.body)
    assertFalse(r.json.asText.isEmpty)
    val (mail, code) = mailTo(email, before)
    assertEquals(s"Your verification code: $code", mail.subject)
    assertTrue(mail.body.contains(s"Hello $email"), mail.body)
    assertTrue(mail.body.contains("expires in 10 minutes"), mail.body)
    assertFalse(mail.body.contains("{{"), mail.body)
  }

  /** J3 with a magic code: the mailed code resets the password. */
  @Test
  def magicCodeResetsThePassword(): Unit = {
    val email = "reset@example.com"
    signUp(email, "old-pw")
    val before = mailCount(email)
    val c = new Client
    val encoded = c.get(s"$Auth/magic?email=$email").json.asText
    val (_, code) = mailTo(email, before)
    assertEquals(500, c.post(s"$Auth/signin", body(email, "new-pw", "111111", encoded)).status)
    assertEquals(200, c.post(s"$Auth/signin", body(email, "new-pw", code, encoded)).status)
    assertEquals(500, new Client().signIn(email, "old-pw").status)
    assertEquals(200, new Client().signIn(email, "new-pw").status)
  }

  /** J3: a wrong password is refused, and max-failures of them lock the account. */
  @Test
  def wrongPasswordsLockTheAccount(): Unit = {
    val email = "lock@example.com"
    signUp(email, "right")
    val c = new Client
    val wrong = c.signIn(email, "wrong")
    assertEquals(500, wrong.status)
    assertTrue(c.cookie("_sessiondata").isEmpty)
    (2 to 5).foreach(_ => c.signIn(email, "wrong"))
    val locked = c.signIn(email, "right")
    assertEquals(500, locked.status)
    assertTrue(locked.body.contains("locked"), locked.body)
    assertEquals(500, c.signIn("nobody@example.com", "x").status)
  }

  /** J6: the member's API token opens a session; an unknown one does not. */
  @Test
  def apiKeySignIn(): Unit = {
    val token = signUp("tok@example.com", "pw-tok").post("/api/v1/user/token").json.asText
    val c = new Client
    val r = c.send("POST", s"$Auth/api-key-signin", headers = Seq("Authorization" -> s"Bearer $token"))
    assertEquals(200, r.status, r.body)
    assertEquals("tok@example.com", r.json.get("email").asText)
    assertEquals(200, c.get("/api/v1/projects").status)
    val bad = new Client().send("POST", s"$Auth/api-key-signin", headers = Seq("Authorization" -> "Bearer nope"))
    assertEquals(500, bad.status)
  }

  /** J7: a member changes its own password, and only its own. */
  @Test
  def changeOwnPassword(): Unit = {
    val c = signUp("pat@example.com", "first")
    def change(email: String, oldPw: String, newPw: String) =
      c.post("/api/v1/auth/password", json(Map("email" -> email, "old_password" -> oldPw, "new_password" -> newPw)))
    assertEquals(500, change(Admin, AdminPassword, "hijacked").status)
    assertEquals(200, new Client().signIn(Admin, AdminPassword).status)
    assertEquals(500, change("pat@example.com", "not-the-old", "second").status)
    val ok = change("pat@example.com", "first", "second")
    assertEquals(200, ok.status, ok.body)
    assertEquals(200, new Client().signIn("pat@example.com", "second").status)
    assertEquals(401, new Client().post("/api/v1/auth/password", "{}").status)
  }

  /** J9: sign-out drops the session cookies, so the session routes refuse the client afterwards. */
  @Test
  def signOut(): Unit = {
    val c = signedIn()
    val r = c.get("/api/v1/auth/signout")
    assertEquals(200, r.status, r.body)
    assertTrue(c.cookie("_sessiondata").isEmpty)
    assertEquals(401, c.get("/api/v1/projects").status)
    val redirect = signedIn().get("/api/v1/auth/redirect/signout")
    assertEquals(307, redirect.status)
    assertEquals(Some("/"), redirect.header("Location"))
  }

  /** Issue "missing routes" item 5: auth/basic/signout is reachable. Issue 14: signup/demo-finish is not mounted,
   *  so a mailed magic code opens no session of the built-in admin. */
  @Test
  def basicSignOutIsReachableAndDemoFinishIsNot(): Unit = {
    val c = signedIn()
    val out = c.post(s"$Auth/signout")
    assertEquals(307, out.status)
    assertEquals(Some("/"), out.header("Location"))
    assertTrue(c.cookie("_sessiondata").isEmpty)

    val email = "demo@example.com"
    val before = mailCount(email)
    val encoded = c.get(s"$Auth/magic?email=$email").json.asText
    val (_, code) = mailTo(email, before)
    assertNotEquals(200, c.post(s"$Auth/signup/demo-finish", body(email, "", code, encoded)).status)
    assertTrue(c.cookie("_sessiondata").isEmpty)
    assertEquals(401, c.get("/api/v1/projects").status)
  }

  /** Issue 14: the seeded admin's token is not empty, so an empty API key signs no one in (no test here renews it). */
  @Test
  def emptyApiKeyIsRefused(): Unit = {
    baseUrl
    assertEquals(401, new Client().send("GET", "/docs", headers = Seq("apiKey" -> "")).status)
    assertEquals(500, new Client().send("POST", s"$Auth/api-key-signin", headers = Seq("Authorization" -> "Bearer  =")).status)
  }
}
