/*
 * Maps an Azure attribute map onto SessionData, taking email from "mail" and always marking it
 * verified.
 */
package ai.garmevik.api.model

import scala.collection.mutable

case class AzureSessionData(data: mutable.Map[String, String]) extends SessionData {
  override val provider: String = "azure"
  override val email: String = data("mail")
  override val isVerifiedEmail: Boolean = true
  override val name: String = data.getOrElse("displayName", "")
}
