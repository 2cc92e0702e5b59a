/*
 * Models Airflow access levels as four singleton values that are parsed from text, written back as
 * text, and mapped to JSON through Jackson and to database columns through doobie. Role strings
 * are comma-separated "name:access" lists: validate checks them and roles turns them into a map.
 * fromString is the parser shared by roles, JSON reading and database reads.
 */
package ai.garmevik.api.model

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.databind.{
  DeserializationContext,
  JsonDeserializer,
  JsonSerializer,
  SerializerProvider
}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}
import doobie.{Get, Put}

/**
  * Allows Access Control on airflow
  */
@JsonSerialize(using = classOf[SlkAirflowAccessSerializer])
@JsonDeserialize(using = classOf[SlkAirflowAccessDeserializer])
sealed case class SlkAirflowAccess(value: String) {
  override def toString: String = value
}

object SlkAirflowAccess {

  def validate(role: String): Unit = {
    assert(role.nonEmpty, "Airflow role cannot be empty")
    assert(role.split(",").nonEmpty, "Airflow role cannot be empty")
    // Rewriting ":OPS" to ":OP" lets the alias pass the check against all, e.g. "DEV:OPS" becomes
    // ["DEV","OP"]; the membership check is case-sensitive.
    val roles = role.replaceAll(":OPS", ":OP").split(",").map(_.split(":"))
    roles.foreach { role =>
      assert(
        role.length == 2,
        s"Airflow role must be in the format of role:access but found ${role.mkString(":")}"
      )
      assert(all.map(_.value).contains(role(1)), s"Invalid airflow role ${role(1)}")
    }

  }

  def roles(role: String): Map[String, SlkAirflowAccess] = {
    // No validation here: an entry without a colon throws an index error, and a repeated name
    // keeps its last access.
    val roles = role.split(",").map(_.split(":"))
    roles.map(role => role(0) -> SlkAirflowAccess.fromString(role(1))).toMap
  }

  object OP extends SlkAirflowAccess("OP")

  object USER extends SlkAirflowAccess("USER")

  object VIEWER extends SlkAirflowAccess("VIEWER")

  object PUBLIC extends SlkAirflowAccess("PUBLIC")

  def toString(access: SlkAirflowAccess) = {
    access.value
  }

  def accessString(airflowAccess: SlkAirflowAccess): String = {
    val access = airflowAccess.toString
    // For USER this gives "DEV:USER,STAGING:USER,PROD:USER", which roles can parse back.
    s"DEV:$access,STAGING:$access,PROD:$access"
  }

  /**
   * Matching is case-insensitive, "OPS" maps to OP, and any other text throws a MatchError.
   */
  def fromString(value: String): SlkAirflowAccess = {
    value.toUpperCase() match {
      case "OP"     => SlkAirflowAccess.OP
      case "OPS"    => SlkAirflowAccess.OP
      case "USER"   => SlkAirflowAccess.USER
      case "VIEWER" => SlkAirflowAccess.VIEWER
      case "PUBLIC" => SlkAirflowAccess.PUBLIC
    }
  }

  val all = Set(OP, USER, VIEWER, PUBLIC)

  implicit val airflowAccessGet: Get[SlkAirflowAccess] =
    Get[String].map(SlkAirflowAccess.fromString)

  /**
   * Stores the bare value, which Get reads back through fromString.
   */
  implicit val airflowAccessPut: Put[SlkAirflowAccess] =
    Put[String].contramap(SlkAirflowAccess.toString)
}

class SlkAirflowAccessDeserializer extends JsonDeserializer[SlkAirflowAccess] {

  override def deserialize(jp: JsonParser, ctx: DeserializationContext): SlkAirflowAccess = {
    val value = jp.readValueAs[String](classOf[String])
    SlkAirflowAccess.fromString(value)
  }

}

final class SlkAirflowAccessSerializer extends JsonSerializer[SlkAirflowAccess] {
  override def serialize(
    value: SlkAirflowAccess,
    gen: JsonGenerator,
    serializers: SerializerProvider
  ): Unit = {
    val strValue = value.toString
    gen.writeString(strValue)
  }
}
