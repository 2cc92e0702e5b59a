// Stand-in for the core library (ai.garmevik.schema.generator): reads a domain description from
// an .xlsx workbook (read directly from its XML parts). Layout: a sheet named "domain" (optional)
// with columns name/comment in its second row; every other sheet is a table named after the
// sheet, one attribute per row, with a header row holding at least "name" (and optionally type,
// required, comment/description, privacy, rename). The domain is named after the "domain" sheet,
// else after the file.
package ai.garmevik.schema.generator

import ai.garmevik.schema.model.{DomainInfo, SchemaInfo, TableAttribute}
import org.w3c.dom.{Document, Element}

import java.io.File
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import scala.util.Try

case class InputFile(file: File)

class XlsDomainReader(input: InputFile) {

  private def elements(doc: Document, tag: String): List[Element] = {
    val nl = doc.getElementsByTagNameNS("*", tag)
    (0 until nl.getLength).map(nl.item(_).asInstanceOf[Element]).toList
  }
  private def children(e: Element, tag: String): List[Element] = {
    val nl = e.getElementsByTagNameNS("*", tag)
    (0 until nl.getLength).map(nl.item(_).asInstanceOf[Element]).toList
  }

  /** Sheets in workbook order: name -> rows of cell texts (by column index). */
  private def sheets(): List[(String, List[Map[Int, String]])] = {
    val zip = new ZipFile(input.file)
    try {
      val factory = DocumentBuilderFactory.newInstance()
      factory.setNamespaceAware(true)
      def xml(name: String): Option[Document] =
        Option(zip.getEntry(name)).map(e => factory.newDocumentBuilder().parse(zip.getInputStream(e)))
      val shared = xml("xl/sharedStrings.xml").map(d => elements(d, "si").map(si => children(si, "t").map(_.getTextContent).mkString)).getOrElse(Nil)
      val rels = xml("xl/_rels/workbook.xml.rels").map(d => elements(d, "Relationship").map(r => r.getAttribute("Id") -> r.getAttribute("Target")).toMap).getOrElse(Map.empty)
      val workbook = xml("xl/workbook.xml").getOrElse(throw new IllegalArgumentException("Not an xlsx workbook"))
      elements(workbook, "sheet").zipWithIndex.map { case (s, i) =>
        val rid = s.getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")
        val target = rels.get(rid).map(t => if (t.startsWith("/")) t.drop(1) else "xl/" + t).getOrElse(s"xl/worksheets/sheet${i + 1}.xml")
        val rows = xml(target).map(d => elements(d, "row").map { row =>
          children(row, "c").map { c =>
            val col = c.getAttribute("r").takeWhile(_.isLetter).foldLeft(0)((n, ch) => n * 26 + (ch.toUpper - 'A' + 1)) - 1
            val v = children(c, "v").headOption.map(_.getTextContent)
            val text = c.getAttribute("t") match {
              case "s"         => v.flatMap(x => shared.lift(x.trim.toInt)).getOrElse("")
              case "inlineStr" => children(c, "t").map(_.getTextContent).mkString
              case _           => v.getOrElse("")
            }
            col -> text.trim
          }.toMap
        }).getOrElse(Nil)
        s.getAttribute("name") -> rows
      }
    } finally zip.close()
  }

  def getDomain(): Option[DomainInfo] = Try {
    val all = sheets()
    val (domainSheet, tableSheets) = all.partition(_._1.equalsIgnoreCase("domain"))
    val domainRow = domainSheet.headOption.flatMap(_._2.lift(1)).getOrElse(Map.empty)
    val domainName = domainRow.get(0).filter(_.nonEmpty).getOrElse(input.file.getName.replaceAll("\\.[^.]*$", ""))
    val tables = tableSheets.flatMap { case (sheet, rows) =>
      rows.headOption.flatMap { header =>
        val cols = header.map { case (i, h) => h.toLowerCase -> i }
        cols.get("name").map { nameCol =>
          def cell(r: Map[Int, String], names: String*) = names.flatMap(cols.get).flatMap(r.get).find(_.nonEmpty)
          val attrs = rows.tail.flatMap { r =>
            r.get(nameCol).filter(_.nonEmpty).map { n =>
              TableAttribute(
                name = n,
                `type` = cell(r, "type").getOrElse("string"),
                required = cell(r, "required").map(v => Set("true", "yes", "y", "1").contains(v.toLowerCase)),
                privacy = cell(r, "privacy"),
                comment = cell(r, "comment", "description"),
                rename = cell(r, "rename")
              )
            }
          }
          SchemaInfo(name = sheet, pattern = Pattern.compile(Pattern.quote(sheet) + ".*"), attributes = attrs)
        }
      }
    }
    if (tables.isEmpty) throw new IllegalArgumentException("No table sheet found")
    DomainInfo(domainName, tables = tables, comment = domainRow.get(1).filter(_.nonEmpty))
  }.toOption
}
