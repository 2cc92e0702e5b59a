/*
 * Holds the extract config name and optional content sent to the extract service.
 */
package ai.garmevik.api.services

case class ExtractParams(config: String, content: Option[String] = None)
