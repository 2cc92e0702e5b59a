// Stand-in for the core library (ai.garmevik.utils): YAML and JSON (de)serialisation of the metadata
// files, with the file wrappers (`load:`, `table:`, `task:`, `transform:`, `dag:`, `env:`,
// `application:`).
package ai.garmevik.utils

import ai.garmevik.schema.handlers.StorageHandler
import ai.garmevik.schema.model._
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.hadoop.fs.Path

import scala.jdk.CollectionConverters._
import scala.util.Try

object YamlSerde {
  val mapper: ObjectMapper = Utils.newYamlMapper().setSerializationInclusion(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY)
  private[garmevik] val jsonMapper: ObjectMapper = Utils.newJsonMapper()

  def serialize(o: Any): String = mapper.writeValueAsString(o)

  /** The file form of an object: versioned and wrapped under its kind's key. */
  def wrap(o: Any): Any = o match {
    case d: DomainInfo   => Map("version" -> 1, "load" -> d)
    case t: SchemaInfo   => Map("version" -> 1, "table" -> t)
    case t: AutoTaskInfo => Map("version" -> 1, "task" -> t)
    case j: AutoJobInfo  => Map("version" -> 1, "transform" -> j)
    case d: DagInfo      => Map("version" -> 1, "dag" -> d)
    case other           => other
  }

  def serializeToPath(path: Path, o: Any)(implicit storage: StorageHandler): Unit =
    storage.write(mapper.writeValueAsString(wrap(o)), path)

  def serializeToPath(path: Path, o: Any, storage: StorageHandler)(implicit d: DummyImplicit): Unit =
    serializeToPath(path, o)(storage)

  private def tree(content: String, path: String): JsonNode =
    Try(Option(mapper.readTree(content)).getOrElse(mapper.createObjectNode()))
      .recover { case e => throw new IllegalArgumentException(s"Invalid YAML in $path: ${e.getMessage}", e) }.get

  def deserializeYamlTask(content: String, path: String): AutoTaskInfo = {
    val t = mapper.treeToValue(tree(content, path), classOf[AutoTaskInfo])
    if (t.name.isEmpty && path.endsWith(".sl.yml")) t.copy(name = new Path(path).getName.stripSuffix(".sl.yml")) else t
  }

  def deserializeYamlTransform(content: String, path: String): Try[AutoJobInfo] =
    Try(mapper.treeToValue(tree(content, path), classOf[AutoJobInfo]))

  def deserializeYamlTables(content: String, path: String): List[TableDesc] = {
    val root = tree(content, path)
    val version = Option(root.get("version")).map(_.asInt(1)).getOrElse(1)
    val tables =
      if (root.has("tables") && root.get("tables").isArray) root.get("tables").elements().asScala.toList
      else List(root)
    val fileName = new Path(path).getName.stripSuffix(".sl.yml")
    tables.map { t =>
      val table = mapper.treeToValue(t, classOf[SchemaInfo])
      TableDesc(version, if (table.name.isEmpty && tables.size == 1 && path.endsWith(".sl.yml")) table.copy(name = fileName) else table)
    }
  }

  def deserializeYamlEnvConfig(content: String, path: String): EnvDesc = {
    val root = tree(content, path)
    val version = Option(root.get("version")).map(_.asInt(1)).getOrElse(1)
    val env = Option(root.get("env")).filterNot(_.isNull) match {
      case Some(n) => n.fields().asScala.map(e => e.getKey -> (if (e.getValue.isNull) "" else e.getValue.asText())).toMap
      case None    => Map.empty[String, String]
    }
    EnvDesc(version, env)
  }

  def deserializeYamlDagConfig(content: String, path: String): Try[DagInfo] =
    Try(mapper.treeToValue(tree(content, path), classOf[DagInfo]))

  /** Root node of an application file; a file without the `application:` key is wrapped in one. */
  def deserializeYamlApplicationNode(content: String, path: String): JsonNode = {
    val root = tree(content, path)
    if (root.has("application") || !root.isObject) root
    else {
      val n: ObjectNode = mapper.createObjectNode()
      n.put("version", 1)
      n.set[JsonNode]("application", root)
      n
    }
  }
}

object JsonSerializer {
  val mapper: ObjectMapper = Utils.newJsonMapper()
}
