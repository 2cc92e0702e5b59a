/*
 * Error for a JSON-RPC response: a numeric code, a message and optional extra data of any type,
 * which is empty by default.
 */
package ai.garmevik.api.routes

case class McpJsonRpcError(
  code: Int,
  message: String,
  data: Option[Any] = None
)
