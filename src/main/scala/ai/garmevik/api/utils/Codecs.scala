/*
 * Gives tapir endpoints codecs that carry timestamps, regex patterns, task descriptions and JSON
 * trees as plain strings. Each type pairs a string schema with a codec that parses text on decode
 * and renders it back to text on encode.
 */
package ai.garmevik.api.utils

import ai.garmevik.schema.model.AutoTaskInfo
import ai.garmevik.utils.{JsonSerializer, YamlSerde}
import com.fasterxml.jackson.databind.JsonNode
import sttp.tapir.{Codec, Schema, SchemaType}

import java.sql.Timestamp
import java.util.regex.Pattern

trait Codecs {
  implicit val schemaForJavaTimestamp: Schema[Timestamp] =
    Schema(SchemaType.SString())

  /**
   * Timestamp.valueOf accepts only the JDBC timestamp text form and throws
   * IllegalArgumentException otherwise; toString gives back that same form.
   */
  implicit val javaTimestampCodec =
    Codec.string.map(s => Timestamp.valueOf(s))(_.toString).schema(schemaForJavaTimestamp)
  implicit val javaPatternSchema: Schema[Pattern] =
    Schema(SchemaType.SString())

  implicit val javaPatternCodec =
    // An invalid regex throws PatternSyntaxException when decoding; encoding keeps only the
    // pattern source, not its flags.
    Codec.string.map(s => Pattern.compile(s))(_.pattern()).schema(javaPatternSchema)

  implicit val autoTaskDescSchema: Schema[AutoTaskInfo] =
    Schema(SchemaType.SString())

  /**
   * Decoding parses the string as a YAML task with a fixed second argument; encoding writes it
   * back through the same YAML mapper.
   */
  implicit val autoTaskDescCodec =
    Codec.string
      .map(s => YamlSerde.deserializeYamlTask(s, "no-file-content"))(
        YamlSerde.mapper.writeValueAsString
      )
      .schema(autoTaskDescSchema)

  implicit val jsonNodeSchema: Schema[JsonNode] =
    Schema(SchemaType.SString())

  implicit val jsonNodeCodec =
    Codec.string
      .map(s => JsonSerializer.mapper.readTree(s))(JsonSerializer.mapper.writeValueAsString)
      .schema(jsonNodeSchema)
}
