// Stand-in for com.softwaremill.pekko-http-session:core_2.13 (package com.softwaremill.pekkohttpsession), which the
// registry here does not serve. Only what SessionData, CookieUtils, MagicService, BasicAuthService, GeneratorService,
// SlkApiSettings and MainRoutes call: SessionConfig.fromConfig (keys under pekko.http.session), the session
// serializers, BasicSessionEncoder (HMAC-SHA256 signature with the server secret, AES-GCM encryption when
// encrypt-data is set), SessionManager, SessionOptions and SessionDirectives.requiredSession.
package com.softwaremill.pekkohttpsession

import com.typesafe.config.{Config, ConfigFactory}
import org.apache.pekko.http.scaladsl.model.headers.SameSite
import org.apache.pekko.http.scaladsl.server.{AuthorizationFailedRejection, Directive1, Directives}

import java.net.{URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.{MessageDigest, SecureRandom}
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}
import javax.crypto.Mac
import scala.util.Try

case class CookieConfig(
  name: String,
  domain: Option[String],
  path: Option[String],
  secure: Boolean,
  httpOnly: Boolean,
  sameSite: Option[SameSite]
)

/** Settings of the session cookie and of its encoding. */
case class SessionConfig(
  serverSecret: String,
  sessionCookieConfig: CookieConfig,
  sessionMaxAgeSeconds: Option[Long],
  sessionEncryptData: Boolean
)

object SessionConfig {

  /** Reads `pekko.http.session.*`: server-secret (required, at least 64 characters), max-age (a duration, or
    * "none"/"infinite"; default 7 days), encrypt-data (default false) and cookie.{name, domain, path, secure,
    * http-only, same-site} (defaults "_sessiondata", none, "/", false, true, none).
    */
  def fromConfig(config: Config = ConfigFactory.load()): SessionConfig = {
    val c = if (config.hasPath("pekko.http.session")) config.getConfig("pekko.http.session") else ConfigFactory.empty()
    def str(path: String): Option[String] =
      if (c.hasPath(path)) Some(c.getString(path)).map(_.trim).filter(v => v.nonEmpty && v != "none") else None
    def bool(path: String, default: Boolean): Boolean = if (c.hasPath(path)) c.getBoolean(path) else default

    val secret = str("server-secret").getOrElse(
      throw new IllegalArgumentException("pekko.http.session.server-secret must be set")
    )
    require(secret.length >= 64, "pekko.http.session.server-secret must be at least 64 characters long")

    val maxAge: Option[Long] =
      if (!c.hasPath("max-age")) Some(7L * 24 * 60 * 60)
      else
        c.getString("max-age").trim.toLowerCase match {
          case "none" | "infinite" | "inf" | "" => None
          case _                                => Some(c.getDuration("max-age", TimeUnit.SECONDS))
        }

    val sameSite = str("cookie.same-site").map(_.toLowerCase).map {
      case "strict" => SameSite.Strict
      case "lax"    => SameSite.Lax
      case "none"   => SameSite.None
      case other    => throw new IllegalArgumentException(s"pekko.http.session.cookie.same-site: unknown value $other")
    }

    SessionConfig(
      serverSecret = secret,
      sessionCookieConfig = CookieConfig(
        name = str("cookie.name").getOrElse("_sessiondata"),
        domain = str("cookie.domain"),
        path = str("cookie.path").orElse(Some("/")),
        secure = bool("cookie.secure", default = false),
        httpOnly = bool("cookie.http-only", default = true),
        sameSite = sameSite
      ),
      sessionMaxAgeSeconds = maxAge,
      sessionEncryptData = bool("encrypt-data", default = false)
    )
  }
}

/** Turns a session value into its raw form (R) and back. */
trait SessionSerializer[T, R] {
  def serialize(t: T): R
  def deserialize(r: R): Try[T]
}

object SessionSerializer {

  /** `k1=v1&k2=v2`, keys and values URL-encoded. */
  implicit def mapToStringSessionSerializer: SessionSerializer[Map[String, String], String] =
    new SessionSerializer[Map[String, String], String] {
      private def enc(s: String) = URLEncoder.encode(s, UTF_8)
      private def dec(s: String) = URLDecoder.decode(s, UTF_8)

      override def serialize(t: Map[String, String]): String =
        t.map { case (k, v) => s"${enc(k)}=${enc(v)}" }.mkString("&")

      override def deserialize(r: String): Try[Map[String, String]] = Try {
        if (r.isEmpty) Map.empty[String, String]
        else
          r.split("&")
            .map { kv =>
              val i = kv.indexOf('=')
              if (i < 0) throw new IllegalArgumentException(s"Malformed session entry: $kv")
              dec(kv.substring(0, i)) -> dec(kv.substring(i + 1))
            }
            .toMap
      }
    }
}

/** Serializes T through an intermediate value V that has its own serializer. */
class SingleValueSessionSerializer[T, V, R](toValue: T => V, fromValue: V => Try[T])(implicit
  valueSerializer: SessionSerializer[V, R]
) extends SessionSerializer[T, R] {
  override def serialize(t: T): R = valueSerializer.serialize(toValue(t))
  override def deserialize(r: R): Try[T] = valueSerializer.deserialize(r).flatMap(fromValue)
}

/** A decoded session: the value, its expiry time (epoch millis) if any, and whether the signature was valid. */
case class DecodeResult[T](t: T, expires: Option[Long], signatureMatches: Boolean) {
  def isExpired(nowMillis: Long): Boolean = expires.exists(_ < nowMillis)
}

trait SessionEncoder[T] {
  def encode(t: T, nowMillis: Long, config: SessionConfig): String
  def decode(s: String, config: SessionConfig): Try[DecodeResult[T]]
}

/** Encoded form: `<signature>-<payload>`, where the payload is `<expiry millis or empty>-<serialized value>`, or, with
  * encrypt-data, the hex of IV + AES-GCM ciphertext of that text. The signature is the hex HMAC-SHA256 of the payload
  * keyed with the server secret.
  */
class BasicSessionEncoder[T](implicit serializer: SessionSerializer[T, String]) extends SessionEncoder[T] {

  /** The serializer given in the first list: `new BasicSessionEncoder[T](serializer)` (besides
    * `new BasicSessionEncoder[T]()(serializer)` and the implicit forms).
    */
  def this(serializer: SessionSerializer[T, String])(implicit d: DummyImplicit) = this()(serializer)

  override def encode(t: T, nowMillis: Long, config: SessionConfig): String = {
    val expiry = config.sessionMaxAgeSeconds.map(s => (nowMillis + s * 1000L).toString).getOrElse("")
    val plain = s"$expiry-${serializer.serialize(t)}"
    val payload = if (config.sessionEncryptData) SessionCrypto.encrypt(plain, config.serverSecret) else plain
    s"${SessionCrypto.sign(payload, config.serverSecret)}-$payload"
  }

  override def decode(s: String, config: SessionConfig): Try[DecodeResult[T]] = Try {
    val dash = s.indexOf('-')
    if (dash < 0) throw new IllegalArgumentException("Malformed session: no signature")
    val signature = s.substring(0, dash)
    val payload = s.substring(dash + 1)
    val signatureMatches = SessionCrypto.constantTimeEquals(signature, SessionCrypto.sign(payload, config.serverSecret))
    val plain = if (config.sessionEncryptData) SessionCrypto.decrypt(payload, config.serverSecret) else payload
    val dash2 = plain.indexOf('-')
    if (dash2 < 0) throw new IllegalArgumentException("Malformed session: no expiry")
    val expiry = plain.substring(0, dash2)
    val expires = if (expiry.isEmpty) None else Some(expiry.toLong)
    DecodeResult(serializer.deserialize(plain.substring(dash2 + 1)).get, expires, signatureMatches)
  }
}

private[pekkohttpsession] object SessionCrypto {
  private val random = new SecureRandom()

  private def hex(bytes: Array[Byte]): String = bytes.map(b => f"${b & 0xff}%02X").mkString

  private def unhex(s: String): Array[Byte] = {
    if (s.length % 2 != 0) throw new IllegalArgumentException("Malformed session: odd hex length")
    s.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray
  }

  def sign(payload: String, secret: String): String = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"))
    hex(mac.doFinal(payload.getBytes(UTF_8)))
  }

  def constantTimeEquals(a: String, b: String): Boolean =
    MessageDigest.isEqual(a.getBytes(UTF_8), b.getBytes(UTF_8))

  private def key(secret: String): SecretKeySpec = {
    val digest = MessageDigest.getInstance("SHA-256").digest(("encrypt:" + secret).getBytes(UTF_8))
    new SecretKeySpec(digest.take(16), "AES")
  }

  def encrypt(plain: String, secret: String): String = {
    val iv = new Array[Byte](12)
    random.nextBytes(iv)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(128, iv))
    hex(iv ++ cipher.doFinal(plain.getBytes(UTF_8)))
  }

  /** Fails (AEADBadTagException) when the ciphertext was altered or made with another secret. */
  def decrypt(payload: String, secret: String): String = {
    val bytes = unhex(payload)
    if (bytes.length < 12 + 16) throw new IllegalArgumentException("Malformed session: ciphertext too short")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(secret), new GCMParameterSpec(128, bytes.take(12)))
    new String(cipher.doFinal(bytes.drop(12)), UTF_8)
  }
}

/** Encodes sessions into cookie values and decodes them back, accepting only valid, unexpired ones. */
class ClientSessionManager[T](config: SessionConfig, encoder: SessionEncoder[T]) {
  def encode(data: T): String = encoder.encode(data, System.currentTimeMillis(), config)

  def decode(value: String): Option[T] =
    encoder
      .decode(value, config)
      .toOption
      .filter(r => r.signatureMatches && !r.isExpired(System.currentTimeMillis()))
      .map(_.t)
}

class SessionManager[T](val config: SessionConfig)(implicit sessionEncoder: SessionEncoder[T]) {
  val clientSessionManager: ClientSessionManager[T] = new ClientSessionManager[T](config, sessionEncoder)
}

/** A session kept entirely in the client-side cookie, with no refresh token. */
class OneOffSessionContinuity[T](val manager: SessionManager[T]) {
  def clientSessionManager: ClientSessionManager[T] = manager.clientSessionManager
}

sealed trait SessionTransport
case object CookieST extends SessionTransport

object SessionOptions {
  def oneOff[T](implicit manager: SessionManager[T]): OneOffSessionContinuity[T] = new OneOffSessionContinuity[T](manager)
  def usingCookies: SessionTransport = CookieST
}

trait SessionDirectives {
  import Directives._

  /** Provides the session read from the session cookie; rejects with AuthorizationFailedRejection when the cookie is
    * missing, altered, signed with another secret or expired.
    */
  def requiredSession[T](sc: OneOffSessionContinuity[T], st: SessionTransport): Directive1[T] = st match {
    case CookieST =>
      optionalCookie(sc.manager.config.sessionCookieConfig.name).flatMap {
        case Some(cookie) =>
          sc.clientSessionManager.decode(cookie.value) match {
            case Some(t) => provide(t)
            case None    => reject(AuthorizationFailedRejection)
          }
        case None => reject(AuthorizationFailedRejection)
      }
  }
}

object SessionDirectives extends SessionDirectives
