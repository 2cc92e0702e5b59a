package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi._
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.http.{HttpRequest, HttpResponse}
import java.net.{URI, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8

/**
 * Area 3: sign-in through OAuth/OIDC (J8, against the OIDC stand-in; Google, GitHub and Azure up to
 * their redirect), Snowflake OAuth (J10) and the native-app token (J11), error paths only.
 */
class ExternalAuthTest {
  ExternalAuthTest.cloudMode

  /** Follows the sign-in redirect to the OIDC stand-in, signs in there with these claims, and returns the callback's answer. */
  def oidcSignIn(c: Client, user: String, claims: Map[String, Any], back: Option[Client] = None): Res = {
    val signin = c.get("/api/v1/auth/oidc/signin")
    assertEquals(307, signin.status, signin.body)
    val authorize = signin.header("Location").get
    assertTrue(authorize.startsWith(oidc.url), authorize)
    val form = s"username=$user&claims=${URLEncoder.encode(json(claims), UTF_8)}"
    val login = c.http.send(
      HttpRequest.newBuilder(URI.create(authorize)).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
      HttpResponse.BodyHandlers.ofString()
    )
    val callback = login.headers().firstValue("Location").orElseThrow()
    assertTrue(callback.startsWith(s"$baseUrl/api/v1/auth/oidc/callback?"), callback)
    back.getOrElse(c).get(callback.stripPrefix(baseUrl))
  }

  @Test
  def oidcSignInCreatesTheMemberAndOpensASession(): Unit = {
    val c = new Client
    val r = oidcSignIn(c, "olga", Map("email" -> "olga@example.com", "email_verified" -> true, "name" -> "Olga"))
    assertEquals(307, r.status, r.body)
    assertEquals(Some(s"$baseUrl?login=success"), r.header("Location"))
    assertEquals(200, c.get("/api/v1/projects").status)
    val users = signedIn().get("/api/v1/users")
    assertTrue(users.body.contains("olga@example.com"), users.body)
  }

  /** The callback signs in only the browser that began the sign-in. */
  @Test
  def oidcCallbackNeedsTheStateOfItsSignIn(): Unit = {
    val other = new Client
    val r = oidcSignIn(new Client, "vic", Map("email" -> "vic@example.com", "email_verified" -> true), Some(other))
    assertEquals(500, r.status, r.body)
    assertTrue(other.cookie("_sessiondata").isEmpty)
  }

  @Test
  def oidcSignInRefusesAnUnverifiedEmail(): Unit = {
    val c = new Client
    val r = oidcSignIn(c, "uma", Map("email" -> "uma@example.com", "email_verified" -> false))
    assertEquals(500, r.status)
    assertTrue(c.cookie("_sessiondata").isEmpty)
    assertFalse(signedIn().get("/api/v1/users").body.contains("uma@example.com"))
  }

  /** Google, GitHub and Azure: the sign-in sends the browser to the provider with our client id and callback. */
  @Test
  def providerSignInRedirects(): Unit = {
    Seq("google" -> "google.com", "github" -> "github.com", "azure" -> "microsoftonline.com").foreach { case (p, host) =>
      val r = new Client().get(s"/api/v1/auth/$p/signin")
      assertEquals(307, r.status, r.body)
      val location = URLDecoder.decode(r.header("Location").get, UTF_8)
      assertTrue(URI.create(r.header("Location").get).getHost.endsWith(host), location)
      assertTrue(location.contains(s"client_id=$p-client"), location)
      assertTrue(location.contains(s"redirect_uri=$baseUrl/api/v1/auth/$p/callback"), location)
    }
  }

  /** J10: without a Snowflake application row the sign-in fails rather than redirecting. */
  @Test
  def snowflakeSignInNeedsTheApplication(): Unit = {
    val r = new Client().get("/api/v1/auth/snowflake/signin")
    assertEquals(500, r.status)
    assertTrue(r.body.contains("Snowflake Application not found"), r.body)
  }

  /** J11: the token sign-in needs both ingress headers. */
  @Test
  def snowflakeTokenNeedsBothIngressHeaders(): Unit = {
    val none = new Client().get("/api/v1/auth/snowflake/token")
    assertEquals(500, none.status)
    assertTrue(none.body.contains("Sf-Context-Current-User header not found"), none.body)
    val c = new Client
    val one = c.send("GET", "/api/v1/auth/snowflake/token", headers = Seq("Sf-Context-Current-User" -> "sam"))
    assertEquals(500, one.status)
    assertTrue(one.body.contains("Both Sf-Context-Current-User and Sf-Context-Current-User-Token"), one.body)
    assertTrue(c.cookie("_sessiondata").isEmpty)
  }
}

object ExternalAuthTest {
  /** api-mode ALL (external sign-in on), the front url and provider client ids, set before the service starts. */
  lazy val cloudMode: Unit = {
    TestApi.configured
    System.setProperty("api.api-mode", "ALL")
    System.setProperty("api.http.front-url", s"http://127.0.0.1:${System.getProperty("api.http.port")}")
    Seq("google", "github", "azure").foreach { p =>
      System.setProperty(s"api.auth.providers.$p.client-id", s"$p-client")
      System.setProperty(s"api.auth.providers.$p.client-secret", s"$p-secret")
    }
    ConfigFactory.invalidateCaches()
    TestApi.baseUrl
  }
}
