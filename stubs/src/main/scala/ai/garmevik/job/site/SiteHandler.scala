// Stand-in for the core library (ai.garmevik.job.site): writes a documentation page of the
// project (index.html: domains and their tables with attributes, jobs and their tasks with SQL).
package ai.garmevik.job.site

import ai.garmevik.schema.handlers.SchemaHandler
import better.files.File

import scala.util.Try

case class SiteConfig(outputDir: File, withAutoload: Option[Boolean] = None)

class SiteHandler(config: SiteConfig, schemaHandler: SchemaHandler) {
  private def esc(s: String): String =
    Option(s).getOrElse("").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  def run(): Try[File] = Try {
    val domains = schemaHandler.domains(reload = true).sortBy(_.finalName)
    val tasks = schemaHandler.tasks().sortBy(t => (t.domain, t.name))
    val domainHtml = domains.map { d =>
      val tables = d.tables.sortBy(_.finalName).map { t =>
        val rows = t.attributes.map { a =>
          s"<tr><td>${esc(a.name)}</td><td>${esc(a.`type`)}</td><td>${a.required.contains(true)}</td><td>${esc(a.comment.getOrElse(""))}</td></tr>"
        }.mkString("\n")
        s"""<h3 id="${esc(d.finalName)}.${esc(t.finalName)}">${esc(d.finalName)}.${esc(t.finalName)}</h3>
           |<p>${esc(t.comment.getOrElse(""))}</p><p>Pattern: <code>${esc(t.pattern.pattern())}</code></p>
           |<table><tr><th>Attribute</th><th>Type</th><th>Required</th><th>Comment</th></tr>
           |$rows</table>""".stripMargin
      }.mkString("\n")
      s"<h2>Domain ${esc(d.finalName)}</h2>\n<p>${esc(d.comment.getOrElse(""))}</p>\n$tables"
    }.mkString("\n")
    val taskHtml = tasks.map { t =>
      s"""<h3 id="${esc(t.domain)}.${esc(t.name)}">${esc(t.domain)}.${esc(t.name)}</h3>
         |<p>${esc(t.comment.getOrElse(""))}</p><pre>${esc(t.sql.getOrElse(""))}</pre>""".stripMargin
    }.mkString("\n")
    val html =
      s"""<!DOCTYPE html>
         |<html><head><meta charset="utf-8"><title>Project documentation</title>
         |<style>body{font-family:sans-serif;margin:2em}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px}</style>
         |</head><body>
         |<h1>Project documentation</h1>
         |<h2>Tables</h2>
         |$domainHtml
         |<h2>Tasks</h2>
         |$taskHtml
         |</body></html>
         |""".stripMargin
    config.outputDir.createDirectoryIfNotExists(createParents = true)
    (config.outputDir / "index.html").overwrite(html)
  }
}
