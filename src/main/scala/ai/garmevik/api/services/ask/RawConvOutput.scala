/*
 * Immutable wrapper holding a single content string, with no other fields or behaviour.
 */
package ai.garmevik.api.services.ask

case class RawConvOutput(content: String)
