/*
 * Immutable case class pairing a name with a separate filename string, with value-based equality.
 */
package ai.garmevik.api.services

case class OrchestrationFileName(name: String, filename: String)
