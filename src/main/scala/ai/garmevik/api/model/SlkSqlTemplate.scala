/*
 * Loads SQL templates from two JSON classpath resources when the companion object is first
 * initialised, storing them by engine name and then by template id. byId and getAll look in one
 * engine's map and retry with "jdbc" when the engine name is unknown. validate only accepts SQL
 * that contains the table placeholder. The request and response case classes carry an id, JSON
 * params and result rows.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings.jsonMapper
import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.databind.JsonNode

import java.io.FileNotFoundException
import scala.annotation.tailrec
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try, Using}

case class SlkSqlTemplate(id: Long, description: Option[String], sql: String) {
  def this() = this(0L, None, "")

  override def toString: String =
    s"SlkSqlTemplate:\n\tid=$id\n\tdescription=$description\n\tsql=$sql"
}

case class QueryExecutionRequest(id: Long, table: String, params: JsonNode) {
  def toResponse(result: Seq[JsonNode]): QueryExecutionResponse = {
    QueryExecutionResponse(id, params, result)
  }

  override def toString: String =
    s"QueryExecutionRequest:\n\tid=$id\n\ttable=$table\n\tparams=$params"
}

case class QueryExecutionResponse(
  val id: Long,
  val params: JsonNode,
  val result: Seq[JsonNode]
)

object SlkSqlTemplate {

  private def loadTemplatesAsMap(resourcePath: String): Map[Long, String] = {
    Using(getClass.getResourceAsStream(resourcePath)) { inputStream =>
      if (inputStream == null) {
        throw new FileNotFoundException(s"Resource not found: $resourcePath")
      }

      val templateList =
        jsonMapper.readValue(inputStream, new TypeReference[List[SlkSqlTemplate]]() {})

      // toMap keeps one entry per id, so ids 1, 1 and 2 give a map of size 2 against a list of
      // size 3, which is rejected below.
      val templateMap = templateList.map(t => t.id -> t.sql).toMap

      // Ensure no duplicate IDs exist
      if (templateMap.size != templateList.size) {
        throw new Exception(s"Duplicate IDs found. Map size (${templateMap.size}) is different from list size (${templateList.size}).")
      }

      templateMap
    } match {
      case Success(map)       => map
      // Rethrowing means any missing file, parse error or duplicate id escapes object
      // initialisation, so the first use of SlkSqlTemplate fails.
      case Failure(exception) => throw exception
    }
  }

  val templateMaps: Map[String, Map[Long, String]] = Map(
    "jdbc"     -> loadTemplatesAsMap("/sql-templates.jdbc.json"),
    "bigquery" -> loadTemplatesAsMap("/sql-templates.bigquery.json")
  )

  /**
   * The match is case-insensitive across the whole pattern but needs exactly one space, so "from
   * __TABLE__" matches while "FROM  __table__" does not.
   */
  val mandatoryFromRegex: Regex = """(?i)FROM __table__""".r

  def validate(template: SlkSqlTemplate): Try[SlkSqlTemplate] = {
    mandatoryFromRegex.findFirstIn(template.sql) match {
      case Some(_) => Success(template)
      case None => Failure(new IllegalArgumentException(s"SQL must contain ${mandatoryFromRegex}"))
    }
  }

  // Unknown engines fall back to the jdbc templates
  @tailrec
  def byId(engine: String, templateId: Long): SlkSqlTemplate =
    templateMaps.get(engine) match {
      case Some(map) =>
        map.get(templateId) match {
          case Some(sql) => SlkSqlTemplate(templateId, None, sql)
          case None =>
            throw new NoSuchElementException(
              s"Template with id $templateId not found for engine $engine"
            )
        }
      case None =>
        // This recurses at most once because "jdbc" is always a key, so an unknown engine with a
        // missing id reports engine jdbc.
        byId("jdbc", templateId)
    }

  @tailrec
  def getAll(engine: String, limit: Option[Int]): Seq[SlkSqlTemplate] =
    templateMaps.get(engine) match {
      case Some(map) =>
        // The order follows Map iteration rather than id order, so the limit keeps the first n
        // entries of that order.
        val templates = map.map(entry => SlkSqlTemplate(entry._1, None, entry._2)).toSeq
        limit match {
          case Some(limit) => templates.take(limit)
          case None        => templates
        }
      case None =>
        getAll("jdbc", limit)
    }

}
