package ai.garmevik.api.routes

import com.fasterxml.jackson.databind.JsonNode

// Simple MCP Protocol implementation
case class McpJsonRpcRequest(
  jsonrpc: String,
  id: Option[JsonNode],
  method: String,
  params: Option[JsonNode]
)
