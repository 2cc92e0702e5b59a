// Stand-in for the core library (ai.garmevik.lineage): column lineage of a SELECT, with
// JSqlParser: each output column is linked to the source columns its expression reads (`*`
// expanded from the known tables' columns). Top-level SELECT only; CTEs and subqueries count as
// opaque sources.
package ai.garmevik.lineage

import ai.garmevik.config.Settings
import ai.garmevik.schema.handlers.SchemaHandler
import ai.garmevik.transpiler.JSQLColumResolver
import ai.garmevik.transpiler.schema.{JdbcColumn, JdbcMetaData}
import ai.garmevik.utils.Utils
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.schema.{Column, Table}
import net.sf.jsqlparser.statement.select.{ParenthesedSelect, PlainSelect, Select, SetOperationList}

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

class ColLineage()(implicit settings: Settings, schemaHandler: SchemaHandler) {
  import ColLineage._

  /** Lineage of a task's SQL (or of `config.sql`) into the task's table; None without SQL. */
  def colLineage(config: ColLineageConfig): Option[Lineage] = {
    val task = schemaHandler.taskOnly(config.task).get
    config.sql.orElse(task.sql).filter(_.trim.nonEmpty).map { sql =>
      val known =
        schemaHandler.domains().flatMap(d => d.tables.map(t => KnownTable(d.finalName, t.finalName, t.attributes.map(_.name)))) ++
          schemaHandler.tasks().map(t => KnownTable(t.domain, t.table, t.attributes.map(_.name)))
      build(task.domain, task.table, Utils.parseJinja(sql, schemaHandler.activeEnvVars()), known)
    }
  }
}

object ColLineage {
  case class LineageColumn(domain: String, table: String, column: String)
  case class LineageRelation(from: LineageColumn, to: LineageColumn, expression: Option[String])
  case class LineageTable(domain: String, table: String, columns: List[String], isTask: Boolean = false)
  case class Lineage(tables: List[LineageTable], relations: List[LineageRelation])

  private[lineage] case class KnownTable(domain: String, table: String, columns: List[String])

  /** Lineage of `sql` into a result table, given declared tables: (name, [(column, type)]). */
  def lineageFromQuery(tables: Array[(String, Array[(String, String)])], sql: String): Lineage = {
    val known = tables.toList.map { case (name, cols) =>
      val parts = name.split('.')
      KnownTable(parts.dropRight(1).mkString("."), parts.last, cols.toList.map(_._1))
    }
    build("", "result", sql, known)
  }

  private def columnsIn(e: net.sf.jsqlparser.expression.Expression): List[Column] = {
    val found = mutable.ListBuffer.empty[Column]
    val visitor = new ExpressionVisitorAdapter[Void] {
      override def visit[S](column: Column, context: S): Void = { found += column; null }
    }
    e.accept[Void, AnyRef](visitor, null)
    found.toList
  }

  private[lineage] def build(outDomain: String, outTable: String, sql: String, known: List[KnownTable]): Lineage = {
    def lookup(t: Table): KnownTable = {
      val schema = Option(t.getSchemaName).getOrElse("")
      known.find(k => k.table.equalsIgnoreCase(t.getName) && (schema.isEmpty || k.domain.equalsIgnoreCase(schema)))
        .getOrElse(KnownTable(schema, t.getName, Nil))
    }
    val meta = new JdbcMetaData("", "")
    known.foreach(k => meta.addTable("", k.domain, k.table, k.columns.map(new JdbcColumn(_)).asJava))
    val resolved = Try(new JSQLColumResolver(meta).getResolvedStatementText(sql)).getOrElse(sql)
    val plain: PlainSelect = CCJSqlParserUtil.parse(resolved) match {
      case ps: PlainSelect       => ps
      case so: SetOperationList  => so.getSelects.asScala.collectFirst { case p: PlainSelect => p }.getOrElse(throw new IllegalArgumentException("No SELECT found"))
      case p: ParenthesedSelect  => p.getPlainSelect
      case s: Select             => s.getPlainSelect
      case other                 => throw new IllegalArgumentException(s"Not a SELECT statement: $other")
    }
    val fromItems = (Option(plain.getFromItem).toList ++
      Option(plain.getJoins).map(_.asScala.toList.map(_.getFromItem)).getOrElse(Nil)).collect { case t: Table => t }
    val aliases: Map[String, KnownTable] = fromItems.flatMap { t =>
      val k = lookup(t)
      List(t.getName.toLowerCase -> k) ++ Option(t.getAlias).map(_.getName.toLowerCase -> k)
    }.toMap
    val sources = fromItems.map(lookup).distinct
    val used = mutable.LinkedHashMap.empty[(String, String), mutable.LinkedHashSet[String]]
    sources.foreach(s => used.getOrElseUpdate((s.domain, s.table), mutable.LinkedHashSet.empty[String]) ++= s.columns)
    val outputs: List[(String, List[LineageRelation])] = plain.getSelectItems.asScala.toList.map { item =>
      val expr = item.getExpression.asInstanceOf[net.sf.jsqlparser.expression.Expression]
      val name = Option(item.getAlias).map(_.getName).getOrElse(expr match {
        case c: Column => c.getColumnName
        case e         => e.toString
      })
      val rels = columnsIn(expr).flatMap { c =>
        val table = Option(c.getTable).flatMap(t => Option(t.getName)).flatMap(q => aliases.get(q.toLowerCase))
          .orElse(sources.find(_.columns.exists(_.equalsIgnoreCase(c.getColumnName))))
          .orElse(if (sources.size == 1) sources.headOption else None)
        table.map { k =>
          used.getOrElseUpdate((k.domain, k.table), mutable.LinkedHashSet.empty[String]) += c.getColumnName
          LineageRelation(
            LineageColumn(k.domain, k.table, c.getColumnName),
            LineageColumn(outDomain, outTable, name),
            expr match { case _: Column => None; case e => Some(e.toString) }
          )
        }
      }
      (name, rels)
    }
    val tables = used.toList.map { case ((d, t), cols) => LineageTable(d, t, cols.toList) } :+
      LineageTable(outDomain, outTable, outputs.map(_._1), isTask = true)
    Lineage(tables, outputs.flatMap(_._2).distinct)
  }
}
