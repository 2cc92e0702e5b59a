/*
 * Keeps platform project records in step with the direct subfolders of a configured root
 * directory, each folder name serving as an external project key. At startup, watchProjects
 * soft-deletes every external project listed for the local admin member. It then starts a polling
 * monitor and re-adds each folder that currently exists, restoring its record or creating a new
 * one. After that, the monitor's directory create and delete events call the same add and remove
 * handlers. All calls share one session, built when the object is first used.
 */
package ai.garmevik.api.daemon

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{SessionData, SlkMember, SlkProject, SlkProjectAccess}
import ai.garmevik.api.services.{ProjectService, SlkProjectCreate}
import ai.garmevik.job.transform.AutoTask
import ai.garmevik.migration.ProjectMigrator
import ai.garmevik.schema.model.AutoTaskInfo
import com.typesafe.scalalogging.StrictLogging
import org.apache.commons.io.monitor.{FileAlterationListenerAdaptor, FileAlterationMonitor, FileAlterationObserver}

import java.io.{File, FileFilter}
import java.nio.file.Paths
import java.nio.file.{Files, Path}
import java.util.UUID
import java.util.concurrent.ThreadFactory
import scala.jdk.CollectionConverters.IterableHasAsScala

object ExternalLocalProjectsWatcher extends StrictLogging {
  private val localUser = "admin@localhost.local"
  /**
   * Resolved once when the object is first used; if the member is absent, the object fails to
   * initialize with IllegalArgumentException.
   */
  private val session = SlkMember.byEmail(localUser) match {
    case Some(member) => SessionData.build("basic",Map("email" -> member.email)).withMemberId(member.id)
    case None => throw new IllegalArgumentException(s"The member $localUser doesn't exists.")
  }
  private val projectService = new ProjectService()
  private val externalProjectFolder: Path = Paths.get(SlkApiSettings.apiConfig.externalProjectsRoot)
  def watchProjects(): Unit = {
    // When the root is missing or is a file, nothing is removed, scanned or watched.
    if(!Files.isDirectory(externalProjectFolder)){
      logger.warn("The path {} is not a directory. Ignoring external projects", externalProjectFolder)
    } else {
      // remove projects
      projectService.list(session.currentUserId, true).map(_.flatMap(_.external_project)).getOrElse(Nil).foreach{ externalProjectFolderName =>
        // Folders that still exist are restored by the scan below, so only projects whose folder
        // has vanished stay deleted.
        onProjectRemoved(externalProjectFolderName)
      }
      // The monitor is started before the scan so that folders created during startup still raise
      // events.
      val watcherThread = createWatcherThread()
      logger.info("Watching directory: {} for folder changes every {} ms ...", externalProjectFolder, SlkApiSettings.apiConfig.externalProjectsShare.pollIntervalMs)
      watcherThread.start() // start watching external project folder changes
      // add projects based on existing folders
      val folders = Files.newDirectoryStream(externalProjectFolder)
      // The stream lists only direct entries, and finally closes it even if a handler throws.
      try folders
        .asScala
        .filter(Files.isDirectory(_))
        .foreach(p => onProjectAdded(p.getFileName.toString))
      finally folders.close()
    }
  }

  /**
   * Returns an unstarted monitor; the caller must call start. Its thread is a daemon, so it does
   * not keep the JVM alive.
   */
  private def createWatcherThread(): FileAlterationMonitor = {

    val directoryToWatch = Paths.get(SlkApiSettings.apiConfig.externalProjectsRoot).toFile

    // only direct children of the watched folder are considered
    val observer = new FileAlterationObserver(
      directoryToWatch,
      new FileFilter {
        // Only entries whose parent is the root pass: root/p1 is observed, but root/p1/src is not.
        override def accept(file: File): Boolean =
          file.getParentFile.getAbsolutePath == directoryToWatch.getAbsolutePath
      })
    observer.addListener(new FileAlterationListenerAdaptor() {
      override def onDirectoryCreate(file: File): Unit = {
        onProjectAdded(file.getName)
      }

      override def onDirectoryDelete(file: File): Unit = {
        onProjectRemoved(file.getName)
      }
    })

    val daemonThreadFactory: ThreadFactory = new ThreadFactory {
      override def newThread(r: Runnable): Thread = {
        val monitorThread = new Thread(r)
        monitorThread.setDaemon(true)
        monitorThread
      }
    }
    val monitor = new FileAlterationMonitor(
      SlkApiSettings.apiConfig.externalProjectsShare.pollIntervalMs,
      observer)

    monitor.setThreadFactory(daemonThreadFactory)
    monitor
  }

  /**
   * A known name is restored, migrated and given an audit table; an unknown name becomes a new
   * project.
   */
  private def onProjectAdded(externalProjectName: String): Unit = {
    SlkProject.byExternalProject(externalProjectName) match {
      case Some(project) =>
        logger.info("Restore external project {} with id {}", externalProjectName, project.id)
        projectService.restoreExternalProject(session.currentUserId, project, externalProjectName)(session.settings())
        // The migration runs only after the restore, with the same session settings.
        new ProjectMigrator()(session.settings()).migrate()
        val autoTask = AutoTask.fromAutoTaskInfo(
          AutoTaskInfo("__IGNORE__", None, None, "audit", "audit", connectionRef = Some("sl_duckdb"), _auditTableName = Some("audit")), None)(session.settings())
        autoTask.createAuditTable()
      case None =>
        // Id 0 and a random UUID code are passed for the new record; the local admin member is its
        // owner with ADMIN access.
        val slkProject = SlkProjectCreate(
          project = SlkProject(
            id = 0,
            code = UUID.randomUUID().toString,
            name = externalProjectName,
            repository = "",
            description = "",
            owner = session.currentUserId,
            owner_email = localUser,
            access = SlkProjectAccess.ADMIN,
            pat = None,
            airflow_role = "DEV:OP,STAGING:OP,PROD:OP",
            external_project = Some(externalProjectName)),
          pat = ""
        )
        logger.info("Folder created: {}", externalProjectName)
        projectService.create(session.currentUserId, session.email, slkProject, sampleZipProjectFile = None)(session.settings())
    }
  }

  /**
   * Only the database record is soft-deleted; names without a record are ignored.
   */
  private def onProjectRemoved(externalProjectName: String): Unit = {
    SlkProject.byExternalProject(externalProjectName) match {
      case Some(project) =>
        logger.info("Soft deleting external project {} with id {}", externalProjectName, project.id)
        SlkProject.markDeleted(project.id, true)
      case None =>
        // Ignore
    }
  }

}
