package ai.garmevik.api.errors

/**
 * Error output of every endpoint; SlkRoute maps each case to its status code.
 */
sealed trait ErrorInfo {
  def msg: String
}

/**
 * Case classes: two errors of the same type and message compare equal.
 */
case class NotFound(msg: String) extends ErrorInfo

case class Unauthorized(msg: String) extends ErrorInfo

case class Forbidden(msg: String) extends ErrorInfo

case class Conflict(msg: String) extends ErrorInfo

case class ErrorMessage(msg: String) extends ErrorInfo

case class BadRequest(msg: String) extends ErrorInfo

case class InternalServerError(msg: String) extends ErrorInfo
