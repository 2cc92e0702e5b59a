/*
 * Generates diagrams of ACL grants, table relations, task dependencies and column lineage by
 * running the lineage services, and stores each one as a JSON document under a per-user,
 * per-project folder through the storage handler. For ACL, domain and task diagrams the generator
 * writes to a temporary file; that text is copied into the case class's json field, and the whole
 * case class is then serialized to "<name>.json". Lineage JSON is built in memory instead. Upsert,
 * load and delete methods that take a name turn it into a path with diagramPath, and every result
 * is wrapped in Try.
 */
package ai.garmevik.api.services

import ai.garmevik.api.utils.ProjectArea.{aclDiagrams, domainDiagrams, lineageDiagrams, taskDiagrams}
import ai.garmevik.config.Settings
import ai.garmevik.lineage.{
  AclDependencies,
  AclDependenciesConfig,
  AutoTaskDependencies,
  AutoTaskDependenciesConfig,
  ColLineage,
  ColLineageConfig,
  TableDependencies,
  TableDependenciesConfig
}
import ai.garmevik.lineage.AutoTaskDependencies.Diagram
import ai.garmevik.utils.JsonSerializer
import better.files.File
import org.apache.hadoop.fs.Path

import scala.util.{Failure, Success, Try}

/**
 * Diagram of table relations; tables selects what to draw and json holds the generator's output.
 */
case class DomainDiagram(tables: List[String], json: String)

case class TaskDiagram(tasks: List[String], json: String)

/**
 * The users, groups and sa lists are turned into prefixed grantee strings by upsertAcl.
 */
case class AclDiagram(users: List[String], groups: List[String], sa: List[String], json: String)

/**
 * json is empty when lineage yields nothing; sql is carried through unchanged.
 */
case class LineageDiagram(taskName: String, json: String, sql: Option[String])

/** Builds, stores and loads ACL, relation, task and lineage diagrams as JSON files.
  */
class DiagramService {

  /**
   * Generates the ACL diagram, stores it as aclName and returns the diagram with its json filled
   * in.
   */
  def upsertAcl(userId: Long, projectId: Long, aclDiagram: AclDiagram, aclName: String)(implicit
    settings: Settings
  ): Try[AclDiagram] = {
    Try {
      val schemaHandler = settings.schemaHandler()
      val grantees =
        // For example, users List("u1") and groups List("g1") give List("user:u1", "group:g1").
        aclDiagram.users.map(user => s"user:$user") ++
        aclDiagram.groups.map(group => s"group:$group") ++
        aclDiagram.sa.map(sa => s"sa:$sa")

      // The generator writes its JSON to outputFile, so a temporary file captures the output and
      // is read back below.
      val tmpJsonFile = File.newTemporaryFile("tmp", ".json")
      val config = AclDependenciesConfig(
        grantees = grantees,
        outputFile = Some(tmpJsonFile),
        reload = true,
        json = true
      )
      val service = new AclDependencies(schemaHandler)
      service.aclsAsDiagram(config)

      val jsonContent = tmpJsonFile.contentAsString
      tmpJsonFile.delete()
      val aclDiagramWithJson = aclDiagram.copy(json = jsonContent)
      val path = diagramPath(aclDiagrams(userId, projectId), aclName)
      // Calling get rethrows a write failure inside the outer Try, so the method returns Failure
      // instead of silently dropping it.
      upsert(aclDiagramWithJson, path).get
      loadAcl(userId, projectId, aclName)
      aclDiagramWithJson
    }
  }
  def upsertDomain(userId: Long, projectId: Long, domainDiagram: DomainDiagram, diagramName: String)(
    implicit settings: Settings
  ): Try[DomainDiagram] = {
    Try {
      val schemaHandler = settings.schemaHandler()

      val tmpJsonFile = File.newTemporaryFile("tmp", ".json")
      // An empty table list becomes None, so the generator gets no table filter and relies on all
      // = true.
      val tables = if (domainDiagram.tables.isEmpty) None else Some(domainDiagram.tables)
      val config = TableDependenciesConfig(
        related = true,
        reload = true,
        outputFile = Some(tmpJsonFile),
        tables = tables,
        json = true,
        all = true
      )
      val service = new TableDependencies(schemaHandler)
      service.relationsAsDiagram(config)
      val jsonContent = tmpJsonFile.contentAsString
      tmpJsonFile.delete()
      val domainDiagramWithJson = domainDiagram.copy(json = jsonContent)
      val path = diagramPath(domainDiagrams(userId, projectId), diagramName)
      upsert(domainDiagramWithJson, path).get
      domainDiagramWithJson
    }
  }

  def upsertLineage(
    userId: Long,
    projectId: Long,
    lineageDiagram: LineageDiagram,
    lineageName: String
  )(implicit settings: Settings): Try[LineageDiagram] = {
    // The diagram is built from taskName and sql, but it is stored under lineageName, which may
    // differ.
    taskBuildLineage(lineageDiagram.taskName, lineageDiagram.sql).map { lineageDiagramWithJson =>
      val path = diagramPath(lineageDiagrams(userId, projectId), lineageName)
      upsert(lineageDiagramWithJson, path).get
      lineageDiagramWithJson
    }
  }

  /**
   * Builds folder/name.json and throws IllegalArgumentException when the name contains a slash or
   * backslash, or when the last component of the built path is not exactly name plus ".json". This
   * keeps every name-based file inside its folder. For example, "sales" gives folder/sales.json,
   * while "a/b" is rejected.
   */
  private def diagramPath(folder: Path, name: String): Path = {
    val fileName = s"$name.json"
    val path = new Path(folder, fileName)
    if (name.contains('/') || name.contains('\\') || path.getName != fileName)
      throw new IllegalArgumentException(s"Invalid diagram name: $name")
    path
  }

  private def buildLineage(
    config: ColLineageConfig
  )(implicit settings: Settings): Try[LineageDiagram] = {

    Try {
      val schemaHandler = settings.schemaHandler()

      val service = new ColLineage()(settings, schemaHandler)
      // A failure is rethrown so the enclosing Try becomes Failure. A None result still yields a
      // diagram with an empty json string.
      Try(service.colLineage(config)) match {
        case Failure(exception) =>
          throw exception
        case Success(None) =>
          LineageDiagram(config.task, "", config.sql)
        case Success(Some(lineage)) =>
          val diagramAsStr =
            // The lineage object is pretty-printed, and this text becomes the json field that
            // upsert later nests as a string.
            JsonSerializer.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(lineage)
          LineageDiagram(config.task, diagramAsStr, config.sql)
      }
    }

  }

  def taskBuildLineage(taskName: String, sql: Option[String] = None, accessToken: Option[String] = None)(implicit
    settings: Settings
  ): Try[LineageDiagram] = {
    val config = ColLineageConfig(taskName, sql = sql, accessToken = accessToken)
    buildLineage(config)
  }

  /**
   * Same as taskBuildLineage except that sql is required rather than optional.
   */
  def sqlBuildLineage(sql: String, taskName: String, accessToken: Option[String] = None)(
    implicit settings: Settings
  ): Try[LineageDiagram] = {
    val config = ColLineageConfig(taskName, sql = Some(sql), accessToken = accessToken)
    buildLineage(config)
  }

  /**
   * The whole case class is serialized, so the stored file holds the list fields plus the
   * generator JSON as a string field.
   */
  def upsert(domainDiagram: DomainDiagram, path: Path)(implicit settings: Settings): Try[Unit] = {
    Try {
      val data = JsonSerializer.mapper.writeValueAsString(domainDiagram)
      val storageHandler = settings.storageHandler()
      storageHandler.write(data, path)
    }
  }

  def upsert(aclDiagram: AclDiagram, path: Path)(implicit settings: Settings): Try[Unit] = {
    Try {
      val data = JsonSerializer.mapper.writeValueAsString(aclDiagram)
      val storageHandler = settings.storageHandler()
      storageHandler.write(data, path)
    }
  }

  def upsert(taskDiagram: TaskDiagram, path: Path)(implicit settings: Settings): Try[Unit] = {
    Try {
      val data = JsonSerializer.mapper.writeValueAsString(taskDiagram)
      val storageHandler = settings.storageHandler()
      storageHandler.write(data, path)
    }
  }

  def upsert(lineageDiagram: LineageDiagram, path: Path)(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      val data = JsonSerializer.mapper.writeValueAsString(lineageDiagram)
      val storageHandler = settings.storageHandler()
      storageHandler.write(data, path)
    }
  }

  /**
   * Returns each file name up to the first occurrence of extension, so "orders.json" gives
   * "orders". If a name lacks the extension, indexOf returns -1, substring throws, and the whole
   * list becomes Failure.
   */
  def list(path: Path, extension: String)(implicit settings: Settings): Try[List[String]] = {
    Try {
      val storageHandler = settings.storageHandler()
      storageHandler.list(path, extension, recursive = false).map { x =>
        x.path.getName.substring(0, x.path.getName.indexOf(extension))
      }
    }
  }

  def listAcl(userId: Long, projectId: Long)(implicit settings: Settings): Try[List[String]] = {
    list(aclDiagrams(userId, projectId), ".json")
  }

  def listLineage(userId: Long, projectId: Long)(implicit
    settings: Settings
  ): Try[List[String]] = {
    list(lineageDiagrams(userId, projectId), ".json")
  }

  def listDomains(userId: Long, projectId: Long)(implicit
    settings: Settings
  ): Try[List[String]] = {
    list(domainDiagrams(userId, projectId), ".json")
  }

  def listJobs(userId: Long, projectId: Long)(implicit settings: Settings): Try[List[String]] = {
    list(taskDiagrams(userId, projectId), ".json")
  }

  /**
   * A missing file is not an error; the caller gets a fixed placeholder document instead of the
   * file contents.
   */
  def load(path: Path)(implicit
    settings: Settings
  ): Try[String] = {
    Try {
      val storageHandler = settings.storageHandler()
      if (storageHandler.exists(path)) {
        storageHandler.read(path)
      } else {
        s"""{"taskName":"", "json": ""}"""
      }
    }
  }

  /**
   * Builds an ACL diagram for the given tables and returns it directly without storing anything.
   */
  def tableAcl(tables: List[String])(implicit settings: Settings): Try[Diagram] = {
    Try {
      val aclDeps = new AclDependencies(settings.schemaHandler())
      aclDeps.aclsAsDiagram(AclDependenciesConfig(json = true, tables = tables, all = true))
    }
  }

  def loadAcl(userId: Long, projectId: Long, aclName: String)(implicit
    settings: Settings
  ): Try[AclDiagram] = {
    // Wrapping diagramPath in Try turns an invalid name into Failure instead of a thrown
    // exception.
    val content = Try(diagramPath(aclDiagrams(userId, projectId), aclName)).flatMap(load)
    content.map(JsonSerializer.mapper.readValue(_, classOf[AclDiagram]))
  }
  def deleteAcl(userId: Long, projectId: Long, aclName: String)(implicit
    settings: Settings
  ): Try[Boolean] = {
    // The Boolean comes straight from the storage handler's delete; an invalid name gives Failure.
    Try(settings.storageHandler().delete(diagramPath(aclDiagrams(userId, projectId), aclName)))
  }

  def loadRelation(userId: Long, projectId: Long, relationName: String)(implicit
    settings: Settings
  ): Try[DomainDiagram] = {
    // Fallback content for relation diagrams that cannot be loaded or parsed.
    val emptySvgImage =
      """
        |<?xml version="1.0"?>
        |<svg xmlns="http://www.w3.org/2000/svg" width="200" height="200">
        |<path fill="none" stroke="#999" stroke-width="2" d="M1,1V199H199V1z"/>
        |</svg>
        |""".stripMargin
    val content = Try(diagramPath(domainDiagrams(userId, projectId), relationName)).flatMap(load)
    // Any failure, whether a bad name, a read error or unparsable JSON, is replaced by an empty
    // table list with the placeholder SVG.
    content.map(JsonSerializer.mapper.readValue(_, classOf[DomainDiagram])).recover { case _ =>
      DomainDiagram(List.empty, emptySvgImage.stripMargin)
    }
  }
  def deleteRelation(userId: Long, projectId: Long, relationName: String)(implicit
    settings: Settings
  ): Try[Boolean] = {
    Try(settings.storageHandler().delete(diagramPath(domainDiagrams(userId, projectId), relationName)))
  }

  def deleteTask(userId: Long, projectId: Long, name: String)(implicit
    settings: Settings
  ): Try[Boolean] = {
    Try(settings.storageHandler().delete(diagramPath(taskDiagrams(userId, projectId), name)))
  }

  def taskTableDependencies(userId: Long, projectId: Long, taskName: String)(implicit
    settings: Settings
  ): Try[TaskDiagram] = {
    // When no file exists yet, a diagram for the single task is generated and stored under
    // taskName before the file is read back. The Try returned by upsertTask is not inspected; only
    // the later load and parse decide the result.
    Try(diagramPath(taskDiagrams(userId, projectId), taskName)).flatMap { path =>
      val storageHandler = settings.storageHandler()
      if (!storageHandler.exists(path)) {
        upsertTask(userId, projectId, TaskDiagram(List(taskName), ""), taskName)
      }
      val content = load(path)
      content.map(JsonSerializer.mapper.readValue(_, classOf[TaskDiagram]))
    }
  }

  def upsertTask(userId: Long, projectId: Long, taskDiagram: TaskDiagram, diagramName: String)(
    implicit settings: Settings
  ): Try[TaskDiagram] = {
    Try {
      val schemaHandler = settings.schemaHandler()

      val tmpJsonFile = File.newTemporaryFile("tmp", ".json")
      // Only the listed tasks are passed as the selection for the dependency diagram.
      val config = AutoTaskDependenciesConfig(
        tasks = Some(taskDiagram.tasks),
        reload = true,
        verbose = true,
        outputFile = Some(tmpJsonFile),
        json = true
      )
      val service = new AutoTaskDependencies()(
        settings,
        schemaHandler,
        settings.storageHandler()
      )
      // The diagram is produced through the temporary file, as in upsertAcl.
      service.jobAsDiagram(config)

      val jsonContent = tmpJsonFile.contentAsString
      val taskDiagramWithJson = taskDiagram.copy(json = jsonContent)
      val path = diagramPath(taskDiagrams(userId, projectId), diagramName)
      upsert(taskDiagramWithJson, path).get
      taskDiagramWithJson
    }
  }

  def loadLineage(userId: Long, projectId: Long, lineageName: String)(implicit
    settings: Settings
  ): Try[LineageDiagram] = {
    val content = Try(diagramPath(lineageDiagrams(userId, projectId), lineageName)).flatMap(load)
    val result = content.map(JsonSerializer.mapper.readValue(_, classOf[LineageDiagram]))
    // Any load or parse failure yields a diagram whose fields are all empty.
    result recover { case _ =>
      LineageDiagram("", "", None)
    }
  }

  def deleteLineage(userId: Long, projectId: Long, lineageName: String)(implicit
    settings: Settings
  ): Try[Boolean] = {
    // Returns the storage handler's delete result for the lineage file, or Failure if the name is
    // rejected.
    Try(settings.storageHandler().delete(diagramPath(lineageDiagrams(userId, projectId), lineageName)))
  }

}
