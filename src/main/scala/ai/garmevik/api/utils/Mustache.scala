/*
 * Renders a classpath Mustache template with string variables, compiling it through MagicService's
 * shared factory on every call.
 */
package ai.garmevik.api.utils

import ai.garmevik.api.services.MagicService
import com.github.mustachejava.Mustache

import java.io.{StringReader, StringWriter}
import scala.io.Source
import scala.jdk.CollectionConverters.MapHasAsJava

object Mustache {
  def layout(template: String, map: Map[String, String]): String = {
    // The resource name both loads the text and names the compiled template.
    val templateContent = Source.fromResource(template).mkString
    val mustache: Mustache = MagicService.mf
      .compile(new StringReader(templateContent), template)

    val sw: StringWriter = new StringWriter()
    mustache.execute(sw, map.asJava)
    sw.toString
  }
}
