/*
 * Keeps platform account credentials in the slk_platform table through doobie, blocking on each
 * query with unsafeRunSync on the global cats-effect runtime. Reads go through the read-only
 * transactor, while writes use the main transactor and return the number of affected rows.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings
import cats.effect.unsafe.implicits.global
import ai.garmevik.api.utils.Utils
import doobie.implicits._

import java.sql.Timestamp
import java.time.Instant

case class SlkPlatform(
  sf_account:       String,
  sf_client_id:     String,
  sf_client_secret: String,
  created:          Timestamp = Timestamp.from(Instant.now()),
  updated:          Timestamp = Timestamp.from(Instant.now())
) {
  /**
   * Returns a copy with the client id and secret passed through Utils.redactKey, keeping the
   * account and timestamps as they are.
   */
  def redact(): SlkPlatform = {
    this.copy(
      sf_client_id = Utils.redactKey(this.sf_client_id),
      sf_client_secret = Utils.redactKey(this.sf_client_secret)
    )
  }
}
object SlkPlatform {
  implicit val logHandler: doobie.LogHandler[cats.effect.IO] = DoobieLogHandler.scalaLogger

  /**
   * Yields None on an empty table, and doobie's option raises an error if more than one row comes
   * back.
   */
  def load(): Option[SlkPlatform] = {
    sql"select sf_account, sf_client_id, sf_client_secret, created, updated from slk_platform"
      .query[SlkPlatform]
      .option
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  /**
   * The record's own created and updated values are ignored, and both columns get the current time
   * instead.
   */
  def create(app: SlkPlatform): Int = {
    sql"""insert into slk_platform(sf_account, sf_client_id, sf_client_secret, created, updated)
         values(
         ${app.sf_account},
         ${app.sf_client_id},
         ${app.sf_client_secret},
         ${Timestamp.from(Instant.now())},
         ${Timestamp.from(Instant.now())})""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }

  /**
   * With no where clause every row is changed, while created keeps its stored value.
   */
  def update(app: SlkPlatform): Int = {
    sql"""update
          slk_platform set
          sf_account = ${app.sf_account},
          sf_client_id = ${app.sf_client_id},
          sf_client_secret = ${app.sf_client_secret},
          updated = ${Timestamp.from(Instant.now())}
          """.update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }

  /**
   * Removes every row and returns how many were deleted.
   */
  def delete(): Int = {
    sql"delete from slk_platform".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }
}
