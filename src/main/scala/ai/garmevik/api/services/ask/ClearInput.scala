/*
 * Immutable value holding just one string, the session_id, and nothing else.
 */
package ai.garmevik.api.services.ask

case class ClearInput(session_id: String)
