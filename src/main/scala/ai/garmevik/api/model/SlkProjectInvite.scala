/*
 * Stores and reads project invitations in the slk_project_invite table through doobie. Each method
 * builds one SQL statement, runs it on a transactor from apiConfig and blocks on the global
 * cats-effect runtime until it returns. Writes use the read-write transactor and report success by
 * checking the row count, while reads use the read-only transactor and decode rows into the case
 * class.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings.apiConfig
import doobie.implicits.{toConnectionIOOps, toSqlInterpolator}
import doobie.generic.auto._
import cats.effect.unsafe.implicits.global

import java.sql.Timestamp
import java.time.Instant

case class SlkProjectInvite(
  host: String,
  invited: String,
  master: Long,
  access: SlkProjectAccess,
  airflow_role: String,
  status: SlkInviteStatus,
  name: String = "",
  description: String = "",
  repository: String = "",
  created: Timestamp = Timestamp.from(Instant.now()),
  updated: Timestamp = Timestamp.from(Instant.now())
) {
  // Runs on every construction, including each row decoded by the queries below, so stored roles
  // are checked again on read.
  SlkAirflowAccess.validate(airflow_role)

  def getAirflowRoles(): Map[String, SlkAirflowAccess] = SlkAirflowAccess.roles(airflow_role)
}

object SlkProjectInvite {
  implicit val logHandler = DoobieLogHandler.scalaLogger

  /**
   * The created and updated columns are not inserted, so the case class defaults for them never
   * reach the table; true only when exactly one row was inserted.
   */
  def create(invite: SlkProjectInvite): Boolean = {
    sql"insert into slk_project_invite(host, invited, master, access, airflow_role, status, name, description, repository) values(${invite.host}, ${invite.invited}, ${invite.master}, ${invite.access}, ${invite.airflow_role}, ${invite.status}, ${invite.name}, ${invite.description}, ${invite.repository})".update.run
      .transact(apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  def updateNameAndDescriptionForMaster(
    master: Long,
    name: String,
    description: String
  ): Boolean = {
    // Changes every invite of the master, and returns true when at least one row matched.
    sql"update slk_project_invite set name = $name, description = $description where master = $master".update.run
      .transact(apiConfig.transactor)
      .unsafeRunSync() > 0
  }

  def byInvitedAndStatus(invited: String, status: SlkInviteStatus): List[SlkProjectInvite] = {
    sql"select host, invited, master, access, airflow_role, status, name, description, repository, created, updated from slk_project_invite where invited = $invited and status = $status"
      .query[SlkProjectInvite]
      .to[List]
      .transact(apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  /**
   * The result is true only when exactly one invite matches this master and invited user, so no
   * match gives false, and so do several matches even though all of them are still updated.
   */
  def setInvitedStatus(invited: String, master: Long, status: SlkInviteStatus): Boolean = {
    val now = Timestamp.from(Instant.now())
    sql"update slk_project_invite set status = $status, updated = $now where master = $master and invited = $invited".update.run
      .transact(apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  def byHostAndMaster(host: String, master: Long): List[SlkProjectInvite] = {
    sql"select i.host, i.invited, i.master, i.access, i.airflow_role, i.status, i.name, i.description, i.repository, i.created, i.updated from slk_project_invite i where host = $host and master = $master"
      .query[SlkProjectInvite]
      .to[List]
      .transact(apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  def byInvitedAndMaster(invited: String, master: Long): Option[SlkProjectInvite] = {
    // Name, description and repository come from the joined slk_project row whose id equals
    // master, not from the invite, so an invite without that project row yields None.
    sql"select i.host, i.invited, i.master, i.access, i.airflow_role, i.status, p.name, p.description, p.repository, i.created, i.updated from slk_project_invite i, slk_project p where i.invited = $invited and i.master = $master and i.master = p.id"
      .query[SlkProjectInvite]
      .option
      .transact(apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  /**
   * True only when exactly one row was removed.
   */
  def delete(host: String, invited: String, master: Long): Boolean = {
    sql"delete from slk_project_invite where host = $host and invited = $invited and master = $master".update.run
      .transact(apiConfig.transactor)
      .unsafeRunSync() == 1
  }
}
