package ai.garmevik.api.services

import ai.garmevik.api.model.{EnvProps, SlkProject}
import ai.garmevik.config.Settings.ConnectionInfo

/** @param pat
  *   : personal access token Git Connection
  */
case class SlkProjectCreate(
  project: SlkProject,
  pat: String,
  envProps: EnvProps = EnvProps("__sl_ignore__", None, None, None),
  dwhConnectionName: Option[String] = None,
  dwhConnection: Option[ConnectionInfo] = None,
  orchestratorConnection: Option[OrchestratorConnection] = None,
  projectLocation: Option[String] = None
)
