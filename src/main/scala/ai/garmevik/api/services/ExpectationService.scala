package ai.garmevik.api.services

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.job.metrics.ExpectationReport
import ai.garmevik.job.transform.AutoTask
import ai.garmevik.utils.Utils
import com.typesafe.scalalogging.StrictLogging

import scala.util.{Failure, Success, Try}

/**
 * Expectations are Jinja macros kept in the project's metadata/expectations folder. Each
 * `<category>.j2` file is a category and each `{% macro name(column, ...) %} SELECT ... {% endmacro %}`
 * in it an expectation. An expectation holds when its query returns no row, or when the first
 * value of its first row is true or zero (e.g. the count of the rows that break it).
 */
class ExpectationService extends StrictLogging {

  private val macroRegex =
    """(?s)\{%-?\s*macro\s+(\w+)\s*\(([^)]*)\)\s*-?%\}(.*?)\{%-?\s*endmacro\s*-?%\}""".r

  /** Expectation files by category */
  private def files()(implicit settings: Settings): List[(String, String)] =
    settings
      .storageHandler()
      .list(DatasetArea.expectations, ".j2", recursive = true)
      .map(info => info.path.getName.stripSuffix(".j2") -> settings.storageHandler().read(info.path))

  /** Macros of a file: name -> (parameter names with their default value, body) */
  private def macros(content: String): List[(String, (List[(String, Option[String])], String))] =
    macroRegex
      .findAllMatchIn(content)
      .map { m =>
        val params = m.group(2).split(",").toList.map(_.trim).filter(_.nonEmpty).map { param =>
          param.split("=", 2).toList match {
            case name :: default :: Nil =>
              name.trim -> Some(default.trim.stripPrefix("'").stripSuffix("'").stripPrefix("\"").stripSuffix("\""))
            case name :: _ => name.trim -> None
            case Nil       => param -> None
          }
        }
        m.group(1) -> (params, m.group(3).trim)
      }
      .toList

  def categories(settings: Settings): Try[List[String]] = Try {
    files()(settings).map(_._1).distinct.sorted
  }

  def expectationDefinitions(category: String)(implicit settings: Settings): Try[List[String]] = Try {
    files().filter(_._1 == category).flatMap { case (_, content) => macros(content).map(_._1) }.sorted
  }

  def runExpectations(request: RunExpectationsRequest, accessToken: Option[String])(implicit
    settings: Settings
  ): Try[List[ExpectationReport]] = Try {
    assert(DomainService.isDomainNameValid(request.domain), s"domain name ${request.domain} is invalid")
    assert(SchemaService.isTableNameValid(request.table), s"table name ${request.table} is invalid")
    val definitions = files().flatMap { case (_, content) => macros(content) }.toMap
    val fullTableName = s"${request.domain}.${request.table}"
    request.expectations.toList.map { case (name, column) =>
      val (params, body) =
        definitions.getOrElse(name, throw new Exception(s"Expectation $name not found"))
      // The first parameter takes the column, a parameter named table takes the table, the
      // others their default value.
      val values: Map[String, Any] = params.zipWithIndex.map {
        case ((param, _), 0)              => param -> column
        case ((param, _), _) if param == "table" => param -> fullTableName
        case ((param, default), _)        => param -> default.getOrElse("")
      }.toMap + ("SL_THIS" -> fullTableName)
      val sql = Utils.parseJinja(body, values).replace("SL_THIS", fullTableName)
      val result = AutoTask.executeSelect(
        request.domain,
        request.table,
        sql,
        false,
        settings.appConfig.connectionRef,
        accessToken,
        false,
        false,
        200,
        1,
        None
      )(settings, settings.storageHandler(), settings.schemaHandler())
      result match {
        case Success(rows) =>
          val value = rows.headOption.flatMap(_.headOption).map(_._2)
          val count = value.collect { case n: java.lang.Number => n.longValue() }
          val success = value match {
            case None | Some(null)          => true
            case Some(b: java.lang.Boolean) => b.booleanValue()
            case Some(n: java.lang.Number)  => n.doubleValue() == 0
            case Some(other)                => other.toString.trim == "0" || other.toString.equalsIgnoreCase("true")
          }
          ExpectationReport(name, column, Some(sql), count, None, success)
        case Failure(e) =>
          logger.warn(s"Expectation $name on $fullTableName.$column failed", e)
          ExpectationReport(name, column, Some(sql), None, Some(e.getMessage), success = false)
      }
    }
  }
}
