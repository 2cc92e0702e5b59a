// Stand-in for the core library (ai.garmevik.transpiler): a dialect transpiler is out of reach
// here, so transpileQuery re-prints the statement through JSqlParser (DuckDB accepts most
// standard SQL as is) and unpipe rewrites the common pipe operators (|>) into nested SELECTs.
package ai.garmevik.transpiler

import net.sf.jsqlparser.parser.CCJSqlParserUtil

object JSQLTranspiler {

  /** Source dialects, in the style of a Java enum (values(), valueOf, name()). */
  sealed abstract class Dialect(private val id: String) {
    def name(): String = id
    override def toString: String = id
  }
  object Dialect {
    case object GOOGLE_BIG_QUERY extends Dialect("GOOGLE_BIG_QUERY")
    case object DATABRICKS extends Dialect("DATABRICKS")
    case object SNOWFLAKE extends Dialect("SNOWFLAKE")
    case object AMAZON_REDSHIFT extends Dialect("AMAZON_REDSHIFT")
    case object DUCK_DB extends Dialect("DUCK_DB")
    case object ANY extends Dialect("ANY")
    def values(): Array[Dialect] = Array(GOOGLE_BIG_QUERY, DATABRICKS, SNOWFLAKE, AMAZON_REDSHIFT, DUCK_DB, ANY)
    def valueOf(name: String): Dialect =
      values().find(_.name() == name).getOrElse(throw new IllegalArgumentException(s"No enum constant Dialect.$name"))
  }

  def transpileQuery(sql: String, dialect: Dialect, params: java.util.Map[String, _]): String =
    CCJSqlParserUtil.parse(sql).toString

  private val pipeOp = """(?is)\s*(WHERE|SELECT|EXTEND|ORDER\s+BY|LIMIT|AGGREGATE|AS)\s+(.*)""".r

  /** `FROM t |> WHERE c |> SELECT a` becomes `SELECT a FROM (SELECT * FROM (SELECT * FROM t) AS _p1 WHERE c) AS _p2`. */
  def unpipe(sql: String): String = {
    val parts = sql.trim.stripSuffix(";").split("\\|>").map(_.trim).toList
    if (parts.size < 2) sql
    else {
      val first = parts.head
      val start = if (first.toUpperCase.startsWith("FROM")) s"SELECT * $first" else first
      parts.tail.zipWithIndex.foldLeft(start) { case (q, (op, i)) =>
        val sub = s"($q) AS _p${i + 1}"
        op match {
          case pipeOp(kw, rest) =>
            kw.toUpperCase.replaceAll("\\s+", " ") match {
              case "WHERE"     => s"SELECT * FROM $sub WHERE $rest"
              case "SELECT"    => s"SELECT $rest FROM $sub"
              case "EXTEND"    => s"SELECT *, $rest FROM $sub"
              case "ORDER BY"  => s"SELECT * FROM $sub ORDER BY $rest"
              case "LIMIT"     => s"SELECT * FROM $sub LIMIT $rest"
              case "AS"        => s"SELECT * FROM ($q) AS $rest"
              case "AGGREGATE" =>
                val idx = rest.toUpperCase.indexOf("GROUP BY")
                if (idx < 0) s"SELECT $rest FROM $sub"
                else {
                  val groups = rest.substring(idx + "GROUP BY".length).trim
                  val aggs = rest.substring(0, idx).trim
                  s"SELECT ${(groups :: List(aggs).filter(_.nonEmpty)).mkString(", ")} FROM $sub GROUP BY $groups"
                }
            }
          case _ => throw new UnsupportedOperationException(s"Unsupported pipe operator: $op")
        }
      }
    }
  }
}
