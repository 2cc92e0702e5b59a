/*
 * Adapts a Google attribute map to SessionData, taking verification status from the map.
 */
package ai.garmevik.api.model

import scala.collection.mutable

case class GoogleSessionData(data: mutable.Map[String, String]) extends SessionData {
  override val provider: String = "google"
  override val email: String = data("email")
  /**
   * Throws if "verified_email" is absent or not "true"/"false" in any letter case.
   */
  override val isVerifiedEmail: Boolean = data("verified_email").toBoolean
  override val name: String = data.getOrElse("name", "")
}
