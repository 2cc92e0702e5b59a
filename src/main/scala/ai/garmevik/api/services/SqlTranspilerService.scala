/*
 * Offers four SQL transformations of a request's query: dialect transpilation, expansion of star
 * selects, conversion of piped SQL to plain SQL, and column lineage as pretty-printed JSON. Each
 * one first splits the query with ParseUtils.parse into table definitions and the remaining
 * statement. transpile and pipedSQL discard the tables with a warning, while resolveStar and
 * lineage use them as the schema. The SQL results are reformatted as plain SQL when the request
 * asks for it, and any exception becomes a Failure.
 */
package ai.garmevik.api.services

import ai.garmevik.api.model.TranspilerRequest
import ai.garmevik.lineage.ColLineage
import ai.garmevik.sql.SQLUtils
import ai.garmevik.transpiler.schema.{JdbcColumn, JdbcMetaData}
import ai.garmevik.transpiler.{JSQLColumResolver, JSQLTranspiler}
import ai.garmevik.utils.{JsonSerializer, ParseUtils}
import com.manticore.jsqlformatter.JSQLFormatter
import com.typesafe.scalalogging.StrictLogging

import java.time.format.DateTimeFormatter
import scala.jdk.CollectionConverters._
import scala.util.Try

class SqlTranspilerService extends StrictLogging {
  val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

  def transpile(request: TranspilerRequest): Try[String] = Try {
    val (tables, select) = ParseUtils.parse(request.query, List("SELECT", "WITH", "FROM"))
    if (tables.nonEmpty)
      logger.warn(
        s"Tables found in the query will be ignored. Only SELECT statements are allowed: $tables"
      )
    val transpiled = JSQLTranspiler.transpileQuery(select, request.dialect, Map.empty.asJava)
    if (request.format) {
      SQLUtils.format(transpiled, JSQLFormatter.OutputFormat.PLAIN)
    } else
      transpiled
  }

  /** convert [ (table1, [(col1, type1), (col2, type2)]), (table2, [(col3, type3), (col4, type4)]) ]
    * to JdbcMetaData
    */
  private def asSchemaDefinition(
    tables: Array[(String, Array[(String, String)])]
  ): JdbcMetaData = {
    // Empty catalog and schema names register each table by its bare name only. Column types from
    // the input are dropped and only the column names are kept.
    val schemaDefinition = new JdbcMetaData("", "")
    tables.foreach { case (tableName, attrs) =>
      val jdbcColumns: Array[JdbcColumn] =
        attrs.map { case (attrName, _) =>
          new JdbcColumn(attrName)
        }
      schemaDefinition.addTable("", "", tableName, jdbcColumns.toList.asJava)
    }
    schemaDefinition
  }

  def resolveStar(request: TranspilerRequest): Try[String] = Try {
    val (tables: Array[(String, Array[(String, String)])], select: String) =
      ParseUtils.parse(request.query, List("SELECT", "WITH", "FROM"))
    val schemaDefinition: JdbcMetaData = asSchemaDefinition(tables)
    val resolved = new JSQLColumResolver(schemaDefinition)
      .getResolvedStatementText(select)
      .replaceAll("/\\* Resolved Column\\*/", "")
    if (request.format) {
      SQLUtils.format(resolved, JSQLFormatter.OutputFormat.PLAIN)
    } else
      resolved
  }

  def pipedSQL(request: TranspilerRequest): Try[String] = Try {
    val (tables, select) = ParseUtils.parse(request.query, List("SELECT", "WITH", "FROM"))
    if (tables.nonEmpty)
      logger.warn(
        s"Tables found in the query will be ignored. Only SELECT statements are allowed: $tables"
      )
    val transpiled = JSQLTranspiler.unpipe(select)
    if (request.format) {
      SQLUtils.format(transpiled, JSQLFormatter.OutputFormat.PLAIN)
    } else
      transpiled
  }

  def lineage(request: TranspilerRequest): Try[String] = Try {
    val (tables: Array[(String, Array[(String, String)])], select: String) =
      ParseUtils.parse(request.query, List("SELECT", "WITH", "FROM"))
    // Lineage is traced against the tables parsed from the same query rather than against any
    // stored schema.
    val lineage: ColLineage.Lineage = ColLineage.lineageFromQuery(tables, select)
    JsonSerializer.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(lineage)
  }
}
