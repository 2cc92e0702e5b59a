/*
 * Bundles a duckDbMode flag with an engineName string as one immutable, field-by-field comparable
 * value.
 */
package ai.garmevik.api.model

case class DualMode(duckDbMode: Boolean, engineName: String)
