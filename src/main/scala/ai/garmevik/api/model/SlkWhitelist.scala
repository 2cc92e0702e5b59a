/*
 * Keeps an email allow-list in the slk_whitelist table through doobie, and runs each query
 * synchronously with unsafeRunSync on the global runtime. Reads go through the read-only
 * transactor and writes through the main one. Entries are lowercased before they are written, and
 * isValid lowercases the email too, so matching ignores case.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings

import java.sql.Timestamp
import java.time.Instant
import doobie.implicits.*
import cats.effect.IO
import cats.effect.unsafe.implicits.global
import doobie.util.log.LogHandler
import cats.implicits.*

/**
 * The timestamp defaults apply only to values built in Scala; the inserts write just
 * email_or_domain.
 */
case class SlkWhitelist(
  emailOrDomain: String,
  created: Timestamp = Timestamp.from(Instant.now),
  updated: Timestamp = Timestamp.from(Instant.now)
)

object SlkWhitelist {
  implicit val logHandler: LogHandler[IO] = DoobieLogHandler.scalaLogger

  def isEmpty(): Boolean = {
    sql"select count(*) from slk_whitelist"
      .query[Int]
      .unique
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync() == 0
  }

  // An empty whitelist lets everyone in; otherwise the full email or its domain must be listed
  def isValid(email: String): Boolean = {
    val domain = email.toLowerCase().split("@").last
    // The || skips the lookup when the table is empty.
    isEmpty() || sql"select email_or_domain from slk_whitelist where email_or_domain = ${email.toLowerCase()} or email_or_domain = $domain"
      .query[String]
      .to[List]
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
      .nonEmpty
  }

  // Replaces the whole whitelist with the given entries, in one transaction
  def insertAll(emailsOrDomains: Seq[String]) = {
    (sql"delete from slk_whitelist".update.run *>
      emailsOrDomains.map(_.toLowerCase).distinct.toList.traverse { emailOrDomain =>
        sql"insert into slk_whitelist (email_or_domain) values ($emailOrDomain)".update.run
      }.map(_.sum))
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }

  def insert(emailOrDomain: String): Int = {
    sql"insert into slk_whitelist (email_or_domain) values (${emailOrDomain.toLowerCase()})".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync()
  }

  def deleteAll(): Int = {
    sql"delete from slk_whitelist".update.run.transact(SlkApiSettings.apiConfig.transactor).unsafeRunSync()
  }

  def all(): List[SlkWhitelist] = {
    sql"select email_or_domain, created, updated from slk_whitelist"
      .query[SlkWhitelist]
      .to[List]
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }
}
