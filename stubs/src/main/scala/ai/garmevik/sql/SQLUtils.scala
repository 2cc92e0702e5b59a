// Stand-in for the core library (ai.garmevik.sql): SQL helpers on JSqlParser and jsqlformatter.
package ai.garmevik.sql

import ai.garmevik.config.Settings
import ai.garmevik.transpiler.JSQLColumResolver
import ai.garmevik.transpiler.schema.{JdbcColumn, JdbcMetaData}
import com.manticore.jsqlformatter.JSQLFormatter
import net.sf.jsqlparser.expression.Alias
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.schema.Column
import net.sf.jsqlparser.statement.select.{PlainSelect, Select, SelectItem}
import net.sf.jsqlparser.util.TablesNamesFinder

import scala.jdk.CollectionConverters._
import scala.util.Try

object SQLUtils {

  def format(sql: String, outputFormat: JSQLFormatter.OutputFormat): String =
    Try(JSQLFormatter.format(sql, "outputFormat=" + outputFormat.name())).getOrElse(sql)

  /** Removes `--` and `/* */` comments (outside string literals) and surrounding blanks. */
  def stripComments(sql: String): String = {
    val out = new StringBuilder
    var i = 0
    var quote: Option[Char] = None
    while (i < sql.length) {
      val c = sql.charAt(i)
      quote match {
        case Some(q) =>
          out.append(c); if (c == q) quote = None; i += 1
        case None if c == '\'' || c == '"' =>
          out.append(c); quote = Some(c); i += 1
        case None if sql.startsWith("--", i) =>
          val end = sql.indexOf('\n', i)
          i = if (end < 0) sql.length else end
        case None if sql.startsWith("/*", i) =>
          val end = sql.indexOf("*/", i + 2)
          i = if (end < 0) sql.length else end + 2
          out.append(' ')
        case None =>
          out.append(c); i += 1
      }
    }
    out.toString.trim
  }

  private val fromOrJoin = """(?i)\b(?:from|join)\s+([A-Za-z_"`][\w."`]*)""".r

  /** Table names as written in the statement (qualified names kept), CTE names excluded. */
  def extractTableNames(sql: String): List[String] =
    Try(TablesNamesFinder.findTables(sql).asScala.toList).getOrElse {
      fromOrJoin.findAllMatchIn(stripComments(sql)).map(_.group(1)).toList.distinct
    }

  /** Expands `*` from the attributes of the project's tables (and tasks). */
  def resolveStar(sql: String)(implicit settings: Settings): String = {
    val meta = new JdbcMetaData("", "")
    val schemaHandler = settings.schemaHandler()
    schemaHandler.domains().foreach { domain =>
      domain.tables.foreach { table =>
        val cols = table.attributes.map(a => new JdbcColumn(a.rename.getOrElse(a.name))).asJava
        meta.addTable("", domain.finalName, table.finalName, cols)
      }
    }
    schemaHandler.tasks().foreach { task =>
      if (task.attributes.nonEmpty)
        meta.addTable("", task.domain, task.table, task.attributes.map(a => new JdbcColumn(a.rename.getOrElse(a.name))).asJava)
    }
    new JSQLColumResolver(meta).getResolvedStatementText(sql)
  }

  private def topSelect(statement: String): PlainSelect =
    CCJSqlParserUtil.parse(statement) match {
      case s: Select => s.getPlainSelect
      case other     => throw new IllegalArgumentException(s"Not a SELECT statement: $other")
    }

  def addSelectItem(statement: String, columnName: String, expression: Option[String]): String = {
    val select = topSelect(statement)
    val item = expression.filter(_.trim.nonEmpty) match {
      case Some(expr) => SelectItem.from(CCJSqlParserUtil.parseExpression(expr), new Alias(columnName, true))
      case None       => SelectItem.from(new Column(columnName))
    }
    select.addSelectItems(item)
    select.toString
  }

  def deleteSelectItem(statement: String, columnName: String): String = {
    val select = topSelect(statement)
    val kept = select.getSelectItems.asScala.filterNot { item =>
      Option(item.getAlias).map(_.getName).exists(_.equalsIgnoreCase(columnName)) ||
      (item.getAlias == null && (item.getExpression match {
        case c: Column => c.getColumnName.equalsIgnoreCase(columnName)
        case _         => false
      }))
    }
    select.setSelectItems(kept.asJava)
    select.toString
  }
}
