/*
 * Server port, interface and front URL; an empty front URL makes callers derive URLs from the
 * request instead.
 */
package ai.garmevik.api.config

case class Http(
  port: Int,
  apiInterface: String,
  frontUrl: String
)
