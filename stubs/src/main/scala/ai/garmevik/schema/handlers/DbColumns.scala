// Stand-in for the core library (ai.garmevik.schema.handlers): columns of a table or a query as the
// database reports them (plain JDBC), compared with the attributes declared in YAML.
package ai.garmevik.schema.handlers

import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.schema.model.{AttributeStatus, TableAttribute}

import java.sql.{Connection, DriverManager, ResultSet, Types}
import java.util.Properties
import scala.collection.mutable.ListBuffer

object DbColumns {
  private def withConnection[T](conn: ConnectionInfo)(f: Connection => T): T = {
    if (!conn.isJdbcUrl()) throw new UnsupportedOperationException(s"Not a JDBC connection: ${conn.getJdbcEngineName()}")
    conn.options.get("driver").foreach(d => scala.util.Try(Class.forName(d)))
    val props = new Properties()
    List("user", "password").foreach(k => conn.options.get(k).filter(_.nonEmpty).foreach(props.setProperty(k, _)))
    val c = DriverManager.getConnection(conn.jdbcUrl, props)
    try {
      conn.options.get("preActions").toList.flatMap(_.split(";")).map(_.trim).filter(_.nonEmpty)
        .foreach(sql => { val st = c.createStatement(); try st.execute(sql) finally st.close() })
      f(c)
    } finally c.close()
  }

  def typeName(sqlType: Int): String = sqlType match {
    case Types.BIGINT | Types.INTEGER | Types.SMALLINT | Types.TINYINT => "long"
    case Types.DOUBLE | Types.FLOAT | Types.REAL                       => "double"
    case Types.DECIMAL | Types.NUMERIC                                 => "decimal"
    case Types.BOOLEAN | Types.BIT                                     => "boolean"
    case Types.DATE                                                    => "date"
    case Types.TIMESTAMP | Types.TIMESTAMP_WITH_TIMEZONE               => "timestamp"
    case _                                                             => "string"
  }

  /** Columns (name, type) of `schema.table`, matching names case-insensitively. */
  def ofTable(conn: ConnectionInfo, schema: String, table: String): List[(String, String)] =
    withConnection(conn) { c =>
      val md = c.getMetaData
      def cols(s: String, t: String): List[(String, String)] = {
        val rs: ResultSet = md.getColumns(null, s, t, null)
        val buf = ListBuffer.empty[(Int, String, String)]
        try while (rs.next()) buf += ((rs.getInt("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"), typeName(rs.getInt("DATA_TYPE"))))
        finally rs.close()
        buf.toList.sortBy(_._1).map(x => x._2 -> x._3)
      }
      Some(cols(schema, table)).filter(_.nonEmpty)
        .orElse(Some(cols(schema.toUpperCase, table.toUpperCase)).filter(_.nonEmpty))
        .getOrElse(cols(schema.toLowerCase, table.toLowerCase))
    }

  /** Columns (name, type) of the result of a query, without fetching rows. */
  def ofQuery(conn: ConnectionInfo, sql: String): List[(String, String)] =
    withConnection(conn) { c =>
      val st = c.prepareStatement(s"SELECT * FROM (${sql.trim.stripSuffix(";")}) sl_q WHERE 1 = 0")
      try {
        val rs = st.executeQuery()
        try {
          val md = rs.getMetaData
          (1 to md.getColumnCount).map(i => md.getColumnLabel(i) -> (if (md.getColumnTypeName(i) == "HUGEINT") "decimal" else typeName(md.getColumnType(i)))).toList
        } finally rs.close()
      } finally st.close()
    }

  private def normal(t: String): String = t.toLowerCase match {
    case "int" | "integer" | "long" | "short" | "byte" => "long"
    case "float" | "double"                           => "double"
    case other                                        => other
  }

  /** YAML attributes with their status against the database columns; columns missing in YAML are added. */
  def diff(attributes: List[TableAttribute], columns: List[(String, String)]): List[(TableAttribute, AttributeStatus)] = {
    val byName = columns.map { case (n, t) => n.toLowerCase -> t }.toMap
    val declared = attributes.map { a =>
      byName.get(a.name.toLowerCase) match {
        case None                                     => a -> AttributeStatus.REMOVED
        case Some(t) if normal(t) != normal(a.`type`) => a.copy(`type` = t) -> AttributeStatus.MODIFIED
        case Some(_)                                  => a -> AttributeStatus.UNCHANGED
      }
    }
    val known = attributes.map(_.name.toLowerCase).toSet
    declared ++ columns.filterNot(c => known.contains(c._1.toLowerCase)).map { case (n, t) => TableAttribute(n, t) -> AttributeStatus.ADDED }
  }
}
