/*
 * Represents invite states as upper-case strings and converts them for doobie columns and Jackson
 * JSON. Reads from either source go through fromString, while writes emit the stored value, so a
 * status read back from a column or a payload resolves to the same singleton.
 */
package ai.garmevik.api.model

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import doobie.util.{Get, Put}

@JsonSerialize(using = classOf[SlkInviteStatusSerializer])
@JsonDeserialize(using = classOf[SlkInviteStatusDeserializer])
sealed case class SlkInviteStatus(value: String) {

  override def toString: String = value
}

object SlkInviteStatus {
  implicit val inviteStatusGet: Get[SlkInviteStatus] = Get[String].map(fromString)
  /**
   * This resolves to the companion's toString(status), storing the upper-case value that
   * fromString maps back.
   */
  implicit val inviteStatusPut: Put[SlkInviteStatus] = Put[String].contramap(toString)
  def toString(status: SlkInviteStatus): String = status.value

  /**
   * Matching ignores case, so "pending" and "Pending" both become PENDING, while any other text
   * throws a MatchError.
   */
  def fromString(value: String): SlkInviteStatus = value.toUpperCase() match {
    case "ACCEPTED" => SlkInviteStatus.ACCEPTED
    case "PENDING"  => SlkInviteStatus.PENDING
    case "REJECTED" => SlkInviteStatus.REJECTED
  }
  object PENDING extends SlkInviteStatus("PENDING")
  object ACCEPTED extends SlkInviteStatus("ACCEPTED")
  object REJECTED extends SlkInviteStatus("REJECTED")

  val all = Set[SlkInviteStatus](PENDING, ACCEPTED, REJECTED)

}

class SlkInviteStatusDeserializer extends JsonDeserializer[SlkInviteStatus] {
  override def deserialize(jp: JsonParser, ctx: DeserializationContext): SlkInviteStatus = {
    val value = jp.readValueAs[String](classOf[String])
    SlkInviteStatus.fromString(value)
  }

}

final class SlkInviteStatusSerializer extends JsonSerializer[SlkInviteStatus] {
  override def serialize(
    value: SlkInviteStatus,
    gen: JsonGenerator,
    serializers: SerializerProvider
  ): Unit = {

    // toString returns value, so ACCEPTED is written as the JSON string "ACCEPTED", which the
    // deserializer maps back through fromString.
    val strValue = value.toString
    gen.writeString(strValue)
  }

}
