/*
 * Exposes an implicit doobie log handler for IO queries and runs database migrations when init is
 * called.
 */
package ai.garmevik.api.model

import ai.garmevik.api.utils.{DBMigration, MultiDbUtils}
import doobie.util.log.LogHandler

object SlkDatabase {
  implicit val logHandler: LogHandler[cats.effect.IO] = DoobieLogHandler.scalaLogger

  def init(): Unit = {
    new DBMigration(MultiDbUtils.getSPCSProperties()).migrate()
  }
}
