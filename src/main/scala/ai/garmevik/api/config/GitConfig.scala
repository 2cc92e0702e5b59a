/*
 * Immutable settings value holding just the commandRoot string for Git use.
 */
package ai.garmevik.api.config

case class GitConfig(
  commandRoot: String
)
