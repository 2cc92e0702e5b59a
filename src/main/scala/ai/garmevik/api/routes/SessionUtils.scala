/*
 * Reads the session cookies from the request's Cookie headers, and builds the Domain attribute
 * that the interceptors add to their Set-Cookie headers.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.model.SessionData
import ai.garmevik.api.utils.CookieUtils
import sttp.model.HeaderNames
import sttp.tapir.model.ServerRequest

import scala.util.Try

object SessionUtils {

  def getSessionData(request: ServerRequest): Option[SessionData] = {
    // The first Cookie header containing the name is split on ";". Only a trimmed pair that starts
    // with the exact name is used, so another cookie whose name merely ends in it yields None.
    request.headers(HeaderNames.Cookie).find(_.contains("_sessiondata=")) match {
      case Some(cookieString) =>
        cookieString
          .split(";")
          .map(_.trim)
          .find(_.startsWith("_sessiondata=")) match {
          // The whole "name=value" pair is passed to decode, and any exception it throws yields
          // None.
          case Some(sessionDataCookie) => Try(Some(SessionData.decode(sessionDataCookie))).getOrElse(None)
          case _                       => None
        }
      case _ => None
    }
  }

  /** @param request:
    *   ServerRequest
    * @return
    *   true if the request has a session data cookie
    */
  def hasSessionData(request: ServerRequest): Boolean = {
    request
      .headers(HeaderNames.Cookie)
      .exists(_.contains("_sessiondata="))

  }

  /** Returns the session time in millis
    */
  def getSessionTime(request: ServerRequest): Option[Long] = {
    request.headers(HeaderNames.Cookie).find(_.contains("_sessiontime=")) match {
      case Some(cookieString) =>
        cookieString
          .split(";")
          .map(_.trim)
          .find(_.startsWith("_sessiontime=")) match {
          case Some(sessionTimeCookie) =>
            val value = sessionTimeCookie.substring("_sessiontime=".length).trim
            // The digit check rejects signs and spaces, and toLongOption returns None for an empty
            // value or one too large for a Long.
            if (value.forall(_.isDigit)) value.toLongOption else None
          case _ => None
        }
      case _ => None
    }
  }

  /**
   * A configured domain of example.com gives "Domain=.example.com;"; with none set, the attribute
   * is left out.
   */
  val cookieDomain: String = CookieUtils.cookieConfig.domain.map(d => s"Domain=.$d;").getOrElse("")

}
