/*
 * Manages project files and folders through the storage handler supplied by the implicit Settings:
 * renaming, deleting, creating and listing entries under an area Path, and reading or writing
 * source files inside a user's project folder. Results come back as Try, so failed assertions and
 * storage errors become Failure, except the '..' check in source, which runs before its Try.
 * Saving a task YAML whose declared name differs from its filename moves it and its same-named
 * .sql and .py files, then tells the schema handler. Saving a table YAML moves it only if renamed,
 * but always re-registers it.
 */
package ai.garmevik.api.services

import ai.garmevik.api.utils.ProjectArea.project
import ai.garmevik.api.utils.Utils
import ai.garmevik.config.Settings
import ai.garmevik.utils.YamlSerde
import better.files.File
import org.apache.hadoop.fs.Path

import scala.util.Try

class FolderService {

  def rename(area: Path, oldPathname: String, newName: String)(implicit
    settings: Settings
  ): Try[Boolean] = Try {
    Utils.assertIsSecureFile(oldPathname)
    Utils.assertIsSecureFile(newName)
    val oldPath = new Path(s"${area.toString}/$oldPathname")
    // Only the last segment changes, so the entry stays in its folder; e.g. a/b.sql renamed to
    // c.sql becomes a/c.sql.
    val newPath = new Path(oldPath.getParent, newName)
    settings.storageHandler().move(oldPath, newPath)
  }

  def delete(area: Path, path: String)(implicit
    settings: Settings
  ): Try[Boolean] = Try {
    Utils.assertIsSecureFile(path)
    settings.storageHandler().delete(new Path(s"${area.toString}/$path"))
  }

  def createFolder(area: Path, path: String)(implicit
    settings: Settings
  ): Try[Boolean] = Try {
    Utils.assertIsSecureFile(path)
    val folderPath = new Path(s"${area.toString}/$path")
    settings.storageHandler().mkdirs(folderPath)
  }

  /** @param userId
    *   : current user
    * @param projectId
    *   : current project
    * @param path
    *   : path to source file
    * @return
    *   the file content, or an empty string if the file does not exist
    */
  def source(userId: Long, projectId: Long, path: String): Try[String] = {
    // Being outside the Try, a path with '..' throws its AssertionError to the caller instead of
    // returning a Failure.
    assert(!path.contains(".."), "Path cannot contain '..'")
    Try {
      val root = File(project(userId, projectId).toString)
      val file = root / path
      // Catches any resolved path outside the root, which the plain '..' substring check does not
      // guarantee.
      assertInsideRoot(root, file)
      // A missing file gives an empty string rather than a Failure.
      if (file.exists)
        file.contentAsString
      else
        ""
    }
  }

  private def assertInsideRoot(root: File, file: File): Unit = {
    val base = root.path.toAbsolutePath.normalize()
    val target = file.path.toAbsolutePath.normalize()
    // Path.startsWith compares whole name elements, so /p/proj2 is not inside /p/proj.
    assert(target.startsWith(base), "Path must stay inside the project folder")
  }

  private def extractPrefixRegex(path: String): String = {
    val pattern = ".*\\/(.*)\\.sl\\.yml$".r
    path match {
      case pattern(prefix) => prefix
      case _               => throw new Exception("Filename does not match expected pattern")
    }
  }

  /** @param userId
    *   : currentUser
    * @param projectId
    *   : project Id
    * @param content
    *   : to be saved
    * @param path
    *   : path to source file
    */
  def setSource(userId: Long, projectId: Long, content: String, path: String)(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      assert(!path.contains(".."), "Path cannot contain '..'")
      assert(!Utils.containsWhitespace(path), "Path cannot contain whitespace")
      val okFiles = List(
        ".sl.yml",
        ".sql",
        ".sql.j2",
        ".py",
        ".py.j2",
        ".yml"
      )
      assert(
        okFiles.exists(path.endsWith),
        s"Only ${okFiles.mkString(",")}  files are allowed"
      )
      // Counts UTF-16 characters, not bytes.
      assert(content.length < 1000000, "File size limit exceeded")
      val root = File(project(userId, projectId).toString)
      val sourceFile = root / path
      assertInsideRoot(root, sourceFile)
      val sourcePath = new Path(sourceFile.pathAsString)
      // The content is written before any parsing, so an unparsable task or table YAML is still
      // saved and the Try fails afterwards.
      settings.storageHandler().write(content, sourcePath)
      val isTable = path.startsWith("metadata/load") && path.endsWith(".sl.yml")
      // E.g. metadata/transform/sales/daily.sl.yml is a task, while
      // metadata/transform/sales/_config.sl.yml is a transform config.
      val isTask = path.startsWith("metadata/transform") && path.endsWith(".sl.yml") && !path
        .endsWith("_config.sl.yml")
      val isTransform = path.startsWith("metadata/transform") && path.endsWith("_config.sl.yml")
      if (isTransform) {
        val jobInfo = YamlSerde.deserializeYamlTransform(content, sourceFile.pathAsString)
        jobInfo.map { job =>
          // an unnamed transform takes the name of its folder
          if (job.name.isEmpty) {
            // The folder holding the config is used, e.g. .../sales/_config.sl.yml gets the name
            // sales; the file is then rewritten with that name.
            val domainName = sourcePath.getParent.getName
            val namedJob = job.copy(name = domainName)
            YamlSerde.serializeToPath(sourcePath, namedJob)(settings.storageHandler())
          }
        }
      } else if (isTask) {
        val taskInfo = YamlSerde.deserializeYamlTask(content, sourceFile.pathAsString)
        // E.g. daily.sl.yml declaring name weekly is moved to weekly.sl.yml, and daily.sql and
        // daily.py follow if they exist.
        val filenamePrefix = extractPrefixRegex(path)
        if (taskInfo.name != filenamePrefix) {
          settings
            .storageHandler()
            .move(
              sourcePath,
              new Path(sourcePath.getParent, s"${taskInfo.name}.sl.yml")
            )
          val sqlPath = new Path(sourcePath.getParent, s"$filenamePrefix.sql")
          if (settings.storageHandler().exists(sqlPath)) {
            settings
              .storageHandler()
              .move(
                sqlPath,
                new Path(sourcePath.getParent, s"${taskInfo.name}.sql")
              )
          }
          val pyPath = new Path(sourcePath.getParent, s"$filenamePrefix.py")
          if (settings.storageHandler().exists(pyPath)) {
            settings
              .storageHandler()
              .move(
                pyPath,
                new Path(sourcePath.getParent, s"${taskInfo.name}.py")
              )
          }
          val domainName = sourcePath.getParent.getName
          // The rename reaches the schema handler as a delete of the old name and an add of the
          // new one, with the folder name as domain.
          settings.schemaHandler().taskDeleted(domainName, filenamePrefix)
          settings.schemaHandler().taskAdded(domainName, taskInfo.name)
        }
      } else if (isTable) {
        // Only the first table in the parsed content decides the filename.
        val tableInfo = YamlSerde.deserializeYamlTables(content, sourceFile.pathAsString).head
        val filenamePrefix = extractPrefixRegex(path)
        if (tableInfo.table.name != filenamePrefix) {
          settings
            .storageHandler()
            .move(
              sourcePath,
              new Path(sourcePath.getParent, s"${tableInfo.table.name}.sl.yml")
            )
        }
        val domainName = sourcePath.getParent.getName
        settings.schemaHandler().tableDeleted(domainName, filenamePrefix)
        settings.schemaHandler().tableAdded(domainName, tableInfo.table.name)
      }
    }
  }

  def load(area: Path, basePath: String)(implicit
    settings: Settings
  ): Try[List[String]] = Try {
    // An empty basePath lists the area itself, so only non-empty values are validated.
    if (basePath.nonEmpty) Utils.assertIsSecureFile(basePath)
    val path = new Path(s"${area.toString}/$basePath")
    // Non-recursive; returns bare file names, not full paths.
    settings.storageHandler().list(path, ".yml", recursive = false).map(_.path.getName)
  }

}
