/*
 * Plain error payload pairing a message with a numeric code, defaulting to 500.
 */
package ai.garmevik.api.model

case class ResponseError(
  message: String,
  code: Int = 500
)
