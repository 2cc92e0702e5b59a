/*
 * Defines how an engine-specific executor turns an SQL template plus request parameters into
 * result rows. execute calls prepareQuery, whose engine form is Q, and then executeAndGetResult.
 * The shared helpers run in a fixed order: textParameters first turns text values into bound ?
 * marks, and substituteVars then inlines whatever @names remain as SQL literals. lowercaseKeys
 * normalises the parsed rows.
 */
package ai.garmevik.api.services.queryexecutor

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{QueryExecutionRequest, SlkSqlTemplate}
import ai.garmevik.config.Settings
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeType

import java.util.regex.Matcher
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

trait QueryExecutor[Q] {
  /**
   * Writes a ? for each @name whose value is a text, or for each text of a list, and returns the texts
   * in the order of their placeholders, to be bound as parameters; a text in quotes is bound without
   * them. The other values are left to substituteVars.
   */
  protected def textParameters(params: JsonNode, query: String): (String, List[String]) = {
    val texts = ListBuffer.empty[String]
    def bind(value: JsonNode): String = {
      val text = value.asText()
      // A value that is a lone quote (length 1) is kept as is.
      texts += (if (text.length > 1 && text.startsWith("'") && text.endsWith("'")) text.substring(1, text.length - 1) else text)
      "?"
    }
    // For example, params {"name": "'x'", "ids": ["a", 3]} turn "@name IN @ids" into "? IN [?, 3]"
    // with texts x, a.
    val queryWithPlaceholders = "@(\\w+)".r.replaceAllIn(
      query,
      m =>
        Option(params.get(m.group(1))) match {
          case Some(value) if value.isTextual => bind(value)
          case Some(value) if value.isArray && value.elements().asScala.exists(_.isTextual) =>
            value.elements().asScala.map(e => if (e.isTextual) bind(e) else e.asText()).mkString("[", ", ", "]")
          // Names with no text value keep their @name for substituteVars; quoteReplacement stops
          // replaceAllIn from reading $ or \ in the kept text.
          case _ => Matcher.quoteReplacement(m.matched)
        }
    )
    (queryWithPlaceholders, texts.toList)
  }

  protected def substituteVars(params: JsonNode, query: String): String = {
    // Each field replaces its @name everywhere, in field order; names already replaced by ? no
    // longer match. Booleans become true/false, null becomes NULL and numbers become their text.
    // Arrays become [a, b] of element texts without quotes. Anything else is quoted unless it is
    // already in single quotes, so abc becomes 'abc'.
    params.fields().asScala.foldLeft(query) { (current, entry) =>
      current.replaceAll(
        "@" + entry.getKey,
        entry.getValue.getNodeType match {
          case JsonNodeType.BOOLEAN =>
            entry.getValue.asBoolean().toString
          case JsonNodeType.NULL =>
            "NULL"
          case JsonNodeType.NUMBER =>
            entry.getValue.asText()
          case JsonNodeType.ARRAY =>
            entry.getValue.elements().asScala.map(_.asText()).mkString("[", ", ", "]")
          case _ =>
            val text = entry.getValue.asText()
            if (text.startsWith("'") && text.endsWith("'"))
              text
            else
              s"'$text'"
        }
      )
    }
  }

  protected def prepareQuery(template: SlkSqlTemplate, request: QueryExecutionRequest)(implicit
    settings: Settings
  ): Q

  def executeAndGetResult(query: Q)(implicit settings: Settings): Seq[JsonNode]

  /**
   * This is the public entry point, since prepareQuery is protected; it always prepares the query
   * and then runs it.
   */
  def execute(template: SlkSqlTemplate, request: QueryExecutionRequest)(implicit
    settings: Settings
  ): Seq[JsonNode] = {
    val query = prepareQuery(template, request)
    executeAndGetResult(query)
  }

  /**
   * Only top-level names are lowercased, and nested objects are kept as they are. If two names
   * differ only in case, the later one replaces the earlier.
   */
  def lowercaseKeys(res: Seq[JsonNode]): Seq[JsonNode] = {
    res.map { node =>
      val lowerCaseNode = SlkApiSettings.jsonMapper.createObjectNode()
      node.fieldNames().asScala.foreach { fieldName =>
        lowerCaseNode.set[JsonNode](fieldName.toLowerCase(), node.get(fieldName))
      }
      lowerCaseNode
    }
  }

}
