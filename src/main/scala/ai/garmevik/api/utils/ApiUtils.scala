/*
 * Parses YAML text into immutable Scala maps and lists, mostly to pull out one nested section of a
 * task, table or refs document. Every reader goes through a SnakeYAML parser with the safe
 * constructor and expects the top level to be a mapping. Nested values stay as the Java
 * collections SnakeYAML builds; they are cast to HashMap or ArrayList only when a section is
 * unwrapped.
 */
package ai.garmevik.api.utils

import org.yaml.snakeyaml.{LoaderOptions, Yaml}
import org.yaml.snakeyaml.constructor.SafeConstructor

import scala.jdk.CollectionConverters._

object ApiUtils {

  /**
   * SafeConstructor builds only standard YAML types (maps, lists, scalars), never arbitrary
   * classes; a new instance per call means no parser state is shared between calls.
   */
  private def newYaml(): Yaml = new Yaml(new SafeConstructor(new LoaderOptions()))

  def loadYaml(yamlData: String): Map[String, Any] = {
    newYaml()
      .load[java.util.Map[String, Any]](yamlData)
      .asScala
      .toMap
  }

  /**
   * Returns the whole document when rootNode is absent, the nested mapping when its value is
   * non-null, and an empty map when the key is present but empty, e.g. "task:" alone.
   */
  def yamlMap2Dict(yamlData: String, rootNode: String): Map[String, Any] = {
    val obj = loadYaml(yamlData)
    obj.get(rootNode) match {
      case None                        => obj
      case Some(task) if task != null => task.asInstanceOf[java.util.HashMap[String, Any]].asScala.toMap
      case _                           => Map.empty
    }
  }

  /**
   * First unwraps an optional "load" level, then takes "table" as a single mapping, or else the
   * first entry of "tables"; with neither key the unwrapped map is returned as is.
   */
  def yamlTablesToMap(yamlData: String): Map[String, Any] = {
    val root = loadYaml(yamlData)
    val obj = root.get("load") match {
      case Some(load) => load.asInstanceOf[java.util.HashMap[String, Any]].asScala.toMap
      case None       => root
    }
    obj.get("table") match {
      case Some(schema) => schema.asInstanceOf[java.util.HashMap[String, Any]].asScala.toMap
      case None =>
        obj.get("tables") match {
          case Some(schemas) =>
            // Only the first table is used; an empty "tables" list makes head throw
            // NoSuchElementException.
            schemas
              .asInstanceOf[java.util.ArrayList[Any]]
              .asScala
              .head
              .asInstanceOf[java.util.HashMap[String, Any]]
              .asScala
              .toMap
          case None => obj
        }
    }
  }

  /**
   * Returns the elements of the top-level "refs" list, or Nil when that key is missing.
   */
  def yamlRefsToList(yamlData: String, rootNode: String): List[Any] = {

    newYaml()
      .load[java.util.Map[String, Any]](yamlData)
      .asScala
      .toMap
      .get("refs") match {
      case None       => Nil
      case Some(refs) => refs.asInstanceOf[java.util.ArrayList[Any]].asScala.toList
    }
  }

  /**
   * Parses a sample refs document and prints it as JSON, which shows that the Java maps inside the
   * list serialize directly.
   */
  def main(args: Array[String]): Unit = {
    val refsYaml =
      """
        |refs:
        |  # any reference to mytable1 will be replaced by my_table1_original
        |  - input:
        |      table: mytable1
        |    output:
        |      table: SL_THIS_TABLE
        |      domain: myds
        |      database: "{{PROJECT_ID}}"
        |  - input:
        |      table: mytabl.*
        |      domain: myds
        |    output:
        |      table: SL_THIS_TABLE
        |      domain: SL_THIS_DOMAIN
        |      database: "{{PROJECT_ID}}_dev"
        |
        |""".stripMargin

    val res = yamlRefsToList(refsYaml, "refs")
    import com.fasterxml.jackson.databind.ObjectMapper
    import com.fasterxml.jackson.module.scala.DefaultScalaModule
    val defaultObjectMapper: ObjectMapper =
      new ObjectMapper().registerModule(DefaultScalaModule)

    println(defaultObjectMapper.writeValueAsString(res))
  }
}
