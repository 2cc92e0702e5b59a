/*
 * Adapts a map to SessionData; email is required, always marked verified, and name defaults to
 * empty.
 */
package ai.garmevik.api.model

import scala.collection.mutable

case class GitHubSessionData(data: mutable.Map[String, String]) extends SessionData {
  override val provider: String = "github"
  override val email: String = data("email")
  override val isVerifiedEmail: Boolean = true
  override val name: String = data.getOrElse("name", "")
}
