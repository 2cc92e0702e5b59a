/*
 * JSON-RPC response with an optional JsonNode id, an untyped result and an error, each of them
 * optional.
 */
package ai.garmevik.api.routes

import com.fasterxml.jackson.databind.JsonNode

case class McpJsonRpcResponse(
  jsonrpc: String,
  id: Option[JsonNode],
  result: Option[Any],
  error: Option[McpJsonRpcError]
)
