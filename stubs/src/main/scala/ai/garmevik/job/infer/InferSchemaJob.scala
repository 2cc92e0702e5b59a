// Stand-in for the core library (ai.garmevik.job.infer): infers a table description from a sample
// file — a delimited file's header (types guessed from the sample rows) or the keys of JSON
// records (types from the JSON values, nested objects as struct attributes) — and writes it as
// `<outputDir>/<domain>/<table>.sl.yml`.
package ai.garmevik.job.infer

import ai.garmevik.config.Settings
import ai.garmevik.schema.handlers.StorageHandler
import ai.garmevik.schema.model._
import ai.garmevik.utils.{JsonSerializer, YamlSerde}
import com.fasterxml.jackson.databind.JsonNode
import org.apache.hadoop.fs.Path

import java.nio.charset.Charset
import java.nio.file.{Files, Paths}
import java.util.regex.Pattern
import scala.jdk.CollectionConverters._
import scala.util.Try

class InferSchemaJob(settings: Settings) {
  import InferSchemaJob._

  def infer(
    domainName: String,
    schemaName: String,
    pattern: Option[String],
    comment: Option[String],
    inputDir: String,
    outputDir: String,
    format: Option[Format],
    writeMode: WriteMode,
    rowTag: Option[String],
    createDir: Boolean,
    encoding: Charset,
    variant: Boolean,
    storageHandler: StorageHandler
  ): Try[Path] = Try {
    val input = Paths.get(inputDir)
    val content = new String(Files.readAllBytes(input), encoding)
    val trimmed = content.dropWhile(c => c.isWhitespace || c == '\uFEFF')
    val isJson = format.map(f => f == Format.JSON || f == Format.JSON_FLAT)
      .getOrElse(trimmed.startsWith("{") || trimmed.startsWith("["))
    val (attributes, metadata) =
      if (isJson) {
        val records = jsonRecords(trimmed)
        val array = trimmed.startsWith("[")
        (jsonAttributes(records, variant), Metadata(format = Some(format.getOrElse(Format.JSON)), array = Some(array), encoding = Some(encoding.name())))
      } else {
        val lines = trimmed.linesIterator.filter(_.trim.nonEmpty).take(101).toList
        val header = lines.headOption.getOrElse(throw new IllegalArgumentException("Empty sample file"))
        val sep = List(";", "|", "\t", ",").maxBy(s => header.split(Pattern.quote(s), -1).length)
        val names = split(header, sep).map(_.trim.stripPrefix("\"").stripSuffix("\""))
        val rows = lines.tail.map(split(_, sep))
        val attrs = names.zipWithIndex.map { case (n, i) =>
          TableAttribute(name = n, `type` = guessType(rows.flatMap(_.lift(i)).map(_.trim.stripPrefix("\"").stripSuffix("\""))))
        }
        (attrs, Metadata(format = Some(Format.DSV), withHeader = Some(true), separator = Some(sep), encoding = Some(encoding.name())))
      }
    val fileName = input.getFileName.toString
    val table = SchemaInfo(
      name = schemaName,
      pattern = Pattern.compile(pattern.filter(_.nonEmpty).getOrElse(inferPattern(fileName))),
      attributes = attributes,
      metadata = Some(metadata.copy(options = rowTag.map(t => Map("rowTag" -> t)))),
      comment = comment.filter(_.nonEmpty)
    )
    val domainDir = new Path(outputDir, domainName)
    if (createDir) storageHandler.mkdirs(domainDir)
    val path = new Path(domainDir, s"$schemaName.sl.yml")
    if (writeMode == WriteMode.ERROR_IF_EXISTS && storageHandler.exists(path))
      throw new IllegalStateException(s"$path already exists")
    YamlSerde.serializeToPath(path, table)(storageHandler)
    path
  }
}

object InferSchemaJob {

  /** A regex matching the file name and its siblings: digit runs become \d+, the rest quoted. */
  def inferPattern(filename: String): String = {
    val name = new java.io.File(filename).getName
    "\\d+|\\D+".r.findAllIn(name).map(p => if (p.head.isDigit) "\\d+" else Pattern.quote(p)).mkString
      .replace("\\E\\Q", "")
  }

  private def split(line: String, sep: String): List[String] = {
    val out = List.newBuilder[String]; val cur = new StringBuilder; var quoted = false; var i = 0
    while (i < line.length) {
      val c = line.charAt(i)
      if (c == '"') { quoted = !quoted; cur.append(c) }
      else if (!quoted && line.startsWith(sep, i)) { out += cur.toString; cur.clear(); i += sep.length - 1 }
      else cur.append(c)
      i += 1
    }
    out += cur.toString
    out.result()
  }

  private[infer] def guessType(values: List[String]): String = {
    val vs = values.filter(_.nonEmpty)
    def all(p: String => Boolean) = vs.nonEmpty && vs.forall(p)
    if (all(_.matches("[-+]?\\d{1,18}"))) "long"
    else if (all(_.matches("[-+]?\\d*\\.\\d+([eE][-+]?\\d+)?"))) "double"
    else if (all(v => v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))) "boolean"
    else if (all(_.matches("\\d{4}-\\d{2}-\\d{2}"))) "date"
    else if (all(_.matches("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?"))) "timestamp"
    else "string"
  }

  private def jsonRecords(text: String): List[JsonNode] = {
    val mapper = JsonSerializer.mapper
    if (text.startsWith("[")) mapper.readTree(text).elements().asScala.toList
    else Try(List(mapper.readTree(text))).filter(_.forall(_.isObject)).getOrElse(
      text.linesIterator.map(_.trim).filter(_.nonEmpty).map(mapper.readTree).toList)
  }

  private def jsonType(nodes: List[JsonNode]): String = {
    val ns = nodes.filterNot(_.isNull)
    if (ns.isEmpty) "string"
    else if (ns.forall(_.isIntegralNumber)) "long"
    else if (ns.forall(_.isNumber)) "double"
    else if (ns.forall(_.isBoolean)) "boolean"
    else guessType(ns.map(_.asText()))
  }

  private def jsonAttributes(records: List[JsonNode], variant: Boolean): List[TableAttribute] = {
    val objects = records.filter(_.isObject)
    val names = objects.flatMap(_.fieldNames().asScala).distinct
    names.map { n =>
      val values = objects.flatMap(o => Option(o.get(n)))
      val elems = values.flatMap(v => if (v.isArray) v.elements().asScala.toList else List(v))
      val isArray = values.nonEmpty && values.forall(v => v.isArray || v.isNull) && values.exists(_.isArray)
      if (elems.exists(_.isObject)) {
        if (variant) TableAttribute(name = n, `type` = "variant", array = Some(isArray).filter(identity))
        else TableAttribute(name = n, `type` = "struct", array = Some(isArray).filter(identity), attributes = jsonAttributes(elems, variant))
      } else TableAttribute(name = n, `type` = jsonType(elems), array = Some(isArray).filter(identity))
    }
  }
}
