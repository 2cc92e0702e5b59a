// Stand-in for the OpenID Connect provider behind `auth/oidc/signin` and its callback (OidcAuthService
// reads `auth.providers.oidc.open-id-discovery-url`, then uses the discovery document's
// authorization_endpoint, token_endpoint and userinfo_endpoint through scribejava): the
// mock-oauth2-server library on a local port, issuer "default", with its interactive login form.
// The form at the authorization endpoint takes a username (becomes `sub`) and a JSON object of extra
// claims, e.g. {"email":"ann@example.com","email_verified":true,"name":"Ann"}; those claims come back
// from the userinfo endpoint. Any client id and secret are accepted.
package stubs.oidc

import no.nav.security.mock.oauth2.{MockOAuth2Server, OAuth2Config}
import stubs.{Running, StandIn}

import java.net.InetAddress

object OidcStandIn {
  val Issuer = "default"

  def main(args: Array[String]): Unit = {
    val running = start(StandIn.portArg(args, 9922))
    println(s"OIDC discovery url: ${discoveryUrl(running)}")
    StandIn.block(running, "OIDC provider stand-in")
  }

  /** port 0 picks a free port. */
  def start(port: Int): Running = {
    val server = new MockOAuth2Server(new OAuth2Config(true))
    server.start(InetAddress.getByName("localhost"), port)
    new Running(server.baseUrl().port(), () => server.shutdown())
  }

  def discoveryUrl(running: Running): String = s"${running.url}/$Issuer/.well-known/openid-configuration"
}
