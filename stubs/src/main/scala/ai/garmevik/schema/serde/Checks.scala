// Stand-in for the core library (ai.garmevik.schema): light validity checks shared by the model.
package ai.garmevik.schema.serde

import ai.garmevik.config.Settings
import ai.garmevik.schema.model.{Severity, ValidationMessage}

import scala.util.Try

object Checks {
  def err(target: String, msg: String): ValidationMessage = ValidationMessage(Severity.Error, target, msg)
  def warn(target: String, msg: String): ValidationMessage = ValidationMessage(Severity.Warning, target, msg)

  /** Empty names, names not matching the whole of `regex`. */
  def name(target: String, name: String, regex: String): List[ValidationMessage] =
    if (name == null || name.isEmpty) List(err(target, "name is empty"))
    else if (regex != null && regex.nonEmpty && !Try(name.matches(regex)).getOrElse(true))
      List(err(target, s"name '$name' does not match pattern $regex"))
    else Nil

  def connection(target: String, ref: Option[String])(implicit settings: Settings): List[ValidationMessage] =
    ref.filter(_.nonEmpty).toList.flatMap { r =>
      if (settings.appConfig.connections.contains(r)) Nil else List(err(target, s"connection '$r' is not defined in application connections"))
    }

  def regex(target: String, r: String): List[ValidationMessage] =
    Try(java.util.regex.Pattern.compile(r)).failed.toOption.map(e => err(target, s"invalid regex '$r': ${e.getMessage}")).toList

  private val cronField = "[0-9*?/,\\-LW#A-Za-z]+"

  /** A cron expression of 5 to 7 fields, or a schedule preset name. */
  def cron(target: String, c: Option[String], presets: Map[String, String]): List[ValidationMessage] =
    c.filter(_.trim.nonEmpty).toList.flatMap { s =>
      val fields = s.trim.split("\\s+")
      val ok = presets.contains(s.trim) || s.trim.startsWith("@") || (fields.length >= 5 && fields.length <= 7 && fields.forall(_.matches(cronField)))
      if (ok) Nil else List(err(target, s"invalid cron expression '$s'"))
    }

  def toEither(msgs: List[ValidationMessage]): Either[List[ValidationMessage], Boolean] =
    if (msgs.nonEmpty) Left(msgs) else Right(true)
}
