package ai.garmevik.api.errors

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
