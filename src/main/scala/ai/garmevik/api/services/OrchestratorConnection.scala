/*
 * Names an orchestrator connection; getOptions turns absent options into an empty map.
 */
package ai.garmevik.api.services

case class OrchestratorConnection(name: String, options: Option[Map[String, String]] = None) {
  def getOptions(): Map[String, String] = options.getOrElse(Map.empty)

}
