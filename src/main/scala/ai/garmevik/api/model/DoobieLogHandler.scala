/*
 * Turns doobie's per-statement log events into scala-logging entries. Successful statements go to
 * debug level with their timings; failed statements go to error level with the exception attached.
 */
package ai.garmevik.api.model

import cats.effect.IO
import com.typesafe.scalalogging.StrictLogging
import doobie.util.log.{ExecFailure, LogEvent, LogHandler, ProcessingFailure, Success}

object DoobieLogHandler extends StrictLogging {

  /**
   * Logs each statement with its timings through scala-logging. Parameters are not logged, since
   * they may hold passwords and tokens.
   */
  val scalaLogger: LogHandler[IO] = new LogHandler[IO] {
    override def run(logEvent: LogEvent): IO[Unit] = IO {
      logEvent match {
        // Success and ProcessingFailure both carry two timings: the time spent executing the
        // statement and the time spent processing its result. The skipped fields are the arguments
        // and the label.
        case Success(sql, _, _, exec, processing) =>
          logger.debug(s"SQL ok (exec ${exec.toMillis} ms, processing ${processing.toMillis} ms): ${sql.trim}")
        case ProcessingFailure(sql, _, _, exec, processing, failure) =>
          logger.error(s"SQL processing failed (exec ${exec.toMillis} ms, processing ${processing.toMillis} ms): ${sql.trim}", failure)
        // ExecFailure has no processing time, since the statement failed before any result was
        // read.
        case ExecFailure(sql, _, _, exec, failure) =>
          logger.error(s"SQL execution failed (exec ${exec.toMillis} ms): ${sql.trim}", failure)
      }
    }
  }
}
