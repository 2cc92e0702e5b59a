/*
 * Describes a tool by name, an optional description and an input schema kept as a raw JsonNode.
 */
package ai.garmevik.api.routes

import com.fasterxml.jackson.databind.JsonNode

case class McpTool(
  name: String,
  description: Option[String],
  inputSchema: JsonNode
)
