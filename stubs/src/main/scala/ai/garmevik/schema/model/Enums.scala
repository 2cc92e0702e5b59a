// Stand-in for the core library (ai.garmevik.schema.model): enum-like values of the metadata model,
// each a case class over its string id, written to and read from JSON/YAML as that string.
package ai.garmevik.schema.model

import ai.garmevik.schema.serde.{StringDeser, StringSer}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}

@JsonSerialize(using = classOf[Severity.Ser])
@JsonDeserialize(using = classOf[Severity.Deser])
case class Severity(value: String) { override def toString: String = value }

object Severity {
  val Error: Severity = Severity("Error")
  val Warning: Severity = Severity("Warning")
  val Info: Severity = Severity("Info")
  def fromString(s: String): Severity =
    List(Error, Warning, Info).find(_.value.equalsIgnoreCase(s)).getOrElse(throw new IllegalArgumentException(s"Unknown severity $s"))
  implicit val schema: sttp.tapir.Schema[Severity] = sttp.tapir.Schema.string.as[Severity]
  class Ser extends StringSer[Severity]
  class Deser extends StringDeser[Severity](fromString)
}

@JsonSerialize(using = classOf[Engine.Ser])
@JsonDeserialize(using = classOf[Engine.Deser])
case class Engine(value: String) { override def toString: String = value }

object Engine {
  val SPARK: Engine = Engine("spark")
  val BQ: Engine = Engine("bigquery")
  val JDBC: Engine = Engine("jdbc")
  val DUCKDB: Engine = Engine("duckdb")
  val SNOWFLAKE: Engine = Engine("snowflake")
  val POSTGRESQL: Engine = Engine("postgresql")
  def fromString(s: String): Engine = s.toLowerCase match {
    case "bq" | "bigquery" => BQ
    case other             => Engine(other)
  }
  implicit val schema: sttp.tapir.Schema[Engine] = sttp.tapir.Schema.string.as[Engine]
  class Ser extends StringSer[Engine]
  class Deser extends StringDeser[Engine](fromString)
}

@JsonSerialize(using = classOf[Format.Ser])
@JsonDeserialize(using = classOf[Format.Deser])
case class Format(value: String) { override def toString: String = value }

object Format {
  val DSV: Format = Format("DSV")
  val POSITION: Format = Format("POSITION")
  val JSON: Format = Format("JSON")
  val JSON_FLAT: Format = Format("JSON_FLAT")
  val XML: Format = Format("XML")
  val PARQUET: Format = Format("PARQUET")
  val formats: List[Format] = List(DSV, POSITION, JSON, JSON_FLAT, XML, PARQUET)
  def fromString(s: String): Format = {
    val id = s.toUpperCase match { case "ARRAY_JSON" | "JSON_ARRAY" => "JSON"; case "SIMPLE_JSON" => "JSON_FLAT"; case o => o }
    formats.find(_.value == id).getOrElse(throw new IllegalArgumentException(s"Unknown format $s"))
  }
  implicit val schema: sttp.tapir.Schema[Format] = sttp.tapir.Schema.string.as[Format]
  class Ser extends StringSer[Format]
  class Deser extends StringDeser[Format](fromString)
}

@JsonSerialize(using = classOf[WriteMode.Ser])
@JsonDeserialize(using = classOf[WriteMode.Deser])
case class WriteMode(value: String) { override def toString: String = value }

object WriteMode {
  val APPEND: WriteMode = WriteMode("APPEND")
  val OVERWRITE: WriteMode = WriteMode("OVERWRITE")
  val ERROR_IF_EXISTS: WriteMode = WriteMode("ERROR_IF_EXISTS")
  val IGNORE: WriteMode = WriteMode("IGNORE")
  def fromString(s: String): WriteMode =
    List(APPEND, OVERWRITE, ERROR_IF_EXISTS, IGNORE).find(_.value.equalsIgnoreCase(s))
      .getOrElse(throw new IllegalArgumentException(s"Unknown write mode $s"))
  implicit val schema: sttp.tapir.Schema[WriteMode] = sttp.tapir.Schema.string.as[WriteMode]
  class Ser extends StringSer[WriteMode]
  class Deser extends StringDeser[WriteMode](fromString)
}

@JsonSerialize(using = classOf[ConnectionType.Ser])
@JsonDeserialize(using = classOf[ConnectionType.Deser])
case class ConnectionType(value: String) { override def toString: String = value }

object ConnectionType {
  val JDBC: ConnectionType = ConnectionType("JDBC")
  val BQ: ConnectionType = ConnectionType("BQ")
  val FS: ConnectionType = ConnectionType("FS")
  val KAFKA: ConnectionType = ConnectionType("KAFKA")
  val ES: ConnectionType = ConnectionType("ES")
  def fromString(s: String): ConnectionType = s.toUpperCase match {
    case "BIGQUERY" | "BQ"        => BQ
    case "FS" | "FILE" | "SPARK"  => FS
    case "JDBC"                   => JDBC
    case "KAFKA"                  => KAFKA
    case "ES" | "ELASTICSEARCH"   => ES
    case other                    => throw new IllegalArgumentException(s"Unknown connection type $other")
  }
  implicit val schema: sttp.tapir.Schema[ConnectionType] = sttp.tapir.Schema.string.as[ConnectionType]
  class Ser extends StringSer[ConnectionType]
  class Deser extends StringDeser[ConnectionType](fromString)
}

@JsonSerialize(using = classOf[AttributeStatus.Ser])
@JsonDeserialize(using = classOf[AttributeStatus.Deser])
case class AttributeStatus(value: String) { override def toString: String = value }

object AttributeStatus {
  val UNCHANGED: AttributeStatus = AttributeStatus("UNCHANGED")
  val ADDED: AttributeStatus = AttributeStatus("ADDED")
  val REMOVED: AttributeStatus = AttributeStatus("REMOVED")
  val MODIFIED: AttributeStatus = AttributeStatus("MODIFIED")
  def fromString(s: String): AttributeStatus =
    List(UNCHANGED, ADDED, REMOVED, MODIFIED).find(_.value.equalsIgnoreCase(s))
      .getOrElse(throw new IllegalArgumentException(s"Unknown attribute status $s"))
  implicit val schema: sttp.tapir.Schema[AttributeStatus] = sttp.tapir.Schema.string.as[AttributeStatus]
  class Ser extends StringSer[AttributeStatus]
  class Deser extends StringDeser[AttributeStatus](fromString)
}
