package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings
import cats.effect.unsafe.implicits.global
import doobie.free.connection.setAutoCommit
import doobie.implicits._
import doobie.util.transactor.{Strategy, Transactor}
import doobie.util.update.Update0

object GenericAccess {

  /**
   * Runs one statement on the API database in auto-commit, outside any transaction; statements
   * like CREATE DATABASE are refused inside one. Returns the update count.
   */
  def executeNoTransaction(sql: String): Int = {
    val xa =
      Transactor.strategy.set(SlkApiSettings.apiConfig.transactor, Strategy.void.copy(before = setAutoCommit(true)))
    Update0(sql, None).run.transact(xa).unsafeRunSync()
  }
}
