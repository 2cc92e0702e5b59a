/*
 * Enumerates five DAG operations: deploy, delete, dry run, run and backfill.
 */
package ai.garmevik.api.config

object OrchestratorCommands extends Enumeration {
  type OrchestratorCommand = Value
  val DAG_DEPLOY, DAG_DELETE, DAG_DRY_RUN, DAG_RUN, DAG_BACKFILL = Value
}
