/*
 * Stores and checks member password records in the slk_member_password table through doobie,
 * running each query synchronously on the shared transactor. New and changed passwords are
 * BCrypt-hashed before they are written. A login check loads the row by id and keeps it only when
 * the plaintext matches the stored hash. Each write reports success only when exactly one row was
 * affected.
 */
package ai.garmevik.api.model

import at.favre.lib.crypto.bcrypt.BCrypt
import doobie._
import doobie.implicits._

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.sql.Timestamp
import java.time.Instant
import ai.garmevik.api.config.SlkApiSettings.apiConfig.transactor
import cats.effect.IO
import cats.effect.unsafe.implicits.global
import org.apache.commons.codec.digest.DigestUtils

/**
 * The password field holds plaintext when passed to register or update, but the stored hash when
 * read back by byId; created and updated default to the time of construction.
 */
case class SlkMemberPassword(
  id: Long,
  password: String,
  failures: Int,
  locked: Boolean,
  created: Timestamp = Timestamp.from(Instant.now),
  updated: Timestamp = Timestamp.from(Instant.now)
)

object SlkMemberPassword {
  implicit val logHandler: doobie.util.log.LogHandler[IO] = DoobieLogHandler.scalaLogger

  def hashPassword(plaintext: String): String =
    // Cost factor 12 means 2^12 BCrypt rounds, and each call uses a new salt, so hashing the same
    // plaintext twice gives different strings.
    BCrypt.withDefaults.hashToString(12, plaintext.toCharArray)
  // Falls back to a plain SHA-256 comparison for hashes that are not BCrypt
  def checkPassword(plaintext: String, hashed: String): Boolean =
    // The prefix picks the scheme: "$2b$12$..." goes to BCrypt, while any other string, such as a
    // 64-character hex digest, goes to the SHA-256 comparison.
    if (isBcryptHash(hashed))
      BCrypt.verifyer().verify(plaintext.toCharArray, hashed).verified
    else
      // sha256Hex yields lowercase hex, so a stored digest in uppercase never matches.
      MessageDigest.isEqual(
        DigestUtils.sha256Hex(plaintext).getBytes(StandardCharsets.UTF_8),
        hashed.getBytes(StandardCharsets.UTF_8)
      )
  def isBcryptHash(hash: String): Boolean =
    hash.startsWith("$2a$") || // BCrypt version 2a
    hash.startsWith("$2b$") || // BCrypt version 2b
    hash.startsWith("$2y$")    // BCrypt version 2y

  def update(memberPassword: SlkMemberPassword): Boolean = {
    val hashedPassword = hashPassword(memberPassword.password)
    // Changing the password also clears failures and the lock.
    sql"update slk_member_password set password = $hashedPassword, failures = 0, locked = false where id = ${memberPassword.id}".update.run
      .transact(transactor)
      .unsafeRunSync() == 1
  }

  def updateCounters(memberPassword: SlkMemberPassword): Boolean = {
    // Writes the counters exactly as the caller computed them, unlike increaseFailures, which
    // increments in SQL without a prior read.
    sql"update slk_member_password set failures = ${memberPassword.failures}, locked = ${memberPassword.locked} where id = ${memberPassword.id}".update.run
      .transact(transactor)
      .unsafeRunSync() == 1
  }

  def setLock(memberId: Long, lock: Boolean): Boolean = {
    sql"update slk_member_password set locked = $lock where id = $memberId".update.run
      .transact(transactor)
      .unsafeRunSync() == 1
  }

  def increaseFailures(memberId: Long): Boolean = {
    sql"update slk_member_password set failures = failures + 1 where id = $memberId".update.run
      .transact(transactor)
      .unsafeRunSync() == 1
  }

  def byIdAndPassword(memberId: Long, password: String): Option[SlkMemberPassword] = {
    // None covers both a missing row and a wrong password; the failure count is left unchanged.
    byId(memberId).filter(mp => checkPassword(password, mp.password))
  }

  def byId(memberId: Long): Option[SlkMemberPassword] = {
    sql"""select id, password, failures, locked, created, updated from slk_member_password where id = $memberId"""
      .query[SlkMemberPassword]
      .option
      .transact(transactor)
      .unsafeRunSync()
  }

  def select(memberId: Long): Option[SlkMemberPassword] = {
    sql"""select id, password, failures, locked, created, updated from slk_member_password where id = $memberId"""
      .query[SlkMemberPassword]
      .option
      .transact(transactor)
      .unsafeRunSync()
  }

  def delete(memberId: Long): Boolean =
    sql"delete from slk_member_password where id = $memberId".update.run
      .transact(transactor)
      .unsafeRunSync() == 1

  def register(memberPassword: SlkMemberPassword): Boolean = {
    val hashedPassword = hashPassword(memberPassword.password)
    // The record's own failures and locked values are ignored in favour of 0 and false.
    sql"insert into slk_member_password(id, password, failures, locked, created, updated) values(${memberPassword.id}, $hashedPassword, 0, false, ${memberPassword.created}, ${memberPassword.updated})".update.run
      .transact(transactor)
      .unsafeRunSync() == 1
  }
}
