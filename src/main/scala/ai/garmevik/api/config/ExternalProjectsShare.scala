/*
 * Immutable settings value pairing a share name with its polling interval, counted in
 * milliseconds.
 */
package ai.garmevik.api.config

case class ExternalProjectsShare(
  name: String,
  pollIntervalMs: Int
)
