package ai.garmevik.api.services.queryexecutor

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{QueryExecutionRequest, SlkSqlTemplate}
import ai.garmevik.config.Settings
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeType

import java.util.regex.Matcher
import scala.jdk.CollectionConverters._

trait QueryExecutor[Q] {
  protected def substituteVars(params: JsonNode, query: String): String = {
    val queryPrepared = params.fields().asScala.foldLeft(query) { (current, entry) =>
      current.replaceAll(
        "@" + entry.getKey,
        Matcher.quoteReplacement(entry.getValue.getNodeType match {
          case JsonNodeType.BOOLEAN =>
            entry.getValue.asBoolean().toString
          case JsonNodeType.NULL =>
            "NULL"
          case JsonNodeType.NUMBER =>
            entry.getValue.asText()
          case JsonNodeType.ARRAY =>
            entry.getValue.elements().asScala.map(e => if (e.isTextual) quoteText(e.asText()) else e.asText()).mkString("[", ", ", "]")
          case _ =>
            val text = entry.getValue.asText()
            // A value already in quotes keeps them; the quotes inside it are escaped.
            if (text.length > 1 && text.startsWith("'") && text.endsWith("'"))
              quoteText(text.substring(1, text.length - 1))
            else
              quoteText(text)
        })
      )
    }
    queryPrepared
  }

  /** text as a string literal: a quote in it is doubled, as standard SQL reads it. */
  protected def quoteText(text: String): String = s"'${text.replace("'", "''")}'"

  protected def prepareQuery(template: SlkSqlTemplate, request: QueryExecutionRequest)(implicit
    settings: Settings
  ): Q

  def executeAndGetResult(query: Q)(implicit settings: Settings): Seq[JsonNode]

  def execute(template: SlkSqlTemplate, request: QueryExecutionRequest)(implicit
    settings: Settings
  ): Seq[JsonNode] = {
    val query = prepareQuery(template, request)
    executeAndGetResult(query)
  }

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
