/*
 * Unpacks an exported metadata archive, or takes an already extracted folder in main, and splits
 * combined domain and job configs into one file per table or per task. The load and transform
 * folders are looked up either under metadata/ or at the top level. For each subfolder,
 * _config.sl.yml is read and each table is written to its own .sl.yml under a "table" key, or each
 * task under a "task" key. Inline sql and python are moved into separate files, and existing ones
 * are not replaced. The config is then rewritten without the inlined lists and wrapped in "load"
 * or "transform". Settings and handlers are built once, at object initialization, from the loaded
 * Typesafe config.
 */
package ai.garmevik.api.utils

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.config.Settings
import ai.garmevik.schema.handlers.{SchemaHandler, StorageHandler}
import ai.garmevik.schema.model.DomainInfo
import ai.garmevik.utils.YamlSerde
import better.files.File
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.{ArrayNode, ObjectNode}
import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.StrictLogging
import org.apache.hadoop.fs.Path

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object MetadataImporter extends StrictLogging {

  private val config = ConfigFactory.load()

  /**
   * Built from the default loaded config with its four optional arguments absent; the storage
   * handler used by the Path-based methods is derived from it.
   */
  implicit private val settings: Settings = Settings(config, None, None, None, None)

  implicit private val apiSettings: SlkApiSettings = SlkApiSettings

  private val storageHandler: StorageHandler = settings.storageHandler()
  private val schemaHandler: SchemaHandler = settings.schemaHandler()

  // Load a domain from Path
  def loadDomain(path: Path): Try[JsonNode] = {
    // Reads through storageHandler instead of the local file system. A non-null "load" key returns
    // that subtree, otherwise the whole document, so wrapped and unwrapped files yield the same
    // node; read or parse errors become a Failure.
    Try {
      val content = storageHandler.read(path)
      val rootNode = YamlSerde.mapper.readTree(content)
      val loadNode = rootNode.path("load")
      if (loadNode.isNull || loadNode.isMissingNode) {
        rootNode
      } else {
        loadNode
      }
    }
  }

  // Load a table from Path
  def loadSchemaRef(path: Path, schemaRefName: String): Try[JsonNode] = {
    Try {
      // The suffix is added only when absent, so "orders" and "orders.sl.yml" both read
      // orders.sl.yml under path.
      val schemaRefFilename =
        if (schemaRefName.endsWith(".sl.yml"))
          schemaRefName
        else
          schemaRefName + ".sl.yml"
      val schemaRefPath = new Path(path, schemaRefFilename)
      val content = storageHandler.read(schemaRefPath)
      val contentNode = YamlSerde.mapper.readTree(content)
      // Prefers "schemas" and falls back to "tables", returning only the first element; when
      // neither key holds an array, the cast throws and the result is a Failure.
      val tableNode =
        if (contentNode.path("schemas").isMissingNode)
          contentNode.path("tables")
        else
          contentNode.path("schemas")
      tableNode.asInstanceOf[ArrayNode].path(0)
    }
  }

  /**
   * Both folder lookups run before any normalization, so an archive lacking either layout throws
   * before any file is rewritten.
   */
  def normalize(zipFileName: String, to: String): Unit = {
    val destination = unzip(File(zipFileName), File(to))
    val domains = domainsFolder(destination)
    val jobs = jobsFolder(destination)
    normalizeDomains(domains)
    normalizeJobs(jobs)
  }

  def normalizeDomains(domainsFolder: File): Unit = {
    domainsFolder.collectChildren(_.isDirectory).foreach { domainFolder =>
      val configFile = File(domainFolder, "_config.sl.yml")
      if (configFile.exists) {
        // A load failure is logged and rethrown, which stops processing at this folder; folders
        // already handled keep their rewritten files.
        loadDomainNode(configFile) match {
          case Success(domainNode) =>
            // A failed rewrite is thrown, like a failed load, so it is reported to the caller.
            normalizeDomainNode(configFile, domainNode).get
          case Failure(e) =>
            logger.error(s"Failed to load domain node from ${configFile.pathAsString}", e)
            throw e
        }
      } else {
        // A folder without a config gets one serialized from a DomainInfo with an empty name,
        // written through storageHandler.
        val domain = DomainInfo("")
        YamlSerde.serializeToPath(new Path(configFile.pathAsString), domain)(storageHandler)
      }
    }
  }

  def normalizeJobs(jobsFolder: File): Unit = {
    jobsFolder.collectChildren(_.isDirectory).foreach { jobFolder =>
      val configFile = File(jobFolder, "_config.sl.yml")
      if (configFile.exists) {
        loadJobNode(configFile) match {
          case Success(jobNode) =>
            normalizeJobNode(configFile, jobNode).get
          case Failure(e) =>
            logger.error(s"Failed to load job node from ${configFile.pathAsString}", e)
            throw e
        }
      } else {
        val domain = DomainInfo("")
        YamlSerde.serializeToPath(new Path(configFile.pathAsString), domain)(storageHandler)
      }
    }
  }

  // Load a domain from a file
  def loadDomainNode(file: File): Try[JsonNode] = {
    loadNode(file, "load")
  }

  /**
   * Same unwrap rule as loadDomain but reads the local file directly; nodeName selects the wrapper
   * key, and a missing or null key yields the root.
   */
  private def loadNode(file: File, nodeName: String): Try[JsonNode] = {
    Try {
      val content = file.contentAsString
      val rootNode = YamlSerde.mapper.readTree(content)
      val loadNode = rootNode.path(nodeName)
      if (loadNode.isNull || loadNode.isMissingNode) {
        rootNode
      } else {
        loadNode
      }
    }
  }

  // Load a job from a file
  def loadJobNode(file: File): Try[JsonNode] = {
    loadNode(file, "transform")
  }

  // Load a table from a folder
  def loadSchemaRef(file: File, schemaRefName: String): Try[JsonNode] = {
    Try {
      val schemaRefFilename =
        if (schemaRefName.endsWith(".sl.yml"))
          schemaRefName
        else
          schemaRefName + ".sl.yml"
      val schemaRefFile = file / schemaRefFilename
      val content = schemaRefFile.contentAsString
      val contentNode = YamlSerde.mapper.readTree(content)
      getOneOf(contentNode, "schemas", "tables").asInstanceOf[ArrayNode].path(0)
    }
  }

  /**
   * Example: a node holding only "tables" returns that list. When neither key exists, a new empty
   * array is returned so callers iterate nothing; a present but null name1 is returned as is.
   */
  def getOneOf(node: JsonNode, name1: String, name2: String): JsonNode = {
    val result = if (node.path(name1).isMissingNode) {
      node.path(name2)
    } else {
      node.path(name1)
    }
    if (result.isMissingNode) {
      YamlSerde.mapper.createArrayNode()
    } else {
      result
    }
  }

  private def normalizeDomainNode(domainConfigFile: File, domainNode: JsonNode): Try[Unit] = {
    Try {
      val schemasNode =
        getOneOf(domainNode, "schemas", "tables")
      val domainDir = domainConfigFile.parent
      // Each table's "name" picks its file name; the file is overwritten with the table wrapped
      // under a "table" key.
      schemasNode.asScala.foreach { schemaNode =>
        logger.info(schemaNode.toPrettyString)
        val schemaName = schemaNode.get("name").asText()
        val schemaFile = fileInFolder(domainDir, schemaName + ".sl.yml")
        val newSchemaNode = YamlSerde.mapper.createObjectNode()
        newSchemaNode.set("table", schemaNode)
        val content = YamlSerde.serialize(newSchemaNode)
        schemaFile.overwrite(content)
      }
      // The table lists and tableRefs are removed so the rewritten config keeps only domain-level
      // keys; the casts require the domain node to be an object.
      List("schemas", "tables").foreach(domainNode.asInstanceOf[ObjectNode].remove)
      domainNode.asInstanceOf[ObjectNode].remove("tableRefs")

      domainConfigFile.delete()
      val loadNode = YamlSerde.mapper.createObjectNode()
      // Re-wrapping under "load" lets loadDomainNode unwrap it the same way on a later run.
      loadNode.set("load", domainNode)
      val content = YamlSerde.mapper.writeValueAsString(loadNode)
      domainConfigFile.overwrite(content)

    }

  }

  private def normalizeJobNode(jobConfigFile: File, jobNode: JsonNode): Try[Unit] = {
    Try {
      val tasksNode = jobNode.path("tasks")
      val jobDir = jobConfigFile.parent
      tasksNode.asScala.foreach { taskNode =>
        logger.info(taskNode.toPrettyString)
        // The file name comes from "name" when present, else from "table".
        val taskName = if (taskNode.has("name")) {
          taskNode.get("name").asText()
        } else {
          taskNode.get("table").asText()
        }
        val taskFile = fileInFolder(jobDir, taskName + ".sl.yml")
        val newTaskNode = YamlSerde.mapper.createObjectNode()

        val sqlNode = taskNode.path("sql")
        if (!sqlNode.isMissingNode) {
          val sql = taskNode.get("sql").asText()
          val sqlFile = fileInFolder(jobDir, taskName + ".sql")
          val sqlJ2File = fileInFolder(jobDir, taskName + ".sql.j2")
          // An existing .sql or .sql.j2 is left untouched, but the sql key is still removed, so
          // the inline text is dropped from the task file.
          if (sqlFile.exists || sqlJ2File.exists) {
          // do not overwrite existing files
          } else {
            sqlFile.overwrite(sql)
          }
          taskNode.asInstanceOf[ObjectNode].remove("sql")
        }

        val pyNode = taskNode.path("python")
        if (!pyNode.isMissingNode) {
          val py = taskNode.get("python").asText()
          // As with sql, an existing .py keeps its content while the python key is still removed.
          val pyFile = fileInFolder(jobDir, taskName + ".py")
          if (!pyFile.exists) {
            pyFile.overwrite(py)
          } else {
          // do not overwrite existing files
          }
          taskNode.asInstanceOf[ObjectNode].remove("python")
        }
        newTaskNode.set("task", taskNode)
        val content = YamlSerde.serialize(newTaskNode)
        taskFile.overwrite(content)
      }
      jobNode.asInstanceOf[ObjectNode].remove("tasks")
      jobNode.asInstanceOf[ObjectNode].remove("taskRefs")

      // Wraps in "transform" unless the node already has that key, matching the unwrap done by
      // loadJobNode.
      val transformNode = if (jobNode.path("transform").isMissingNode) {
        val wrapperNode = YamlSerde.mapper.createObjectNode()
        wrapperNode.set("transform", jobNode)
        wrapperNode
      } else {
        jobNode
      }

      val content = YamlSerde.mapper.writeValueAsString(transformNode)
      jobConfigFile.overwrite(content)
    }
  }

  private def fileInFolder(folder: File, name: String): File = {
    // Example: folder /a/b with name "../c.sl.yml" normalizes to /a/c.sl.yml, which is outside
    // /a/b and throws; "." resolves to /a/b itself and also throws.
    val base = folder.path.toAbsolutePath.normalize()
    val target = base.resolve(name).normalize()
    if (!target.startsWith(base) || target == base)
      throw new IllegalArgumentException(s"Invalid file name: $name")
    File(target)
  }

  private def domainsFolder(destination: File) = {
    val longPath = destination / "metadata" / "load"
    val shortPath = destination / "load"
    // The metadata/ nesting is checked first, so when both layouts exist the nested one wins.
    if (longPath.exists) {
      longPath
    } else if (shortPath.exists) {
      shortPath
    } else {
      throw new Exception("Domains folder not found in zip file")
    }
  }

  private def jobsFolder(destination: File) = {
    val longPath = destination / "metadata" / "transform"
    val shortPath = destination / "transform"
    if (longPath.exists) {
      longPath
    } else if (shortPath.exists) {
      shortPath
    } else {
      throw new Exception("Job folder not found in zip file")
    }
  }

  private def unzip(zipFile: File, to: File): File = {
    // The target directories are created first; the extracted entries land under `to`, which is
    // returned as the root for the folder lookups.
    to.createDirectories()
    zipFile.unzipTo(to)
    to
  }

  def main(args: Array[String]): Unit = {
    logger.info("API Settings: {}", apiSettings)
    // args(0) must be an extracted folder, since no unzip happens here.
    val domainFolder = domainsFolder(File(args(0)))
    val jobFolder = jobsFolder(File(args(0)))
    normalizeDomains(domainFolder)
    normalizeJobs(jobFolder)
  }
}
