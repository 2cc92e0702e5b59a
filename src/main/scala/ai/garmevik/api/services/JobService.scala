/*
 * Manages job definitions, each stored as a _config.sl.yml file in its own folder under
 * DatasetArea.transform, and reads and writes them through the settings' storage handler. Job
 * names are checked against path rules before any path is built. upsert checks and writes a
 * config; the load methods read one and create an empty one when it is missing; delete refuses
 * while task files remain. Most methods return Try, so their exceptions come back as a Failure.
 */
package ai.garmevik.api.services

import ai.garmevik.api.utils.ApiUtils
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.schema.handlers.SchemaHandler
import ai.garmevik.schema.model.{AutoJobInfo, ValidationMessage}
import ai.garmevik.utils.YamlSerde
import com.fasterxml.jackson.databind.JsonNode
import org.apache.hadoop.fs.Path

import scala.util.Try

class JobService {
  def isJobNameValid(
    jobName: String
  )(implicit settings: Settings): Boolean = {
    // matches() needs the whole name to fit: pattern "job_.*" accepts "job_sales" but rejects
    // "my_job_sales".
    val forceJobPrefixRegex = settings.appConfig.forceJobPattern.r
    forceJobPrefixRegex.pattern.matcher(jobName).matches()
  }

  private def jobFolderPath(
    jobName: String
  )(implicit settings: Settings): Path = {
    // Rejecting empty names, ".", ".." and slashes keeps the folder directly under the transform
    // area; a bad name throws IllegalArgumentException.
    require(
      jobName.nonEmpty && jobName != "." && jobName != ".." &&
      !jobName.exists(c => c == '/' || c == '\\'),
      s"Job name $jobName is invalid"
    )
    new Path(DatasetArea.transform(settings).toString + s"/$jobName")
  }

  private def configPath(
    jobName: String
  )(implicit settings: Settings): Path = {
    new Path(jobFolderPath(jobName), "_config.sl.yml")
  }

  def upsert(jobNode: JsonNode, upsert: Boolean)(implicit settings: Settings): Try[Unit] = {
    Try {
      val jobName = jobNode.path("name").asText()
      assert(jobName.nonEmpty, "Job name is empty")
      assert(isJobNameValid(jobName), s"Job name $jobName is invalid")

      val jobPath = configPath(jobName)
      // Blocks names that differ only by case: an existing "Sales" rejects a new "sales", while an
      // exact match goes on to the overwrite check.
      val jobPaths = settings.storageHandler().listDirectories(DatasetArea.transform)
      jobPaths.foreach { path =>
        val name = path.getName()
        if (name.toLowerCase() == jobName.toLowerCase() && name != jobName) {
          throw new Exception(
            s"""Job $jobName already exists with name $name in ${DatasetArea
                .transform}"""
          )
        }
      }
      // Writes when there is no config yet or when upsert is true; otherwise the Try fails.
      if (!settings.storageHandler().exists(jobPath) || upsert) {
        // parse the job into the internal model to validate it
        val jobDesc = YamlSerde.mapper.treeToValue(jobNode, classOf[AutoJobInfo])
        if (jobDesc.comment.isEmpty)
          throw new Exception(s"Task Domain ${jobDesc.name}: Comment")
        YamlSerde.serializeToPath(
          jobPath,
          jobDesc,
          settings.storageHandler()
        )
      } else {
        throw new Exception(s"Job $jobName already exists")
      }
    }
  }

  def loadAsYaml(jobName: String)(implicit settings: Settings): Try[String] = {
    Try {
      val jobPath = configPath(jobName)
      // Reading a missing job writes a minimal "transform:" file, so this read can create the
      // job's folder and config.
      if (!settings.storageHandler().exists(jobPath)) {
        val emptyJobString = s"""transform:
                                |""".stripMargin
        settings.storageHandler().write(emptyJobString, jobPath)
        emptyJobString
      } else {
        settings.storageHandler().read(jobPath)
      }
    }
  }

  def loadAsDict(
    jobName: String
  )(implicit settings: Settings): Try[Map[String, Any]] = {
    // Parses the YAML and uses the "transform" key.
    loadAsYaml(jobName).map(ApiUtils.yamlMap2Dict(_, "transform"))
  }

  def names()(implicit settings: Settings): Try[List[String]] = {
    Try {
      // String ordering puts uppercase names before lowercase ones.
      settings.storageHandler().listDirectories(DatasetArea.transform).map(_.getName()).sorted // sort to present job names in alphas order
    }
  }

  def exists(jobName: String)(implicit settings: Settings): Try[Boolean] = {
    Try {
      val jobPath = configPath(jobName)
      settings.storageHandler().exists(jobPath)
    }
  }

  def delete(jobName: String)(implicit settings: Settings): Try[Boolean] = {
    Try {
      val jobFolder = jobFolderPath(jobName)
      // The scan is recursive, and the leading-underscore rule keeps _config.sl.yml from counting:
      // a folder with _config.sl.yml and a.sl.yml counts 1, so delete fails.
      val countTasks = settings
        .storageHandler()
        .list(jobFolder, recursive = true)
        .count(f => f.path.getName.endsWith(".sl.yml") && !f.path.getName.startsWith("_"))
      if (countTasks > 0)
        throw new Exception(
          s"$jobName has $countTasks tasks. Please delete them first"
        )
      settings.storageHandler().delete(jobFolder)
    }
  }

  def checkValidity(
    job: AutoJobInfo
  )(implicit settings: Settings): Either[List[ValidationMessage], Boolean] = {
    // The schema handler is made implicit so that job.checkValidity can use it.
    implicit val schemaHandler: SchemaHandler = settings.schemaHandler()
    job.checkValidity()
  }
}
