/*
 * Stores and reads named shares of a project and the member emails attached to each share, through
 * SQL on two tables keyed by project ID. Every method blocks on its database work with
 * unsafeRunSync on the global runtime, sending reads to the read-only transactor and writes to the
 * read-write one. The setUsers overloads first resolve the share, then replace its member list and
 * touch its updated timestamp.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings

import java.sql.Timestamp
import java.time.Instant
import cats.effect.unsafe.implicits.global
import cats.implicits._
import doobie.implicits._
import doobie.util.meta.Meta.TimestampMeta

/**
 * Both timestamps default to the moment the instance is built, not when it is inserted.
 */
case class SlkShare(
  projectId: Long,
  name: String,
  created: Timestamp = Timestamp.from(Instant.now()),
  updated: Timestamp = Timestamp.from(Instant.now())
)

object SlkShare {

  /**
   * Doobie's option yields None for no row and fails with an exception if several rows match.
   */
  def byProjectId(projectId: Long): Option[SlkShare] = {
    sql"select project_id, name, created, updated from slk_share where project_id = $projectId"
      .query[SlkShare]
      .option
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  def byName(shareName: String): Option[SlkShare] = {
    sql"select project_id, name, created, updated from slk_share where name = $shareName"
      .query[SlkShare]
      .option
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  /**
   * Returns true only when exactly one row was inserted; a database error is thrown rather than
   * returned as false.
   */
  def create(share: SlkShare): Boolean = {
    sql"""insert into slk_share (project_id, name, created, updated)
         values (${share.projectId}, ${share.name}, ${share.created}, ${share.updated})"""
      .update
      .run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /**
   * Resolves the name to its project ID, which then gets looked up again by the overload below.
   */
  def setUsers(shareName: String, users: List[String]): Boolean = {
    byName(shareName) match {
      case Some(share) => setUsers(share.projectId, users)
      case None => throw new IllegalArgumentException(s"Share $shareName not found")
    }
  }

  def setUsers(projectId: Long, users: List[String]): Boolean = {
    // This check runs in its own read transaction, apart from the write transaction below.
    val shareExists = byProjectId(projectId).isDefined
    if (!shareExists) {
      throw new IllegalArgumentException(s"Share with ID $projectId does not exist")
    }

    // The delete and the inserts run in one transaction, so an empty or failing user keeps the
    // users set before. Every insert runs before forall checks the counts; an empty list clears all
    // users and still returns true.
    val result = (sql"delete from slk_share_user where project_id = $projectId".update.run *>
      users.traverse { user =>
        // Reject empty user emails
        if (user.isEmpty) {
          throw new IllegalArgumentException("User email cannot be empty")
        }

        sql"insert into slk_share_user (project_id, mail) values ($projectId, $user)"
          .update
          .run
          .map(_ == 1)
      })
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
      .forall(_ == true)

    if (!result) {
      throw new RuntimeException(s"Failed to set users for share with ID $projectId")
    }

    // Update the share's updated timestamp
    sql"update slk_share set updated = ${Timestamp.from(Instant.now())} where project_id = $projectId".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
    true
  }

  def usersByProjectId(projectId: Long): List[SlkShareUser] = {
    sql"select project_id, mail, created, updated from slk_share_user where project_id = $projectId"
      .query[SlkShareUser]
      .to[List]
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  /**
   * Member rows are removed in one transaction before the share in another; if no share exists,
   * members are still deleted and false is returned.
   */
  def deleteByProjectId(projectId: Long): Boolean = {
    sql"delete from slk_share_user where project_id = $projectId"
      .update
      .run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
    sql"delete from slk_share where project_id = $projectId"
      .update
      .run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /**
   * A share is listed once for each of its member rows that match the email.
   */
  def byMember(mail: String): List[SlkShare] = {
    sql"""select s.project_id, s.name, s.created, s.updated
         from slk_share s
         join slk_share_user su on s.project_id = su.project_id
         where su.mail = $mail"""
      .query[SlkShare]
      .to[List]
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }
}
