package ai.garmevik.api.config

/**
 * Keeps the trait's cleanOutput, so command output passes through unchanged.
 */
case class DagsterOrchestratorConfig(
  dagDeleteCommand: String,
  dagDryRunCommand: String,
  dagRunCommand: String,
  dagDeployCommand: String,
  dagBackfillCommand: String
) extends OrchestratorConfig {
  // No extra environment variables needed for Dagster
}
