/*
 * Stores, reads, lists and deletes worksheet files in the project worksheets area, using the
 * storage handler from the implicit Settings. It also runs worksheet text through DatabaseService.
 * Every name-based storage operation first passes the name through validateWorksheetName, so a bad
 * name fails the returned Try before any storage access. Errors come back as Failure values.
 * execute is not wrapped in its own Try and returns the database service's result directly.
 */
package ai.garmevik.api.services

import ai.garmevik.api.utils.ProjectArea
import ai.garmevik.config.Settings
import com.typesafe.scalalogging.StrictLogging
import org.apache.hadoop.fs.Path

import scala.util.Try

class WorksheetService() extends StrictLogging {
  val dbService = new DatabaseService()

  /**
   * Any existing file is deleted before the write, so upserting an existing name replaces its
   * content.
   */
  def upsert(worksheetName: String, content: String)(implicit settings: Settings): Try[Unit] =
    Try {
      logger.info(s"Creating worksheet $worksheetName")
      validateWorksheetName(worksheetName)
      val worksheetPath = new Path(ProjectArea.worksheets, worksheetName)
      if (settings.storageHandler().exists(worksheetPath)) {
        settings.storageHandler().delete(worksheetPath)
      }
      settings.storageHandler().write(content, worksheetPath)
    }

  /**
   * Accepts only names ending in .sql or .py whose part before the last dot has one or more
   * letters, digits, underscores or hyphens. For example, my-report.sql passes. a.b.sql fails
   * because its prefix a.b contains a dot, and .sql fails because its prefix is empty.
   */
  private def validateWorksheetName(worksheetName: String): Unit = {
    if (!worksheetName.endsWith(".sql") && !worksheetName.endsWith(".py"))
      throw new Exception(
        s"Worksheet name $worksheetName is not valid. It should end with .sql or .py"
      )
    val filePrefix = worksheetName.substring(0, worksheetName.lastIndexOf('.'))
    if (!filePrefix.matches("^[a-zA-Z0-9_-]+$")) {
      throw new Exception(
        s"Worksheet name $worksheetName is not valid. It should only contain alphanumeric characters, underscores, and hyphens."
      )
    }
  }

  /**
   * A missing worksheets folder yields an empty list rather than a failure. Only direct children
   * ending in .sql are returned, as bare file names.
   */
  def list()(implicit settings: Settings): Try[List[String]] = Try {
    logger.info("Listing all worksheets")
    val worksheetPath = ProjectArea.worksheets
    if (!settings.storageHandler().exists(worksheetPath)) {
      Nil
    } else {
      settings
        .storageHandler()
        .list(worksheetPath, ".sql", recursive = false)
        .map(_.path.getName())
    }
  }

  def get(worksheetName: String)(implicit settings: Settings): Try[String] = Try {
    logger.info(s"Getting worksheet $worksheetName")
    validateWorksheetName(worksheetName)
    val worksheetPath = new Path(ProjectArea.worksheets, worksheetName)
    if (!settings.storageHandler().exists(worksheetPath)) {
      throw new Exception(s"Worksheet $worksheetName does not exist")
    }
    settings.storageHandler().read(worksheetPath)
  }

  /**
   * Unlike get, a missing worksheet is only logged, so deleting an absent name still succeeds.
   */
  def delete(worksheetName: String)(implicit settings: Settings): Try[Unit] = Try {
    logger.info(s"Deleting worksheet $worksheetName")
    validateWorksheetName(worksheetName)
    val worksheetPath = new Path(ProjectArea.worksheets, worksheetName)
    if (!settings.storageHandler().exists(worksheetPath)) {
      logger.warn(s"Worksheet $worksheetName does not exist")
    } else {
      settings.storageHandler().delete(worksheetPath)
    }
  }

  /**
   * The name is used only for logging and is not validated here. The content, paging values and
   * the connection reference from settings go straight to executeSelectOrUpdate.
   */
  def execute(
    worksheetName: String,
    worksheetContent: String,
    accessToken: Option[String],
    pageSize: Int,
    pageNumber: Int
  )(implicit settings: Settings): Try[List[List[(String, Any)]]] = {
    logger.info(s"$worksheetName Executing worksheet $worksheetContent")
    dbService.executeSelectOrUpdate(
      "__ignore__",
      "__ignore__",
      worksheetContent,
      summarizeOnly = false,
      settings.appConfig.connectionRef,
      accessToken,
      pageSize,
      pageNumber
    )
  }
}
