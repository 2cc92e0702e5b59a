/*
 * Provides JSON support on a Jackson ObjectMapper for tapir endpoint bodies and queries, and for
 * sttp client responses. jacksonCodec decodes by rebuilding the target's reflected Scala type as a
 * Java type reference, so generic type arguments reach Jackson, and it encodes by writing the
 * value as a JSON string. On the client side, deserializeJson feeds the asJson family, which read
 * the body as a string and map its right or left side through it. A shared default mapper is used
 * unless an implicit ObjectMapper is in scope.
 */
package sttp.tapir.json.jackson

import java.io.{FileOutputStream, OutputStreamWriter}
import java.lang.reflect.ParameterizedType
import java.nio.charset.StandardCharsets

import better.files.File
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.databind.{JsonMappingException, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import sttp.client3._
import sttp.client3.json._
import sttp.model.MediaType
import sttp.tapir.DecodeResult.Error.JsonDecodeException
import sttp.tapir.DecodeResult.Error.JsonError
import sttp.tapir.{Codec, CodecFormat, DecodeResult, EndpointIO, EndpointInput, Schema}

import scala.reflect.runtime.universe._

trait TapirJackson {

  /**
   * The Scala module lets Jackson map case classes, Options and Scala collections, and NON_ABSENT
   * drops null and None fields when writing.
   */
  val defaultObjectMapper: ObjectMapper =
    new ObjectMapper().registerModule(DefaultScalaModule).setSerializationInclusion(JsonInclude.Include.NON_ABSENT)

  private def typeReference[T: TypeTag]: TypeReference[T] = {
    val mirror = typeTag[T].mirror

    // Converts a Scala reflection type into a Java reflection type, keeping type arguments
    def mapType(tpe: Type): java.lang.reflect.Type = {
      // A type without arguments maps straight to its runtime class. For example, List[Int]
      // becomes a parameterized type with raw class List and argument Int, and each argument is
      // mapped recursively.
      if (tpe.typeArgs.isEmpty) {
        mirror.runtimeClass(tpe)
      } else {
        new ParameterizedType {
          def getRawType: Class[_] = mirror.runtimeClass(tpe)
          def getActualTypeArguments: Array[java.lang.reflect.Type] = tpe.typeArgs.map(a => mapType(a)).toArray
          def getOwnerType: java.lang.reflect.Type = null // top-level type
        }
      }
    }

    new TypeReference[T] {
      // getType is overridden so that Jackson receives the rebuilt type and does not read the
      // generic superclass of this anonymous subclass.
      override def getType: java.lang.reflect.Type = mapType(typeTag[T].tpe)
    }
  }

  def jsonBody[T: Manifest: Schema]: EndpointIO.Body[String, T] = sttp.tapir.stringBodyUtf8AnyFormat(jacksonCodec[T])

  def jsonBodyWithRaw[T: Manifest: Schema]: EndpointIO.Body[String, (String, T)] =
    sttp.tapir.stringBodyUtf8AnyFormat(Codec.tupledWithRaw(jacksonCodec[T]))

  implicit def jacksonBodySerializer[B <: AnyRef]( // will also match case classes
      implicit objectMapper: ObjectMapper = defaultObjectMapper
  ): BodySerializer[B] = { b =>
    StringBody(objectMapper.writeValueAsString(b), "UTF-8", MediaType.ApplicationJson)
  }

  def jsonQuery[T: Manifest: Schema](name: String): EndpointInput.Query[T] = {
    sttp.tapir.queryAnyFormat[T, CodecFormat.Json](name, Codec.jsonQuery[T](jacksonCodec[T]))
  }

  implicit def jacksonCodec[T: Manifest: Schema](
      implicit objectMapper: ObjectMapper = defaultObjectMapper
  ): Codec.JsonCodec[T] =
    Codec.json[T] { s =>
      try {
        val typeRef = typeReference[T]
        typeRef.getType match {
          // When the target is java.io.File, the JSON text is not parsed. It is written in UTF-8
          // to a new temporary file, and that file is returned.
          case f if f == classOf[java.io.File] =>
            val tempFile = File.newTemporaryFile("tapir", "tmp")
            val writer = new OutputStreamWriter(new FileOutputStream(tempFile.toJava), StandardCharsets.UTF_8)
            try {
              writer.write(s)
            } finally {
              writer.close()
            }
            DecodeResult.Value(tempFile.toJava.asInstanceOf[T])
          case _ => DecodeResult.Value(objectMapper.readValue(s, typeRef))
        }
      } catch {
        // Only mapping failures become a DecodeResult error, and Jackson's message is kept. Other
        // exceptions, such as I/O failures on the temporary file, propagate to the caller.
        case e: JsonMappingException =>
          DecodeResult.Error(s, JsonDecodeException(List(JsonError(e.getMessage, List.empty)), e))
      }
    } { t =>
      objectMapper.writeValueAsString(t)
    }

  def deserializeJson[B: Manifest](implicit objectMapper: ObjectMapper = defaultObjectMapper): String => B = { s =>
    objectMapper.readValue(s, typeReference[B])
  }

  def asJson[B: Manifest]: ResponseAs[Either[ResponseException[String, Exception], B], Any] =
    asString
      .mapWithMetadata(ResponseAs.deserializeRightCatchingExceptions(deserializeJson[B]))
      .showAsJson

  def asJsonAlways[B: Manifest]: ResponseAs[Either[DeserializationException[Exception], B], Any] =
    asStringAlways
      .map(ResponseAs.deserializeCatchingExceptions(deserializeJson[B]))
      .showAsJsonAlways

  def asJsonEither[E: Manifest, B: Manifest]: ResponseAs[Either[ResponseException[E, Exception], B], Any] =
    asJson[B]
      .mapLeft {
        // The error body is parsed as E. If that parse fails, its DeserializationException
        // replaces the HttpError; otherwise the parsed value is returned with the original status
        // code.
        case HttpError(e, code) =>
          ResponseAs
            .deserializeCatchingExceptions(deserializeJson[E])
            .apply(e)
            .fold(identity, right => HttpError(right, code))
        case de: DeserializationException[Exception] => de
      }
      .showAsJsonEither
}

object TapirJackson extends TapirJackson
