/*
 * Builds doobie transactors that take each connection from the shared JDBC pool in JdbcDbUtils and
 * then run any DuckLake pre-actions on it. apply turns the Properties into an option map and hands
 * create a thunk. As a result, the pool lookup and the pre-actions happen each time a transaction
 * opens a connection, not when the transactor is built.
 */
package ai.garmevik.api.config

import ai.garmevik.extract.JdbcDbUtils

import java.sql.Connection
import java.util.Properties
import cats.effect.kernel.{Async, Resource}
import doobie.free.KleisliInterpreter
import doobie.util.log.LogHandler
import doobie.util.transactor.Strategy

import scala.jdk.CollectionConverters.SetHasAsScala

/**
 * Builds doobie transactors whose connections come from the Garmevik connection pool, with
 * preActions applied.
 */
class FromDriverManager[M[_]] {

  private def create(
    driver:    String,
    conn:      () => Connection, // thunk to allow for errors during construction
    strategy:  Strategy,
    logHandler: Option[LogHandler[M]]
  )(
    implicit ev: Async[M]
  ): doobie.Transactor.Aux[M, Unit] =
    doobie.Transactor(
      (),
      (_: Unit) => Resource.fromAutoCloseable[M, Connection](ev.blocking {
        Class.forName(driver); conn()
      }),
      KleisliInterpreter[M](logHandler.getOrElse(LogHandler.noop[M])).ConnectionInterpreter,
      strategy
    )

  def apply(
    driver:     String,
    url:        String,
    info:       Properties,
    preActions: Option[String],
    logHandler: Option[LogHandler[M]]
  )(
    implicit ev: Async[M]
  ): doobie.Transactor.Aux[M, Unit] =
    create(
      driver = driver,
      conn   = () => {
        // url and driver are appended last, so they replace any same-named entries from the
        // properties.
        val connectionOptions = info
          .stringPropertyNames()
          .asScala
          .map { key =>
            key -> info.getProperty(key)
          }
          .toMap ++ Map("url" -> url, "driver" -> driver)
        val conn = JdbcDbUtils.GarmevikConnectionPool.getConnection(None, connectionOptions)
        JdbcDbUtils.runDuckLakePreActions(conn, connectionOptions, preActions)
        conn
      },
      strategy = Strategy.default,
      logHandler = logHandler
    )

}
