/*
 * JSON body shared by the sign-in and signup endpoints.
 */
package ai.garmevik.api.routes.oauth

case class SignInRequest(
  name: Option[String],
  email: String,
  password: String,
  magic: Option[String],
  encoded: Option[String]
)
