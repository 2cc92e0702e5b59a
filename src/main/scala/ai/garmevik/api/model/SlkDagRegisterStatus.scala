/*
 * Gives each register state an integer code, used both for database columns (through doobie's Get
 * and Put) and as a JSON number (through the Jackson serializer pair). Both read paths go through
 * fromInt, so database rows and JSON agree on which code means which state.
 */
package ai.garmevik.api.model

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import doobie.util.{Get, Put}

@JsonSerialize(using = classOf[SlkDagRegisterStatusSerializer])
@JsonDeserialize(using = classOf[SlkDagRegisterStatusDeserializer])
sealed case class SlkDagRegisterStatus(value: Int) {

  override def toString: String = value.toString
}

object SlkDagRegisterStatus {
  implicit val dagRegisterGet: Get[SlkDagRegisterStatus] = Get[Int].map(fromInt)
  implicit val dagRegisterPut: Put[SlkDagRegisterStatus] = Put[Int].contramap(toInt)
  def toInt(status: SlkDagRegisterStatus): Int = status.value

  /**
   * Codes with no case, such as 4 or -1, throw a MatchError; note that 0 is SUCCESS while 1 is
   * NOT_STARTED.
   */
  def fromInt(value: Int): SlkDagRegisterStatus = value match {
    case 0 => SlkDagRegisterStatus.SUCCESS
    case 1 => SlkDagRegisterStatus.NOT_STARTED
    case 2 => SlkDagRegisterStatus.IN_PROGRESS
    case 3 => SlkDagRegisterStatus.FAILED
  }
  object NOT_STARTED extends SlkDagRegisterStatus(1)
  object IN_PROGRESS extends SlkDagRegisterStatus(2)
  object FAILED extends SlkDagRegisterStatus(3)
  object SUCCESS extends SlkDagRegisterStatus(0)
}

class SlkDagRegisterStatusDeserializer extends JsonDeserializer[SlkDagRegisterStatus] {
  override def deserialize(jp: JsonParser, ctx: DeserializationContext): SlkDagRegisterStatus = {
    val value = jp.readValueAs[Int](classOf[Int])
    SlkDagRegisterStatus.fromInt(value)
  }

}

final class SlkDagRegisterStatusSerializer extends JsonSerializer[SlkDagRegisterStatus] {
  override def serialize(
    value: SlkDagRegisterStatus,
    gen: JsonGenerator,
    serializers: SerializerProvider
  ): Unit = {
    // Writes only the bare code, so FAILED is serialized as the number 3 rather than a quoted
    // name.
    gen.writeNumber(value.value)
  }
}
