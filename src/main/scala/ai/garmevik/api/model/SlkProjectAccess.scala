/*
 * Defines project access levels as string-backed values with four named instances, and converts
 * them to and from text. JSON conversion uses the custom Jackson serializer and deserializer
 * attached by annotation, and database columns use the doobie Get and Put instances. All parsing
 * from text goes through fromString.
 */
package ai.garmevik.api.model

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer, JsonSerializer, SerializerProvider}
import doobie.{Get, Put}

@JsonSerialize(using = classOf[SlkProjectAccessSerializer])
@JsonDeserialize(using = classOf[SlkProjectAccessDeserializer])
sealed case class SlkProjectAccess(value: String) {
  override def toString: String = value
}

object SlkProjectAccess {
  def toString(access: SlkProjectAccess): String = access.value

  def fromString(value: String): SlkProjectAccess = {
    // Matching is case-insensitive, so "read" yields READ. Any other text, including an empty
    // string, matches no case and throws a MatchError.
    value.toUpperCase() match {
      case "ADMIN"    => ADMIN
      case "READ"     => READ
      case "WRITE"    => WRITE
      case "NOACCESS" => NOACCESS
    }
  }

  object ADMIN extends SlkProjectAccess("ADMIN")
  object WRITE extends SlkProjectAccess("WRITE")
  object READ extends SlkProjectAccess("READ")
  object NOACCESS extends SlkProjectAccess("NOACCESS")

  val all: Set[SlkProjectAccess] = Set(ADMIN, WRITE, READ, NOACCESS)

  implicit val projectAccessGet: Get[SlkProjectAccess] =
    // Each column value passes through fromString, so a stored string outside the four levels
    // makes the read fail.
    Get[String].map(fromString)

  implicit val projectAccessPut: Put[SlkProjectAccess] =
    Put[String].contramap(toString)

}

class SlkProjectAccessDeserializer extends JsonDeserializer[SlkProjectAccess] {

  /** @param jp
    *   The JSON parser
    * @param ctx
    *   The deserialization context
    * @return
    *   The project access, NOACCESS when the value is null or empty
    */
  override def deserialize(jp: JsonParser, ctx: DeserializationContext): SlkProjectAccess = {
    val value = jp.readValueAs[String](classOf[String])
    // An empty string is mapped to NOACCESS here, so it never reaches fromString, where it would
    // throw.
    if (value == null || value.isEmpty)
      SlkProjectAccess.NOACCESS
    else
      SlkProjectAccess.fromString(value)
  }

  /**
   * Jackson calls this for an explicit JSON null, so such a field also becomes NOACCESS.
   */
  override def getNullValue(ctx: DeserializationContext): SlkProjectAccess = {
    SlkProjectAccess.NOACCESS
  }
}

/** Project access serializer, written as its plain string value
  */
final class SlkProjectAccessSerializer extends JsonSerializer[SlkProjectAccess] {

  /** @param value
    *   : Source project access
    * @param gen
    *   : Json Generator
    * @param serializers
    *   : provider
    */
  override def serialize(
    value: SlkProjectAccess,
    gen: JsonGenerator,
    serializers: SerializerProvider
  ): Unit = {
    // toString returns the stored value, so READ is written as "READ", text that fromString reads
    // back.
    val strValue: String = value.toString
    gen.writeString(strValue)
  }
}
