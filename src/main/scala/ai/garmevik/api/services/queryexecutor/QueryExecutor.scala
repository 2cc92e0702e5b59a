package ai.garmevik.api.services.queryexecutor

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{QueryExecutionRequest, SlkSqlTemplate}
import ai.garmevik.config.Settings
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeType

import scala.jdk.CollectionConverters._

trait QueryExecutor[Q] {
  protected def substituteVars(params: JsonNode, query: String): String = {
    val queryPrepared = params.fields().asScala.foldLeft(query) { (current, entry) =>
      current.replaceAll(
        "@" + entry.getKey,
        entry.getValue.getNodeType match {
          case JsonNodeType.BOOLEAN =>
            entry.getValue.asBoolean().toString
          case JsonNodeType.NULL =>
            "NULL"
          case JsonNodeType.NUMBER =>
            entry.getValue.asLong().toString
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
    queryPrepared
  }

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
