/*
 * Airflow variant of the orchestrator settings: each DAG command gets AIRFLOW_BASE_URL from
 * airflowPrivateUrl, which is empty when no Airflow URL is configured.
 */
package ai.garmevik.api.config

import ai.garmevik.config.Settings

case class AirflowOrchestratorConfig(
  dagDeleteCommand: String,
  dagDryRunCommand: String,
  dagRunCommand: String,
  dagDeployCommand: String,
  dagBackfillCommand: String
) extends OrchestratorConfig {
  override def dagEnvVars()(implicit settings: Settings): Map[String, String] = {
    Map(
      "AIRFLOW_BASE_URL" -> SlkApiSettings.apiConfig.airflowPrivateUrl
    )
  }
}
