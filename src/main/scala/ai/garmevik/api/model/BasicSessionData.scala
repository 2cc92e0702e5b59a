/*
 * Wraps a map as SessionData; a missing "email" key throws NoSuchElementException at construction.
 */
package ai.garmevik.api.model

import scala.collection.mutable

case class BasicSessionData(data: mutable.Map[String, String]) extends SessionData {
  override val provider: String = "basic"
  override val email: String = data("email")
  override val isVerifiedEmail: Boolean = true
  override val name: String = data.getOrElse("name", "")
}
