// Stand-in for the core library (ai.garmevik.transpiler): expands `*` and `t.*` in SELECT lists
// from the columns registered in a JdbcMetaData, with JSqlParser.
package ai.garmevik.transpiler

import ai.garmevik.transpiler.schema.JdbcMetaData
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.schema.{Column, Table}
import net.sf.jsqlparser.statement.select._

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class JSQLColumResolver(meta: JdbcMetaData) {

  def getResolvedStatementText(sql: String): String =
    CCJSqlParserUtil.parse(sql) match {
      case select: Select => resolve(select, Map.empty); select.toString
      case other          => other.toString
    }

  /** Resolves a query in place and returns the names of its output columns (empty if unknown). */
  private def resolve(select: Select, outerCtes: Map[String, List[String]]): List[String] = {
    val ctes = mutable.LinkedHashMap.empty[String, List[String]] ++= outerCtes
    Option(select.getWithItemsList).map(_.asScala.toList).getOrElse(Nil).foreach { w =>
      Option(w.getSelect).foreach { s =>
        ctes.put(w.getAliasName.toLowerCase, resolve(s, ctes.toMap))
      }
    }
    select match {
      case ps: PlainSelect       => resolvePlain(ps, ctes.toMap)
      case so: SetOperationList  => so.getSelects.asScala.toList.map(resolve(_, ctes.toMap)).headOption.getOrElse(Nil)
      case p: ParenthesedSelect  => resolve(p.getSelect, ctes.toMap)
      case _                     => Nil
    }
  }

  private def fromColumns(item: FromItem, ctes: Map[String, List[String]]): Option[(String, List[String])] =
    item match {
      case t: Table =>
        val name = Option(t.getAlias).map(_.getName).getOrElse(t.getName)
        ctes.get(t.getFullyQualifiedName.toLowerCase)
          .orElse(meta.columns(t.getFullyQualifiedName).map(_.map(_.name)))
          .map(name -> _)
      case p: ParenthesedSelect =>
        val cols = resolve(p.getSelect, ctes)
        Option(p.getAlias).map(_.getName).filter(_ => cols.nonEmpty).map(_ -> cols)
      case _ => None
    }

  private def resolvePlain(ps: PlainSelect, ctes: Map[String, List[String]]): List[String] = {
    val items = Option(ps.getFromItem).toList ++
      Option(ps.getJoins).map(_.asScala.toList.map(_.getFromItem)).getOrElse(Nil)
    val sources = items.map(fromColumns(_, ctes))
    val known = sources.flatten
    val qualify = items.size > 1
    val resolved: List[SelectItem[_]] = ps.getSelectItems.asScala.toList.flatMap { item =>
      item.getExpression match {
        case atc: AllTableColumns =>
          known.find(_._1.equalsIgnoreCase(atc.getTable.getName)) match {
            case Some((q, cols)) => cols.map(c => SelectItem.from(new Column(new Table(q), c)): SelectItem[_])
            case None            => List(item)
          }
        case _: AllColumns if sources.nonEmpty && sources.forall(_.isDefined) =>
          known.flatMap { case (q, cols) =>
            cols.map(c => SelectItem.from(if (qualify) new Column(new Table(q), c) else new Column(c)): SelectItem[_])
          }
        case _ => List(item)
      }
    }
    ps.setSelectItems(resolved.asJava)
    resolved.map { i =>
      Option(i.getAlias).map(_.getName).getOrElse(i.getExpression match {
        case c: Column => c.getColumnName
        case e         => e.toString
      })
    }
  }
}
