/*
 * Builds SessionData from OIDC claims, falling back through alternative claims for email and name.
 */
package ai.garmevik.api.model

import scala.collection.mutable

case class OidcSessionData(data: mutable.Map[String, String]) extends SessionData {
  override val provider: String = "oidc"
  override val email: String =
    // With no "email" but "sub" = "abc", email becomes "abc"; with none of the three, it is empty.
    data.getOrElse("email", data.getOrElse("preferred_username", data.getOrElse("sub", "")))
  override val isVerifiedEmail: Boolean =
    // Fallback identifiers never count as verified.
    data.contains("email") &&
    data
      .get("email_verified")
      .exists(_.toBoolean) // a missing field counts as unverified
  override val name: String = data.getOrElse("name", data.getOrElse("given_name", ""))
}
