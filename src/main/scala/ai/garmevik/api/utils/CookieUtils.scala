/*
 * Builds a session manager from the application's session settings and uses it to write and clear
 * the pair of session cookies, _sessiondata and _sessiontime. sessionCookies encodes a SessionData
 * into the first cookie and stamps the current time into the second. invalidateSessionCookies
 * sends the same two names with the value "deleted". Both methods copy domain, path, secure,
 * httpOnly and SameSite from one shared cookie config, converting SameSite from the pekko type to
 * the sttp type.
 */
package ai.garmevik.api.utils

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.SessionData
import com.softwaremill.pekkohttpsession.{SessionManager, SessionOptions}
import org.apache.pekko.http.scaladsl.model.headers.SameSite
import sttp.model.headers.{Cookie, CookieWithMeta}

object CookieUtils {
  private val sessionEncoder = SessionData.sessionEncoder
  private val sessionConfig = SlkApiSettings.sessionConfig

  /**
   * Declared implicit, so any scope that imports it can supply it wherever a
   * SessionManager[SessionData] is needed.
   */
  implicit val sessionManager: SessionManager[SessionData] =
    new SessionManager(sessionConfig)(sessionEncoder)

  /**
   * Read once when the object is initialised and used by invalidateSessionCookies.
   */
  val cookieConfig = sessionConfig.sessionCookieConfig
  /**
   * The browser only drops these if name, domain and path match those set by sessionCookies.
   * maxAge 0 removes them at once.
   */
  def invalidateSessionCookies(): List[CookieWithMeta] = {
    // sameSite is an Option, so when none is configured the mapping yields None and no SameSite
    // attribute is sent.
    val meta = CookieWithMeta(
      "_sessiondata",
      "deleted",
      maxAge = Some(0),
      domain = cookieConfig.domain,
      path = cookieConfig.path,
      secure = cookieConfig.secure,
      httpOnly = cookieConfig.httpOnly,
      sameSite = cookieConfig.sameSite.map(fromPekkoToSttpSameSite)
    )
    List(
      meta,
      CookieWithMeta(
        "_sessiontime",
        "deleted",
        maxAge = Some(0),
        domain = cookieConfig.domain,
        path = cookieConfig.path,
        secure = cookieConfig.secure,
        httpOnly = cookieConfig.httpOnly,
        sameSite = cookieConfig.sameSite.map(fromPekkoToSttpSameSite)
      )
    )
  }
  def sessionCookies(sessionData: SessionData): List[CookieWithMeta] = {
    val cookieConfig = sessionConfig.sessionCookieConfig
    // An Option: None sends no Max-Age, so both cookies last until the browser closes.
    val sessionMaxAge = sessionConfig.sessionMaxAgeSeconds
    CookieWithMeta(
      "_sessiondata",
      value = SessionOptions.oneOff(sessionManager).clientSessionManager.encode(sessionData),
      maxAge = sessionMaxAge,
      domain = cookieConfig.domain,
      path = cookieConfig.path,
      secure = cookieConfig.secure,
      httpOnly = cookieConfig.httpOnly,
      sameSite = cookieConfig.sameSite.map(fromPekkoToSttpSameSite)
    ) :: CookieWithMeta(
      "_sessiontime",
      System.currentTimeMillis().toString,
      maxAge = sessionMaxAge,
      domain = cookieConfig.domain,
      path = cookieConfig.path,
      secure = cookieConfig.secure,
      httpOnly = cookieConfig.httpOnly,
      sameSite = cookieConfig.sameSite.map(fromPekkoToSttpSameSite)
    ) :: Nil
  }

  /**
   * Maps each of the three pekko SameSite values to its sttp equivalent, one to one.
   */
  protected def fromPekkoToSttpSameSite(sameSite: SameSite): Cookie.SameSite =
    sameSite match {
      case SameSite.Strict => Cookie.SameSite.Strict
      case SameSite.Lax    => Cookie.SameSite.Lax
      case SameSite.None   => Cookie.SameSite.None
    }

}
