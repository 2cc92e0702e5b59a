/*
 * Holds one query string as an immutable case class value.
 */
package ai.garmevik.api.model

case class TranspilerResponse(
  query: String
)
