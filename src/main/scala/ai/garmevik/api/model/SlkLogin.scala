/*
 * Reads and records login rows in the slk_login table through doobie, blocking the calling thread
 * on each query with unsafeRunSync on the global cats-effect runtime. Lookups and counts go
 * through the read-only transactor, while log inserts through the writable one. Every method
 * stands alone, sharing only the settings' transactors.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings
import cats.effect.IO
import cats.effect.unsafe.implicits.global
import doobie.*
import doobie.implicits.*
import doobie.util.log.LogHandler

import java.sql.Timestamp
import java.time.{Instant, ZoneId}

/** Represents a login record in the Garmevik system.
  *
  * @param id
  *   The unique identifier for the member (primary key)
  * @param email
  *   The email of the account
  * @param ts
  *   The timestamp of the login
  */
case class SlkLogin(id: Long, email: String, ts: java.sql.Timestamp = Timestamp.from(Instant.now()))

object SlkLogin {

  import ai.garmevik.api.model.DoobieLogHandler.*

  implicit val logHandler: LogHandler[IO] = scalaLogger

  def byId(memberId: Long): Option[SlkLogin] = {
    sql"select id, email, ts from slk_login where id = $memberId"
      .query[SlkLogin]
      .option
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  def byEmail(email: String): Option[SlkLogin] = {
    // option yields None when no row matches but raises an error when more than one row carries
    // the email, so duplicate emails surface as a failure.
    sql"select id, email,ts from slk_login where email = $email"
      .query[SlkLogin]
      .option
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  def count(): Long = {
    sql"""select count(*) from slk_login"""
      .query[Long]
      .unique
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  def countByMonthAndYear(month: Int, year: Int): Long = {
    require(month >= 1 && month <= 12, s"Month must be between 1 and 12, got $month")
    val currentYear = java.time.Instant.now().atZone(ZoneId.systemDefault()).getYear
    // The upper bound is the current year in the system-default zone, so a year of 2024, or a
    // month of 0 above, throws IllegalArgumentException before any query runs.
    require(year >= 2025 && year <= currentYear, s"Year must be between 2025 and $currentYear, got $year")

    sql"""select count(*) from slk_login where EXTRACT(MONTH FROM ts) = ${month} AND EXTRACT(YEAR FROM ts) = ${year}"""
      .query[Long]
      .unique
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  def log(email: String): Boolean = {
    val now = Timestamp.from(Instant.now())
    val nbInsertedRecords: Int = sql"""insert into slk_login (email, ts) values ($email, $now)""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
    // True only when exactly one row was affected; database errors propagate as exceptions instead
    // of returning false.
    nbInsertedRecords == 1
  }

}
