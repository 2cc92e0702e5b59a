/*
 * Snowflake variant of the orchestrator settings. dagEnvVars finds the sink connection of the
 * project's first domain that has tables, or else of its first task. It maps that connection's
 * account, database, schema, password, user and warehouse options to SNOWFLAKE_* environment
 * variables. cleanOutput trims command output to what follows a start marker and drops INFO:
 * lines.
 */
package ai.garmevik.api.config

import ai.garmevik.config.Settings
import ai.garmevik.config.Settings.*

case class SnowflakeOrchestratorConfig(
  dagDeleteCommand: String,
  dagDryRunCommand: String,
  dagRunCommand: String,
  dagDeployCommand: String,
  dagBackfillCommand: String,
  emailIntegration: String
) extends OrchestratorConfig {
  /**
   * INFO: lines are removed in both branches and the result is logged. For example, INFO: a\nx\n--
   * SL_START\nINFO: b\ny becomes y, and output with no marker, such as INFO: a\nx, becomes x.
   */
  override def cleanOutput(output: String): String = {
    // Keep only what follows the start marker, without the INFO lines
    val marker = "\n-- SL_START\n"
    val start = output.indexOf(marker)
    if (start < 0) {
      val finalOutput = output.split("\n").filterNot(_.startsWith("INFO:")).mkString("\n")
      logger.info(finalOutput)
      finalOutput
    } else {
      val finalOutput = output
        .substring(start + marker.length)
        .split("\n")
        .filterNot(_.startsWith("INFO:"))
        .mkString("\n")
      logger.info(finalOutput)
      finalOutput
    }
  }

  /**
   * Each variable needs one of its |-separated keys, or else its alternate key, in the connection
   * options, tried in that order. If none is present, this throws and names the connection.
   */
  override def dagEnvVars()(implicit settings: Settings): Map[String, String] = {
    val connectionRef = dagConnectionRef()
    val connection = dagConnection(connectionRef)
    val params = List(
      ("SNOWFLAKE_ACCOUNT", "account", "sfAccount"),
      ("SNOWFLAKE_DB", "database|db", "sfDatabase"),
      ("SNOWFLAKE_SCHEMA", "sl_task_schema", "schema"),
      ("SNOWFLAKE_PASSWORD", "password", "sfPassword"),
      ("SNOWFLAKE_USER", "user", "sfUser"),
      ("SNOWFLAKE_WAREHOUSE", "warehouse", "sfWarehouse")
    )
    // For the database entry this tries database, then db, then sfDatabase, and takes the value of
    // the first key present. If none is present it throws, so the whole call fails rather than
    // returning a partial map.
    params.map { case (envVar, key, altKey) =>
      val firstDefinedKey = s"$key|$altKey"
        .split('|')
        .find(k => connection.options.contains(k))
        .getOrElse(
          throw new Exception(s"No $key found for Snowflake in connection : $connectionRef")
        )
      envVar -> connection.options
        .get(firstDefinedKey)
        .orElse(connection.options.get(altKey))
        .getOrElse(
          throw new Exception(
            s"Should never happen: No $firstDefinedKey found for Snowflake in connection : $connectionRef"
          )
        )
    }.toMap
  }

  /**
   * The connection ref comes from the head table of the first domain that has tables, with the
   * table's metadata merged over the domain's. With no such domain, the first task's sink is used,
   * and with no tasks either, it throws.
   */
  private def dagConnectionRef()(implicit settings: Settings): String = {
    val domain = settings.schemaHandler().domains().find(_.tables.nonEmpty)
    domain match {
      case None =>
        val task = settings.schemaHandler().tasks().headOption.getOrElse(throw new Exception("No tasks or domain found"))
        task.getSinkConnectionRef()
      case Some(d) =>
        d.tables.head.mergedMetadata(d.metadata).getSinkConnectionRef()
    }
  }

  private def dagConnection(
    connectionRef: String
  )(implicit settings: Settings): ConnectionInfo = {
    settings.appConfig.connection(connectionRef).getOrElse {
      throw new Exception(s"Connection not found: $connectionRef")
    }
  }
}
