// Stand-in for the core library (ai.garmevik.schema): Jackson helpers shared by the metadata model
// (enum-like values written as plain strings, java.util.regex.Pattern fields as their regex, and
// readers that accept a file's wrapper key such as `load:`/`table:`/`task:`/`transform:`/`dag:`).
package ai.garmevik.schema.serde

import com.fasterxml.jackson.annotation.JsonInclude.Include
import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import java.util.regex.Pattern

abstract class StringSer[T] extends JsonSerializer[T] {
  override def serialize(v: T, g: JsonGenerator, p: SerializerProvider): Unit = g.writeString(v.toString)
}

abstract class StringDeser[T](f: String => T) extends JsonDeserializer[T] {
  override def deserialize(p: JsonParser, c: DeserializationContext): T = f(p.getValueAsString)
}

class PatternSer extends StringSer[Pattern]
class PatternDeser extends StringDeser[Pattern](Pattern.compile(_))

/** Reads a value of `cls` from a node that is either `{<key>: {...}}` or the plain object. */
abstract class Unwrapping[T](key: String, cls: Class[T]) extends JsonDeserializer[T] {
  override def deserialize(p: JsonParser, c: DeserializationContext): T = {
    val node: JsonNode = p.readValueAsTree()
    val inner = if (node.isObject && node.get(key) != null && node.get(key).isObject) node.get(key) else node
    Unwrapping.plain.treeToValue(inner, cls)
  }
}

object Unwrapping {
  @JsonDeserialize(using = classOf[JsonDeserializer.None])
  abstract class Plain

  private val wrapped = List(
    "DomainInfo",
    "SchemaInfo",
    "AutoTaskInfo",
    "AutoJobInfo",
    "DagInfo"
  ).map(n => Class.forName(s"ai.garmevik.schema.model.$n"))

  /** Mapper that reads the wrapped types with their ordinary bean deserializers. */
  lazy val plain: ObjectMapper = {
    val m = new ObjectMapper()
      .registerModule(DefaultScalaModule)
      .setSerializationInclusion(Include.NON_ABSENT)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    wrapped.foreach(c => m.addMixIn(c, classOf[Plain]))
    m
  }
}
