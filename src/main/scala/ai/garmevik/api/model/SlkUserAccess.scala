/*
 * Models a user access level as a string-backed value with four fixed instances, and converts it
 * to and from JSON through Jackson and database columns through doobie. Reads pass through
 * fromString, and writes emit the instance's value, so stored and serialized text is the uppercase
 * level name.
 */
package ai.garmevik.api.model

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import com.fasterxml.jackson.databind.{
  DeserializationContext,
  JsonDeserializer,
  JsonSerializer,
  SerializerProvider
}
import doobie.{Get, Put}

@JsonSerialize(using = classOf[SlkUserAccessSerializer])
@JsonDeserialize(using = classOf[SlkUserAccessDeserializer])
sealed case class SlkUserAccess(value: String) {
  override def toString(): String = value
}

object SlkUserAccess {
  def toString(access: SlkUserAccess): String = access.value
  /**
   * Matching ignores case, so "write" returns WRITE; any other text throws a MatchError, which
   * surfaces from both JSON and column reads.
   */
  def fromString(value: String): SlkUserAccess = value.toUpperCase() match {
    case "ADMIN"    => ADMIN
    case "WRITE"    => WRITE
    case "READ"     => READ
    case "NOACCESS" => NOACCESS
  }

  object ADMIN extends SlkUserAccess("ADMIN")

  object WRITE extends SlkUserAccess("WRITE")

  object READ extends SlkUserAccess("READ")

  object NOACCESS extends SlkUserAccess("NOACCESS")

  val all: Set[SlkUserAccess] = Set(
    ADMIN,
    WRITE,
    READ,
    NOACCESS
  )

  /**
   * Column reads go through fromString, so a lowercase stored level still decodes.
   */
  implicit val userAccessGet: Get[SlkUserAccess] = Get[String].map(fromString)
  implicit val userAccessPut: Put[SlkUserAccess] = Put[String].contramap(toString)

}

class SlkUserAccessDeserializer extends JsonDeserializer[SlkUserAccess] {

  override def deserialize(jp: JsonParser, ctx: DeserializationContext): SlkUserAccess = {
    val value: String = jp.readValueAs[String](classOf[String])
    SlkUserAccess.fromString(value)
  }

}

final class SlkUserAccessSerializer extends JsonSerializer[SlkUserAccess] {

  override def serialize(
    value: SlkUserAccess,
    gen: JsonGenerator,
    serializers: SerializerProvider
  ): Unit = {
    // toString returns the wrapped value, for example "ADMIN" for ADMIN.
    val strValue = value.toString
    gen.writeString(strValue)
  }
}
