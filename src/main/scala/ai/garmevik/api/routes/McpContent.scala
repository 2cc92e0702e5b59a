/*
 * One content item with a type label and its text; the backticks let the Scala keyword type be
 * used as a field name.
 */
package ai.garmevik.api.routes

case class McpContent(
  `type`: String,
  text: String
)
