/*
 * A tool call's result: a list of content items and an isError flag, which is false unless set.
 */
package ai.garmevik.api.routes

case class McpCallToolResult(
  content: List[McpContent],
  isError: Boolean = false
)
