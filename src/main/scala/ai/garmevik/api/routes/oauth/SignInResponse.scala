/*
 * Immutable case class pairing an email address with a flag saying whether that email is verified.
 */
package ai.garmevik.api.routes.oauth

case class SignInResponse(email: String, verified_email: Boolean)
