// Stand-in for the core library (ai.garmevik.job.bootstrap): creates the metadata skeleton of a
// new project — application.sl.yml with a local DuckDB connection `sl_duckdb`, env.sl.yml, the
// metadata folders, and DAG configs with their templates for airflow, dagster and snowflake.
package ai.garmevik.job.bootstrap

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.schema.model.TypesInfo
import ai.garmevik.utils.YamlSerde
import org.apache.hadoop.fs.Path

object Bootstrap {
  val orchestrators: List[String] = List("airflow", "dagster", "snowflake")

  private def commandsBlock = "COMMANDS = [\n{{ commands }}\n]\n"

  /** Built-in DAG templates, by template path (relative to metadata/dags/templates). Parameters
    * (see DagGenerateCmd): dag_name, comment, schedule, domain, items, tags, commands (one
    * `("name", "shell command"),` line per table or task; `$SL_CLI` is the project's CLI).
    */
  val dagTemplates: Map[String, String] = {
    val airflow =
      s"""# {{ comment }}
         |from datetime import datetime
         |from airflow import DAG
         |from airflow.operators.bash import BashOperator
         |
         |$commandsBlock
         |with DAG(dag_id="{{ dag_name }}", schedule={{ schedule_py }}, start_date=datetime(2024, 1, 1),
         |         catchup=False, tags=[{{ tags }}]) as dag:
         |    previous = None
         |    for name, command in COMMANDS:
         |        task = BashOperator(task_id=name, bash_command=command)
         |        if previous is not None:
         |            previous >> task
         |        previous = task
         |""".stripMargin
    val dagster =
      s"""# {{ comment }}
         |import subprocess
         |from dagster import Definitions, ScheduleDefinition, job, op
         |
         |$commandsBlock
         |@op
         |def run_commands():
         |    for name, command in COMMANDS:
         |        subprocess.run(command, shell=True, check=True)
         |
         |@job(name="{{ dag_name }}", tags={"items": "{{ items }}"})
         |def {{ dag_name }}_job():
         |    run_commands()
         |
         |defs = Definitions(jobs=[{{ dag_name }}_job],
         |                   schedules=[ScheduleDefinition(job={{ dag_name }}_job, cron_schedule="{{ schedule }}")] if "{{ schedule }}" else [])
         |""".stripMargin
    val snowflake =
      s"""# {{ comment }}
         |# Runs the commands of {{ dag_name }} in order (schedule: {{ schedule }}).
         |import subprocess
         |
         |$commandsBlock
         |if __name__ == "__main__":
         |    for name, command in COMMANDS:
         |        subprocess.run(command, shell=True, check=True)
         |""".stripMargin
    val byOrchestrator = Map("airflow" -> airflow, "dagster" -> dagster, "snowflake" -> snowflake)
    orchestrators.flatMap { o =>
      List(s"load/${o}_load.py.j2" -> byOrchestrator(o), s"transform/${o}_transform.py.j2" -> byOrchestrator(o))
    }.toMap
  }

  private def dagConfig(orchestrator: String, kind: String): String =
    s"""version: 1
       |dag:
       |  comment: "One $orchestrator DAG per domain and schedule for the ${kind}s"
       |  template: "$kind/${orchestrator}_$kind.py.j2"
       |  filename: "${orchestrator}_${kind}_{{domain}}_{{schedule}}.py"
       |""".stripMargin

  private def q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

  def bootstrap(template: Option[String], connectionOptions: Map[String, String])(implicit settings: Settings): Unit = {
    val storage = settings.storageHandler()
    val metadata = DatasetArea.metadata
    List("load", "transform", "types", "expectations", "extract", "external", "tests/load", "tests/transform",
      "dags/templates/load", "dags/templates/transform").foreach(d => storage.mkdirs(new Path(metadata, d)))
    Option(settings.appConfig.datasets).filter(_.nonEmpty).foreach(d => storage.mkdirs(new Path(d)))
    val duckOptions =
      if (connectionOptions.get("url").exists(_.startsWith("jdbc:duckdb:")) && !connectionOptions.get("preActions").exists(_.contains("ducklake:")))
        connectionOptions
      else Map("url" -> "jdbc:duckdb:{{SL_ROOT}}/datasets/duckdb.db", "driver" -> "org.duckdb.DuckDBDriver")
    val app =
      s"""version: 1
         |application:
         |  connectionRef: "sl_duckdb"
         |  connections:
         |    sl_duckdb:
         |      type: "JDBC"
         |      options:
         |${duckOptions.toList.sortBy(_._1).map { case (k, v) => s"        ${q(k)}: ${q(v)}" }.mkString("\n")}
         |""".stripMargin
    def writeNew(p: Path, content: String): Unit = if (!storage.exists(p)) storage.write(content, p)
    writeNew(new Path(metadata, "application.sl.yml"), app)
    writeNew(new Path(metadata, "env.sl.yml"), "version: 1\nenv: {}\n")
    writeNew(new Path(metadata, "types/default.sl.yml"), YamlSerde.serialize(TypesInfo(1, settings.schemaHandler().builtinTypes)))
    dagTemplates.foreach { case (t, content) => writeNew(new Path(new Path(metadata, "dags/templates"), t), content) }
    for (o <- orchestrators; kind <- List("load", "transform"))
      writeNew(new Path(metadata, s"dags/${o}_$kind.sl.yml"), dagConfig(o, kind))
    template.filterNot(t => t == "empty-project" || t.isEmpty).foreach { t =>
      throw new IllegalArgumentException(s"Unknown project template $t (only empty-project is available)")
    }
  }
}
