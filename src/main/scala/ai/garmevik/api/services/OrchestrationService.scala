/*
 * Serves the API's orchestration features: DAG generation, deployment, browsing, run, dry run,
 * backfill and deletion, plus DAG config files, Airflow login, zip download and upload, and
 * schedule queries. Generated DAGs are written to the project build area's "dags" folder.
 * Deployment copies them into a tenant folder named "<projectName>-<id>" under the configured DAG
 * folder, and run, backfill and deployed listings read from that tenant folder. The orchestrator
 * name from the schema handler picks which configured command template is rendered with Jinja and
 * then run with that orchestrator's environment variables. Most methods wrap their work in Try, so
 * thrown exceptions come back as Failure.
 */
package ai.garmevik.api.services

import ai.garmevik.api.config.{OrchestratorCommands, SlkApiSettings}
import ai.garmevik.api.model.SlkProject
import ai.garmevik.api.utils.AirflowClient.{createAllRoles, updateUserRole}
import ai.garmevik.api.utils.{AirflowClient, ApiUtils, ProjectArea}
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.schema.generator._
import ai.garmevik.schema.handlers.StorageHandler
import ai.garmevik.schema.model.{DagInfo, ObjectSchedule}
import ai.garmevik.utils._
import ai.garmevik.utils.Utils.CommandOutput
import better.files.File
import com.typesafe.scalalogging.StrictLogging
import org.apache.hadoop.fs.Path
import org.apache.http.Header
import sttp.tapir.TapirFile

import java.nio.file.{Files, StandardCopyOption}
import scala.util.{Failure, Success, Try}

/**
 * Holds no state of its own: every method reads its paths and orchestrator from the implicit
 * Settings and the API config, so any instance behaves the same.
 */
class OrchestrationService extends StrictLogging {

  /**
   * A new loader is built on each call, and load templates come before transform templates in the
   * result; a loading error becomes a Failure.
   */
  def dagTemplates()(implicit settings: Settings): Try[List[DagTemplateInfo]] = Try {
    val loader = new Yml2DagTemplateLoader()
    loader.allLoadTemplates ++ loader.allTransformTemplates
  }

  def dagGenerate(
    projectName: String,
    masterId: Long
  )(implicit
    settings: Settings
  ): Try[Map[String, List[String]]] = {
    // Validation sits outside any Try, so a validation error or a missing orchestrator is thrown
    // straight to the caller rather than returned as a Failure.
    val (targetOrchestrator, dagsValidity) = settings.schemaHandler().checkDagsValidity()
    val errs: List[String] = dagsValidity.flatMap {
      case Left(values) => values.map(v => v.toString)
      case Right(_)     => Nil
    }
    if (errs.nonEmpty)
      throw new Exception(errs.mkString("\n"))
    // Validation errors are checked first, so when both problems exist the caller sees the
    // validation messages.
    if (targetOrchestrator.isEmpty) {
      throw new Exception("No orchestrator targeted")
    } else {
      val dagFolder = new Path(ProjectArea.build(settings), "dags")
      settings.storageHandler().mkdirs(dagFolder)
      // Writes a "_redeploy" marker holding the tenant name, for example "sales-42" for project
      // "sales" and master 42.
      settings
        .storageHandler()
        .write(s"$projectName-$masterId", new Path(dagFolder, "_redeploy"))
      // Output goes to the same build "dags" folder that dagDeploy, dagDryRun and dagFileContents
      // read from.
      val config = DagGenerateConfig(
        outputDir = Some(dagFolder.toString),
        clean = true,
        tags = List.empty[String],
        includeOrchestrationTags = true,
        includeIamGrantsTasks = true,
        masterProjectId = Some(masterId.toString),
        masterProjectName = Some(projectName),
        isApiMode = SlkApiSettings.apiConfig.isSaasMode
      )
      DagGenerateCmd
        .run(config, settings.schemaHandler())
        .map { result =>
          val dagFilenames = result
            .asInstanceOf[DagGenerateJobResult]
            .dagFiles
            .map(StorageHandler.localFile)
          dagFilenames.map { f => f.name.stripSuffix(".py") }
          ()
        }
        .map(_ => {
          // Runs only after generation succeeds. It lists each table whose schedule, once merged
          // with its domain metadata, is empty, because no DAG is generated for such tables. The
          // result is always keyed "warning", and the list may be empty.
          val sh = settings.schemaHandler()
          val warnings = sh.domains().flatMap { domain =>
            domain.tables.flatMap { table =>
              if (table.mergedMetadata(domain.metadata).schedule.isEmpty)
                Some(
                  s"Table ${table.name} in domain ${domain.name} has no schedule defined. No DAG generated for it."
                )
              else
                None
            }
          }
          Map("warning" -> warnings)
        })
    }
  }

  def dagDeploy(
    dagName: Option[String],
    projectName: String,
    masterId: Long
  )(implicit
    settings: Settings
  ): Try[CommandOutput] = {
    Try {
      val baseDagFolder = new Path(String.valueOf(SlkApiSettings.apiConfig.dagFolder))
      val targetDagFolder = new Path(baseDagFolder, s"$projectName-$masterId")
      val sourceDagFolder = new Path(ProjectArea.build(settings), "dags")
      // The orchestrator is resolved before any file is touched, so a project without one fails
      // without changing the deployed folder.
      val targetOrchestrator = this
        .dagTargetOrchestrator()
        .getOrElse(
          throw new Exception("No orchestrator targeted")
        )
      val targetPath = dagName match {
        case Some(dagName) =>
          // The DAG name is checked before it is joined into a path.
          ai.garmevik.api.utils.Utils.assertIsSecureFile(dagName)
          val dagSourceFile = new Path(sourceDagFolder, dagName)
          // Check that the dag file exists
          if (!settings.storageHandler().exists(dagSourceFile))
            throw new Exception(s"Dag file not found: $dagSourceFile")
          else {
            val dagTargetFile = new Path(targetDagFolder, dagName)
            // The old deployed copy is deleted before the copy, so the new file replaces it.
            settings.storageHandler().delete(dagTargetFile)
            settings.storageHandler().copy(dagSourceFile, dagTargetFile)
            dagTargetFile
          }
        case None =>
          // Whole-project deploy: the base folder is the target and the tenant carries the
          // "<projectName>-<masterId>" suffix; the method reports targetDagFolder as the resulting
          // location.
          val config = DagDeployConfig(
            sourceDir = Some(sourceDagFolder.toString),
            targetDir = baseDagFolder.toString,
            tenant = Some(s"$projectName-$masterId"),
            clean = true
          )
          // Only failure matters here; it is rethrown with the target folder in the message and
          // the original cause attached.
          new DagDeployJob(settings.schemaHandler()).deployDags(config) match {
            case Failure(e)     => throw new Exception(s"Failed to deploy dags to $targetDagFolder", e)
            case Success(value) =>
          }
          logger.info(s"Dags deployed to $targetDagFolder")
          targetDagFolder
      }
      // Airflow only refreshes the master's roles and runs no command. Snowflake renders its
      // deploy template with "file" bound to the single file or the whole tenant folder. Any other
      // orchestrator gets a fixed success output.
      targetOrchestrator match {
        case "airflow" =>
          AirflowClient.upsertMasterRoles(masterId)
          CommandOutput(0, "Dags deployed to Airflow", "")
        case "snowflake" =>
          val orchestratorConfig = SlkApiSettings.apiConfig.snowflake
          val parsedCmd =
            Utils.parseJinja(orchestratorConfig.dagDeployCommand, Map("file" -> targetPath))
          Utils.runCommand(parsedCmd, orchestratorConfig.dagEnvVars()) match {
            case Success(output) =>
              logger.info(s"Output: ${output.output}")
              logger.info(s"Error: ${output.error}")
              // Lines starting with "Failed to import module ai.garmevik." are removed from both
              // stdout and stderr; the exit code from the command is kept.
              val outputCleaned =
                output.output
                  .split("\n")
                  .filterNot(_.startsWith("Failed to import module ai.garmevik."))
                  .mkString("\n")
              val errCleaned =
                output.error
                  .split("\n")
                  .filterNot(_.startsWith("Failed to import module ai.garmevik."))
                  .mkString("\n")
              output.copy(output = outputCleaned, error = errCleaned)

            case Failure(e) =>
              throw new Exception(s"Failed to deploy dags using $parsedCmd")
          }
        case _ =>
          CommandOutput(0, s"Dags deployed to $targetOrchestrator", "")
      }
    }
  }

  /**
   * When deployed is true the listing comes from the tenant folder, otherwise from the build
   * folder. The root is created first, so a project with no DAGs yet gives an empty list. A
   * missing subfolder given in path still fails.
   */
  def folderContents(
    projectName: String,
    projectId: Long,
    path: Option[String],
    deployed: Boolean
  )(implicit
    settings: Settings
  ): Try[List[DagFileName]] = {
    Try {
      val dagFolder =
        if (deployed) {
          s"${SlkApiSettings.apiConfig.dagFolder}/$projectName-$projectId"
        } else {
          new Path(ProjectArea.build(settings), "dags").toString
        }
      File(dagFolder).createDirectories()
      val targetFolder =
        path match {
          case None =>
            dagFolder
          case Some(path) =>
            ai.garmevik.api.utils.Utils.assertIsSecureFile(path)
            s"$dagFolder/$path"
        }

      val result =
        File(targetFolder).list.map { f =>
          DagFileName(f.name, f.isDirectory, f.lastModifiedTime.toEpochMilli)
        }

      // "__pycache__" is hidden. Sorting on (!directory, name) puts directories first because
      // false sorts before true. For example "b.py", dir "c" and dir "a" come out as a, c, b.py.
      result
        .filter(f => f.name != "__pycache__")
        .toList
        .sortBy(file => (!file.directory, file.name))
    }
  }

  /**
   * Always reads from the build folder, never from the deployed tenant folder.
   */
  def dagFileContents(
    projectName: String,
    projectId: Long,
    path: String
  )(implicit
    settings: Settings
  ): Try[String] = {
    Try {
      val dagFolder = new Path(ProjectArea.build(settings), "dags").toString
      ai.garmevik.api.utils.Utils.assertIsSecureFile(path)
      File(s"$dagFolder/$path").contentAsString
    }

  }

  /**
   * The orchestrator step runs first. Snowflake renders its delete template with the deployed file
   * path, and other orchestrators get a fixed output. Both the deployed copy and the build copy
   * are then removed, ignoring IO errors, but only if the orchestrator step did not throw.
   */
  def dagDeleteFileContents(
    projectName: String,
    projectId: Long,
    path: String
  )(implicit
    settings: Settings
  ): Try[CommandOutput] = {
    Try {
      val targetOrchestrator = dagTargetOrchestrator()

      val dagFolder = s"${SlkApiSettings.apiConfig.dagFolder}/$projectName-$projectId"
      val sourceDagFolder = new Path(ProjectArea.build(settings), "dags").toString
      ai.garmevik.api.utils.Utils.assertIsSecureFile(path)
      val result = targetOrchestrator match {
        case None =>
          throw new Exception("No orchestrator targeted")

        case Some("snowflake") =>
          val fullPath = File(s"$dagFolder/$path")
          val orchestratorConfig = SlkApiSettings.apiConfig.snowflake
          val parsedCmd =
            Utils.parseJinja(orchestratorConfig.dagDeleteCommand, Map("file" -> fullPath))
          Utils.runCommand(parsedCmd, orchestratorConfig.dagEnvVars()) match {
            case Success(output) =>
              logger.info(s"Output: ${output.output}")
              logger.info(s"Error: ${output.error}")
              output

            case Failure(e) =>
              throw new Exception(s"Failed to delete dags using $parsedCmd")
          }
        case Some(_) =>
          CommandOutput(0, "Dag deleted", "")
      }
      File(s"$dagFolder/$path").delete(swallowIOExceptions = true)
      File(s"$sourceDagFolder/$path").delete(swallowIOExceptions = true)
      result
    }
  }

  /**
   * None means no orchestrator is set, and callers turn that into "No orchestrator targeted".
   */
  def dagTargetOrchestrator()(implicit settings: Settings): Option[String] = {
    settings.schemaHandler().orchestratorName()
  }

  /**
   * Shared by dagRun, dagDryRun and backfill. The orchestrator name selects one of three configs,
   * and an unknown name becomes a Failure before the file is checked. A missing DAG file is not a
   * Failure: it returns exit code 1 with the path in stderr. Only stdout passes through the
   * config's cleanOutput; stderr is returned as produced.
   */
  private def dagRunOrDryRun(
    projectName: String,
    projectId: Long,
    fullPath: File,
    command: OrchestratorCommands.OrchestratorCommand,
    templateParams: Map[String, String]
  )(implicit
    settings: Settings
  ): Try[CommandOutput] = {
    Try {
      val orchestrator = dagTargetOrchestrator()
        .getOrElse(
          throw new Exception("No orchestrator targeted")
        )

      val orchestratorConfig = orchestrator match {
        case "airflow"   => Some(SlkApiSettings.apiConfig.airflow)
        case "snowflake" => Some(SlkApiSettings.apiConfig.snowflake)
        case "dagster"   => Some(SlkApiSettings.apiConfig.dagster)
        case _           => None
      }

      orchestratorConfig match {
        case Some(cfg) =>
          if (fullPath.exists) {
            val commandTemplate = command match {
              case OrchestratorCommands.DAG_RUN      => cfg.dagRunCommand
              case OrchestratorCommands.DAG_DRY_RUN  => cfg.dagDryRunCommand
              case OrchestratorCommands.DAG_BACKFILL => cfg.dagBackfillCommand
              case _ =>
                throw new Exception(s"Dag operation not supported for orchestrator $orchestrator")
            }
            val parsedCmd =
              Utils.parseJinja(
                commandTemplate,
                templateParams
              )
            Utils.runCommand(parsedCmd, cfg.dagEnvVars()) match {
              case Success(output) =>
                logger.info(s"Output: ${output.output}")
                logger.info(s"Error: ${output.error}")
                output.copy(output = cfg.cleanOutput(output.output))
              case Failure(e) =>
                throw new Exception(s"Failed to execute operation using $parsedCmd", e)
            }
          } else {
            CommandOutput(1, "", s"Dag not found: $fullPath")
          }
        case None =>
          throw new Exception(s"Dag operation not supported for orchestrator $orchestrator")
      }
    }
  }

  /**
   * Runs the deployed copy from the tenant folder. The path check sits outside Try, so anything it
   * throws reaches the caller directly rather than as a Failure.
   */
  def dagRun(
    projectName: String,
    projectId: Long,
    path: String
  )(implicit
    settings: Settings
  ): Try[CommandOutput] = {
    ai.garmevik.api.utils.Utils.assertIsSecureFile(path)
    val dagFolder = s"${SlkApiSettings.apiConfig.dagFolder}/$projectName-$projectId"
    val fullPath = File(s"$dagFolder/$path")
    dagRunOrDryRun(
      projectName,
      projectId,
      fullPath,
      OrchestratorCommands.DAG_RUN,
      Map("file" -> fullPath.toString)
    )
  }

  /**
   * Dry run reads the build folder, so a generated DAG can be tried before it is deployed.
   */
  def dagDryRun(
    projectName: String,
    projectId: Long,
    path: String
  )(implicit
    settings: Settings
  ): Try[CommandOutput] = {
    ai.garmevik.api.utils.Utils.assertIsSecureFile(path)
    val dagFolder = new Path(ProjectArea.build(settings), "dags").toString
    val fullPath = File(s"$dagFolder/$path")
    dagRunOrDryRun(
      projectName,
      projectId,
      fullPath,
      OrchestratorCommands.DAG_DRY_RUN,
      Map("file" -> fullPath.toString)
    )
  }

  /**
   * A missing end date reaches the template as the literal string "None". The inner Failure is
   * rethrown by get and caught again by the outer Try. Any non-zero exit, including the exit 1 for
   * a missing DAG, becomes a Failure carrying stderr.
   */
  def backfill(
    projectName: String,
    projectId: Long,
    path: String,
    startDate: String,
    endDate: Option[String]
  )(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      ai.garmevik.api.utils.Utils.assertIsSecureFile(path)
      val dagFolder = s"${SlkApiSettings.apiConfig.dagFolder}/$projectName-$projectId"
      val fullPath = File(s"$dagFolder/$path")
      val output = dagRunOrDryRun(
        projectName,
        projectId,
        fullPath,
        OrchestratorCommands.DAG_BACKFILL,
        Map(
          "file"      -> fullPath.toString,
          "startDate" -> startDate,
          "endDate"   -> endDate.getOrElse("None")
        )
      ).get
      if (output.exit != 0)
        throw new Exception(s"Backfill failed: ${output.error}")
    }
  }

  /**
   * A fixed list of labels with file name patterns; the Jinja-style placeholders are returned
   * unrendered.
   */
  def filenames(): Try[List[OrchestrationFileName]] = Try {
    List(
      OrchestrationFileName("One DAG per project", "dag.py"),
      OrchestrationFileName("One DAG per Domain", "{{domain}}_dag.py"),
      OrchestrationFileName("One DAG per table / task", "{{domain}}_{{table}}_dag.py"),
      OrchestrationFileName("One DAG per schedule", "{{schedule}}.py"),
      OrchestrationFileName("One DAG per Domain and schedule", "{{domain}}_{{schedule}}_dag.py"),
      OrchestrationFileName(
        "One DAG per table / task and schedule",
        "{{domain}}_{{table}}_{{schedule}}_dag.py"
      )
    )
  }

  /**
   * The name is checked here outside Try as well as inside loadDagConfigAsYaml, and the YAML text
   * is then converted to a map.
   */
  def loadDagConfigAsDict(
    dagConfigName: String
  )(implicit settings: Settings): Try[Map[String, Any]] = {
    ai.garmevik.api.utils.Utils.assertIsSecureFile(dagConfigName)
    loadDagConfigAsYaml(dagConfigName).map(ApiUtils.yamlTablesToMap)
  }

  /**
   * The name maps to "<DatasetArea.dags>/<name>.sl.yml", for example "daily" becomes
   * ".../daily.sl.yml".
   */
  def loadDagConfigAsYaml(
    dagConfigName: String
  )(implicit settings: Settings): Try[String] = {
    Try {
      ai.garmevik.api.utils.Utils.assertIsSecureFile(dagConfigName)
      settings
        .storageHandler()
        .read(new Path(s"${DatasetArea.dags.toString}/$dagConfigName.sl.yml"))
    }
  }

  /**
   * Configs are filtered by whether their template path contains "load/" or "transform/", so a
   * template like "load/x" matches type load. Any other type fails the assert inside Try and gives
   * a Failure. Names come back sorted.
   */
  def list(typ: Option[String])(implicit settings: Settings): Try[List[String]] = {
    Try {
      val dagConfigs = settings.schemaHandler().loadDagGenerationConfigs(true)

      val selectedConfigs = typ match {
        case Some(typ) =>
          assert(Set("load", "transform").contains(typ), s"Type must be one of load, transform")
          dagConfigs.filter { case (_, v) => v.template.contains(s"$typ/") }
        case None => dagConfigs
      }
      selectedConfigs.keys.toList.sorted
    }
  }

  /**
   * Returns true whenever the delete call does not throw; the handler's own result is not
   * inspected.
   */
  def delete(dagConfigName: String)(implicit settings: Settings): Try[Boolean] = {
    Try {
      ai.garmevik.api.utils.Utils.assertIsSecureFile(dagConfigName)
      settings
        .storageHandler()
        .delete(new Path(s"${DatasetArea.dags.toString}/$dagConfigName.sl.yml"))

      true
    }
  }

  /**
   * When the file exists and upsert is false the call fails. Otherwise the config is serialized to
   * the path, creating or overwriting it.
   */
  def upsert(
    dagConfigName: String,
    dagConfig: DagInfo,
    upsert: Boolean
  )(implicit
    settings: Settings
  ): Try[Boolean] = {
    Try {
      ai.garmevik.api.utils.Utils.assertIsSecureFile(dagConfigName)
      val path = new Path(s"${DatasetArea.dags.toString}/$dagConfigName.sl.yml")
      if (settings.storageHandler().exists(path) && !upsert) {
        throw new Exception(s"DAG config $dagConfigName already exists")
      } else {
        ai.garmevik.utils.YamlSerde.serializeToPath(path, dagConfig, settings.storageHandler())
        true
      }
    }
  }

  /**
   * Not wrapped in Try, so failures are thrown rather than returned. A user that does not exist is
   * deleted and then created. After the active project is found for this owner, its master's roles
   * are created and the user's roles updated before logging in.
   */
  def login(
    email: String,
    userId: Long,
    projectId: Long,
    env: String
  ): Try[(Array[Header], String)] = {
    if (!AirflowClient.existsUser(email)) {
      AirflowClient.deleteUser(email)
      AirflowClient.createUser(email)
    }
    val project = SlkProject.byOwnerAndIdActive(userId, projectId)
    project match {
      case Some(project) =>
        createAllRoles(project.resolveMaster())
        updateUserRole(email, project.resolveMaster(), project.getAirflowRoles())
        AirflowClient.login(email, env)
      case None =>
        throw new Exception(
          s"Project $projectId not found"
        )
    }
  }

  /**
   * The project is looked up before any file changes, so an unknown project leaves the disk as it
   * was. The "generated" folder is rebuilt from the tenant folder named with project.name and
   * projectId. The whole metadata "dags" folder is then zipped into "<projectId>-dags.zip" in the
   * project folder, replacing any earlier zip.
   */
  def download(currentUserId: Long, projectId: Long)(implicit
    settings: Settings
  ): Try[TapirFile] = {
    Try {
      val metadataPath = ProjectArea.metadata
      val projectFolder = File(ProjectArea.project(currentUserId, projectId).toString)
      val metadataDir = File(metadataPath.toString)
      val project = SlkProject
        .byOwnerAndIdActive(currentUserId, projectId)
        .getOrElse(throw new Exception(s"Unknown project $projectId"))

      val dagDir = metadataDir / "dags"
      val targetDagGeneratedDir = dagDir / "generated"
      targetDagGeneratedDir.delete(swallowIOExceptions = true)
      targetDagGeneratedDir.createDirectories()
      val sourceDagDir = File(s"${SlkApiSettings.apiConfig.dagFolder}/${project.name}-$projectId")
      if (!sourceDagDir.exists)
        sourceDagDir.createDirectories()
      sourceDagDir.copyTo(targetDagGeneratedDir, overwrite = true)

      val zipFile = File(projectFolder, s"$projectId-dags.zip")
      zipFile.delete(swallowIOExceptions = true)
      dagDir.zipTo(zipFile).toJava
    }
  }

  /**
   * The local dags folder is cleared before the upload is copied in, so the zip itself survives.
   * The uploaded temp file is deleted after the copy, and the zip is deleted after extraction.
   * Existing configs are gone once the clear has run, even if the later steps fail.
   */
  def upload(file: TapirFile)(implicit settings: Settings): Try[Unit] = {
    Try {
      val filename = file.getName()
      val dagsPath = DatasetArea.dags
      val dagDir = StorageHandler.localFile(dagsPath)
      val zipFile = File(dagDir, filename)
      dagDir.clear()
      dagDir.createDirectories()
      Files.copy(file.toPath, zipFile.toJava.toPath, StandardCopyOption.REPLACE_EXISTING)
      file.delete()
      zipFile.unzipTo(dagDir)
      zipFile.delete()
    }
  }

  /**
   * The orderBy value is passed to the handler, but the result is then re-sorted on
   * "domain.table", so "a.z" comes before "b.a". sortBy is stable, so equal keys keep the
   * handler's order.
   */
  def tableSchedules(orderBy: Option[String])(implicit
    settings: Settings
  ): Try[List[ObjectSchedule]] = {
    Try {
      settings.schemaHandler().tableSchedules(orderBy).sortBy(t => s"${t.domain}.${t.table}")
    }
  }

  /**
   * Same "domain.table" re-sort as tableSchedules, applied to task schedules.
   */
  def taskSchedules(orderBy: Option[String])(implicit
    settings: Settings
  ): Try[List[ObjectSchedule]] = {
    Try {
      settings.schemaHandler().taskSchedules(orderBy).sortBy(t => s"${t.domain}.${t.table}")
    }
  }

  /**
   * Same re-sort over the combined table and task schedules.
   */
  def allSchedules(orderBy: Option[String])(implicit
    settings: Settings
  ): Try[List[ObjectSchedule]] = {
    Try {
      settings.schemaHandler().allSchedules(orderBy).sortBy(t => s"${t.domain}.${t.table}")
    }
  }

  /**
   * Any handler exception becomes a Failure; the same holds for updateTaskSchedule.
   */
  def updateTableSchedule(obj: ObjectSchedule)(implicit settings: Settings): Try[Unit] = {
    Try {
      settings.schemaHandler().updateTableSchedule(obj)
    }
  }

  def updateTaskSchedule(obj: ObjectSchedule)(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      settings.schemaHandler().updateTaskSchedule(obj)
    }
  }
}
