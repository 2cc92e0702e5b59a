/*
 * Immutable case class holding a name, a directory flag, and a last-modified time stored as a
 * Long.
 */
package ai.garmevik.api.services

case class DagFileName(name: String, directory: Boolean, lastModifiedTime: Long)
