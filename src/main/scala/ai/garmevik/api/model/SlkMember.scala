/*
 * Reads and writes rows of the slk_member table as SlkMember values through doobie queries that
 * block until they finish. Each companion method builds one SQL fragment with interpolated
 * parameters and runs it in a transaction on a transactor from SlkApiSettings.apiConfig. Each
 * returns a decoded row, a list, a count, a success flag or the number of affected rows. The
 * methods share no state beyond the log handler and the configured transactors, so they need no
 * particular call order.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings
import cats.effect.unsafe.implicits.global
import cats.effect.IO
import doobie.implicits._

/**
 * Field order must match the column order in every select below, since rows decode by position;
 * the defaults only apply when building a member in code.
 */
case class SlkMember(
  id: Long,
  name: String,
  email: String,
  access: SlkUserAccess,
  registered: Boolean,
  token: String,
  role: String = "public",
  disabled: Boolean = false,
  created: java.sql.Timestamp = java.sql.Timestamp.from(java.time.Instant.now),
  updated: java.sql.Timestamp = java.sql.Timestamp.from(java.time.Instant.now),
  logged: java.sql.Timestamp = java.sql.Timestamp.from(java.time.Instant.now)
) {
  // Falls back to the local part of the email when no name is set
  def getName(): String = {
    // Option(name) is empty only for null, so an empty string is returned as is; a null name with
    // "ann@host" gives "ann", and an email without "@" returns the whole email.
    if (Option(name).isDefined)
      name
    else
      email.split("@")(0)
  }
}

object SlkMember {
  /**
   * Implicit log handler kept in scope for every query built in this object.
   */
  implicit val logHandler: doobie.util.log.LogHandler[IO] = DoobieLogHandler.scalaLogger

  /**
   * Gives None when no row has this id; option raises an error if more than one row matches.
   */
  def byId(memberId: Long): Option[SlkMember] = {
    val selectQry: doobie.Query0[SlkMember] =
      sql"select id, name, email, access, registered, token, role, disabled, created, updated, logged from slk_member where id = $memberId"
        .query[SlkMember]
    // Reads use the read-only transactor and writes use transactor. unsafeRunSync blocks the
    // caller on the global runtime.
    selectQry.option.transact(SlkApiSettings.apiConfig.readOnlyTransactor).unsafeRunSync()
  }

  def byEmail(email: String): Option[SlkMember] = {
    val selectQry: doobie.Query0[SlkMember] =
      sql"select id, name, email, access, registered, token, role, disabled, created, updated, logged from slk_member where email = $email"
        .query[SlkMember]
    selectQry.option.transact(SlkApiSettings.apiConfig.readOnlyTransactor).unsafeRunSync()
  }

  /**
   * True only when exactly one row changed, so an unknown id gives false.
   */
  def register(memberId: Long, register: Boolean): Boolean = {
    val updateQry =
      sql"update slk_member set registered = $register where id = $memberId"
    updateQry.update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }
  def delete(memberId: Long): Boolean = {
    val deleteQry =
      sql"""delete from slk_member where id = $memberId"""
    deleteQry.update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /**
   * Loads the whole table into memory in one list.
   */
  def all(): List[SlkMember] = {
    val selectAllQry: doobie.Query0[SlkMember] =
      sql"select id, name, email, access, registered, token, role, disabled, created, updated, logged from slk_member"
        .query[SlkMember]
    selectAllQry.to[List].transact(SlkApiSettings.apiConfig.readOnlyTransactor).unsafeRunSync()
  }

  /**
   * The insert leaves out id and logged, so the database must fill them. A null name is stored as
   * the email's local part via getName. Created and updated take the current time, not the
   * member's own fields; success means exactly one inserted row.
   */
  def create(member: SlkMember): Boolean = {
    val insertQry =
      sql"""insert into slk_member(name, email, access, registered, token, role, disabled, created, updated)
         values(
         ${member.getName()}, ${member.email},
         ${member.access},
         ${member.registered},
         ${member.token},
         ${member.role},
         ${member.disabled},
         ${java.sql.Timestamp.from(java.time.Instant.now)},
         ${java.sql.Timestamp.from(java.time.Instant.now)})"""
    insertQry.update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /**
   * Sets only access and updated; the count returned is 0 when no row has member.id.
   */
  def updateAccess(member: SlkMember): Int = {
    val updateQry =
      sql"""update
          slk_member set
          access = ${member.access},
          updated = ${java.sql.Timestamp.from(java.time.Instant.now)}
          where id = ${member.id}"""
    updateQry.update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }
  def updateRole(member: SlkMember): Int = {
    val updateQry =
      sql"""update
          slk_member set
          role = ${member.role},
          updated = ${java.sql.Timestamp.from(java.time.Instant.now)}
          where id = ${member.id}"""
    updateQry.update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }
  def updateDisabled(member: SlkMember): Int = {
    val updateQry =
      sql"""update
          slk_member set
          disabled = ${member.disabled},
          updated = ${java.sql.Timestamp.from(java.time.Instant.now)}
          where id = ${member.id}"""
    updateQry.update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }

  /**
   * Unlike the other updates, this leaves updated unchanged.
   */
  def updateLoggedIn(memberId: Long): Int = {
    val updateQry =
      sql"""update slk_member
          set logged = ${java.sql.Timestamp.from(java.time.Instant.now)} where id = $memberId"""
    updateQry.update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }

  /**
   * Returns the given token whether or not any row matched, so a missing member id goes unnoticed
   * by the caller.
   */
  def updateToken(memberId: Long, token: String): String = {
    val updateQry =
      sql"""update slk_member
            set token = $token where id = $memberId"""
    updateQry.update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
    token
  }

  /**
   * Raises an error rather than picking one if two members share the same token.
   */
  def byToken(token: String): Option[SlkMember] = {
    val selectQry: doobie.Query0[SlkMember] =
      sql"select id, name, email, access, registered, token, role, disabled, created, updated, logged from slk_member where token = $token"
        .query[SlkMember]
    selectQry.option.transact(SlkApiSettings.apiConfig.readOnlyTransactor).unsafeRunSync()
  }

  def count(): Long = {
    val countQry: doobie.Query0[Long] =
      sql"""select count(*) from slk_member"""
        .query[Long]
    // unique fits here because count(*) yields exactly one row, even on an empty table.
    countQry.unique.transact(SlkApiSettings.apiConfig.readOnlyTransactor).unsafeRunSync()
  }
}
