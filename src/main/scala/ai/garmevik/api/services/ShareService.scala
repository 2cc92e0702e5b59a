/*
 * Provides Try-wrapped calls over SlkShare storage: creating and looking up shares, setting the
 * users of a project's share, and deleting them. It also rejects names in the reserved prefix and
 * maps a member's shares to DuckDB file paths.
 */
package ai.garmevik.api.services

import ai.garmevik.api.model.{SlkProject, SlkShare, SlkShareUser}
import ai.garmevik.api.utils.ProjectArea
import ai.garmevik.config.Settings
import org.apache.hadoop.fs.Path

import scala.util.Try

class ShareService() {
  def createShare(projectId: Long, name: String): Try[Boolean] = {
    Try {
      // The check is case-insensitive, so "DuckDB.sales" is refused too. The AssertionError is
      // caught by Try and returned as a Failure.
      assert(
        !name.toLowerCase().startsWith("duckdb."),
        "Share name cannot start with 'duckdb.'"
      )
      SlkShare.create(SlkShare(projectId = projectId, name = name))
    }
  }

  def getShareByName(name: String): Try[Option[SlkShare]] = {
    Try(SlkShare.byName(name))
  }

  def getShareByProjectId(projectId: Long): Try[Option[SlkShare]] = {
    Try(SlkShare.byProjectId(projectId))
  }

  /** Members to share the project with
    */
  def setShareUsers(projectId: Long, users: List[String]): Try[Boolean] = {
    Try(SlkShare.setUsers(projectId, users))
  }

  def getShareUsers(projectId: Long): Try[List[SlkShareUser]] = {
    Try(SlkShare.usersByProjectId(projectId))
  }

  def deleteByProjectId(projectId: Long): Try[Boolean] = {
    Try(SlkShare.deleteByProjectId(projectId))
  }

  /**
   * If any share's project is missing, the whole call fails instead of skipping that share. Each
   * path is built from the project owner's id, not from the member's mail.
   */
  def duckDatabasesByMember(mail: String)(implicit settings: Settings): Try[List[Path]] = {
    Try {
      val shares: List[SlkShare] = SlkShare.byMember(mail)
      shares.map { share =>
        val prj = SlkProject.byId(share.projectId) match {
          case Some(project) => project
          case _ =>
            throw new IllegalArgumentException(s"Project with id ${share.projectId} not found")
        }
        ProjectArea.duckdbPath(prj.owner, share.projectId, share.name)
      }
    }
  }
}
