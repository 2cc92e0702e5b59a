/*
 * Shared shape of an orchestrator's five DAG command strings. By default no extra environment
 * variables are added and command output is returned unchanged; implementations may override both.
 */
package ai.garmevik.api.config

import ai.garmevik.config.Settings
import com.typesafe.scalalogging.StrictLogging

trait OrchestratorConfig extends StrictLogging {
  def dagDeleteCommand: String

  def dagDryRunCommand: String

  def dagRunCommand: String

  def dagDeployCommand: String

  def dagBackfillCommand: String

  def dagEnvVars()(implicit settings: Settings): Map[String, String] = Map.empty

  def cleanOutput(output: String): String = output

}
