// Stand-in for the core library (ai.garmevik.transpiler.schema): the table/column catalogue that
// the column resolver expands `*` from.
package ai.garmevik.transpiler.schema

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class JdbcColumn(val name: String) {
  override def toString: String = name
}

class JdbcMetaData(val catalog: String, val schema: String) {
  private val tables = mutable.LinkedHashMap.empty[String, List[JdbcColumn]]

  def addTable(catalog: String, schema: String, table: String, columns: java.util.List[JdbcColumn]): JdbcMetaData = {
    val cols = columns.asScala.toList
    val qualified = List(catalog, schema, table).filter(s => s != null && s.nonEmpty).mkString(".")
    tables.put(qualified.toLowerCase, cols)
    tables.getOrElseUpdate(table.toLowerCase, cols)
    this
  }

  /** Columns of a table named as written (qualified or not, case-insensitive, quotes ignored). */
  def columns(name: String): Option[List[JdbcColumn]] = {
    val n = name.replace("\"", "").replace("`", "").toLowerCase
    tables.get(n).orElse(tables.get(n.split('.').last))
  }
}
