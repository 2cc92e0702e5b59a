// Stand-in for the core library (ai.garmevik.schema.generator): DAG templates, DAG generation
// (each DAG config's template rendered per domain/schedule with the commands of its scheduled
// tables or tasks) and deployment of the generated files.
package ai.garmevik.schema.generator

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.job.bootstrap.Bootstrap
import ai.garmevik.schema.handlers.SchemaHandler
import ai.garmevik.schema.handlers.StorageHandler.localFile
import ai.garmevik.schema.model.DagInfo
import ai.garmevik.utils.{DagTemplateInfo, Utils}
import org.apache.hadoop.fs.Path

import scala.util.Try

class Yml2DagTemplateLoader() {
  private def templates(kind: String)(implicit settings: Settings): List[DagTemplateInfo] = {
    val storage = settings.storageHandler()
    val dir = new Path(new Path(DatasetArea.dags, "templates"), kind)
    val own = storage.list(dir, ".j2", recursive = false).map { f =>
      DagTemplateInfo(f.path.getName, s"$kind/${f.path.getName}", storage.read(f.path))
    }
    val builtin = Bootstrap.dagTemplates.toList.filter(_._1.startsWith(kind + "/")).map { case (t, c) =>
      DagTemplateInfo(t.stripPrefix(kind + "/"), t, c)
    }
    (own ++ builtin.filterNot(b => own.exists(_.template == b.template))).sortBy(_.template)
  }

  def allLoadTemplates()(implicit settings: Settings): List[DagTemplateInfo] = templates("load")
  def allTransformTemplates()(implicit settings: Settings): List[DagTemplateInfo] = templates("transform")
}

case class DagGenerateConfig(
  outputDir: Option[String] = None,
  clean: Boolean = false,
  tags: List[String] = Nil,
  includeOrchestrationTags: Boolean = false,
  includeIamGrantsTasks: Boolean = false,
  masterProjectId: Option[String] = None,
  masterProjectName: Option[String] = None,
  isApiMode: Boolean = false
)

case class DagGenerateJobResult(dagFiles: List[Path])

object DagGenerateCmd {
  private case class Item(kind: String, domain: String, name: String, schedule: String, dagRef: Option[String], tags: Set[String])

  private def ident(s: String) = s.replaceAll("[^A-Za-z0-9_]", "_")

  def run(config: DagGenerateConfig, schemaHandler: SchemaHandler)(implicit settings: Settings): Try[DagGenerateJobResult] = Try {
    val storage = settings.storageHandler()
    val app = settings.appConfig
    val configs: Map[String, DagInfo] = schemaHandler.loadDagGenerationConfigs(true)
    def configFor(kind: String, ref: Option[String]): Option[(String, DagInfo)] =
      ref.orElse(app.dagRef.get(kind)).flatMap(r => configs.get(r).map(r -> _))
        .orElse(configs.toList.sortBy(_._1).find(_._2.template.startsWith(kind + "/")))
    val tables = schemaHandler.domains(reload = true).flatMap { d =>
      d.tables.flatMap { t =>
        val m = t.mergedMetadata(d.metadata)
        m.schedule.map(s => Item("load", d.finalName, t.finalName, s, m.dagRef, t.tags ++ d.tags))
      }
    }
    val tasks = schemaHandler.tasks().flatMap(t => t.schedule.map(s => Item("transform", t.domain, t.name, s, t.dagRef, t.tags)))
    val outputDir = new Path(config.outputDir.getOrElse(new Path(new Path(app.root, "build"), "dags").toString))
    storage.mkdirs(outputDir)
    if (config.clean) storage.list(outputDir, ".py", recursive = false).foreach(f => storage.delete(f.path))
    val groups = (tables ++ tasks).flatMap { i =>
      configFor(i.kind, i.dagRef).map { case (name, dag) =>
        val scheduleName = if (app.schedulePresets.contains(i.schedule)) i.schedule else ident(i.schedule)
        val file = Utils.substitute(dag.filename, Map("domain" -> i.domain, "table" -> i.name, "schedule" -> scheduleName))
        (name, dag, file) -> i
      }
    }.groupBy(_._1).toList.sortBy(_._1._3)
    val files = groups.map { case ((name, dag, file), members) =>
      val items = members.map(_._2)
      val templatePath = List(new Path(new Path(DatasetArea.dags, "templates"), dag.template), new Path(DatasetArea.dags, dag.template))
        .find(storage.exists)
      val template = templatePath.map(storage.read).orElse(Bootstrap.dagTemplates.get(dag.template))
        .getOrElse(throw new IllegalArgumentException(s"DAG template ${dag.template} of $name not found"))
      val cron = items.head.schedule
      val cronExpr = app.schedulePresets.getOrElse(cron, cron)
      val commands = items.map { i =>
        val cmd = if (i.kind == "load") s"$$SL_CLI load --domains ${i.domain} --tables ${i.name}"
                  else s"$$SL_CLI transform --name ${i.domain}.${i.name}"
        s"""    ("${ident(i.domain + "_" + i.name)}", "$cmd"),"""
      }.mkString("\n")
      val tags = (config.tags ++ (if (config.includeOrchestrationTags) items.flatMap(_.tags) else Nil)).distinct
      val fileName = if (file.endsWith(".py")) file else file + ".py"
      val params: Map[String, Any] = schemaHandler.activeEnvVars() ++ dag.options ++ Map(
        "dag_name" -> ident(fileName.stripSuffix(".py")),
        "comment" -> dag.comment,
        "schedule" -> cronExpr,
        "schedule_py" -> s"\"$cronExpr\"",
        "domain" -> items.head.domain,
        "items" -> items.map(i => s"${i.domain}.${i.name}").mkString(","),
        "tags" -> tags.map(t => s"\"$t\"").mkString(", "),
        "commands" -> commands,
        "master_project_id" -> config.masterProjectId.getOrElse(""),
        "master_project_name" -> config.masterProjectName.getOrElse("")
      )
      val out = new Path(outputDir, fileName)
      storage.write(Utils.parseJinja(template, params), out)
      out
    }
    DagGenerateJobResult(files)
  }
}

case class DagDeployConfig(sourceDir: Option[String] = None, targetDir: String = "", tenant: Option[String] = None, clean: Boolean = false)

class DagDeployJob(schemaHandler: SchemaHandler) {

  /** Copies the generated DAG files (sourceDir, by default <root>/build/dags) to targetDir/tenant. */
  def deployDags(config: DagDeployConfig)(implicit settings: Settings): Try[List[Path]] = Try {
    val source = localFile(new Path(config.sourceDir.getOrElse(new Path(new Path(settings.appConfig.root, "build"), "dags").toString)))
    if (!source.isDirectory) throw new IllegalArgumentException(s"No DAG folder $source")
    val targetPath = config.tenant.filter(_.nonEmpty).map(t => new Path(config.targetDir, t)).getOrElse(new Path(config.targetDir))
    val target = localFile(targetPath)
    if (config.clean) target.delete(swallowIOExceptions = true)
    target.createDirectories()
    source.listRecursively.filter(_.isRegularFile).toList.map { f =>
      val rel = source.relativize(f).toString
      val dest = target / rel
      dest.parent.createDirectories()
      f.copyTo(dest, overwrite = true)
      new Path(targetPath, rel)
    }
  }
}
