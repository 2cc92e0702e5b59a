/*
 * Stores and reads monthly billing rows in slk_billing_info, where a row's month and year are
 * taken from its ts column. Each method builds a doobie statement, runs it on the read-only
 * transactor for queries or the writable one for changes, and blocks with unsafeRunSync so callers
 * get plain values.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings
import cats.effect.IO
import cats.effect.unsafe.implicits.global
import doobie.implicits._
import doobie.util.log

import java.sql.Timestamp
import java.time.Instant

/**
 * ts defaults to the current instant and billed to false only when a value is built in code; rows
 * read back carry the stored values.
 */
case class SlkBillingInfo(
  id: Long,
  cnt: Long,
  charge: Long,
  ts: Timestamp = Timestamp.from(Instant.now()),
  billed: Boolean = false
)

object SlkBillingInfo {
  implicit val logHandler: log.LogHandler[IO] = DoobieLogHandler.scalaLogger

  def byMonthAndYear(
    month: Int,
    year: Int
  ): Option[SlkBillingInfo] =
    // doobie's option fails if more than one row matches, so callers expect at most one row per
    // month.
    sql"select id, cnt, charge, ts, billed from slk_billing_info where EXTRACT(MONTH FROM ts) = $month AND EXTRACT(YEAR FROM ts) = $year"
      .query[SlkBillingInfo]
      .option
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()

  def delete(month: Int, year: Int): Unit = {
    sql"delete from slk_billing_info where EXTRACT(MONTH FROM ts) = $month AND EXTRACT(YEAR FROM ts) = $year".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }

  /**
   * Returns true only when exactly one row was written; the year-month-01 text becomes the first
   * day of that month.
   */
  def insert(cnt: Long, charge: Long, billed: Boolean, month: Int, year: Int): Boolean = {
    // The date text is bound as a single parameter: placeholders inside a quoted SQL literal are not substituted
    sql"insert into slk_billing_info (cnt, charge, ts, billed) values ($cnt, $charge, TO_TIMESTAMP(${s"$year-$month-01"},'YYYY-MM-DD'), $billed)".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /**
   * Replaces any rows for the month with one new row; the delete and the insert commit as separate
   * transactions.
   */
  def upsert(cnt: Long, charge: Long, billed: Boolean, month: Int, year: Int): Boolean = {
    delete(month, year)
    insert(cnt, charge, billed, month, year)
  }

  def byYear(
    year: Int
  ): List[SlkBillingInfo] =
    // Rows come back in month order.
    sql"select id, cnt, charge, ts, billed from slk_billing_info where EXTRACT(YEAR FROM ts) = $year ORDER BY EXTRACT(MONTH FROM ts)"
      .query[SlkBillingInfo]
      .to[List]
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()

  def setAsBilled(month: Int, year: Int): Unit = {
    sql"update slk_billing_info set billed = true where EXTRACT(MONTH FROM ts) = $month AND EXTRACT(YEAR FROM ts) = $year".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }

  /**
   * A month with no row counts as not billed.
   */
  def isBilled(month: Int, year: Int): Boolean = {
    sql"select billed from slk_billing_info where EXTRACT(MONTH FROM ts) = $month AND EXTRACT(YEAR FROM ts) = $year"
      .query[Boolean]
      .option
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
      .getOrElse(false)
  }
}
