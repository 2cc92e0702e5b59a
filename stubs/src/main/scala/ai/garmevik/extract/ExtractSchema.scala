// Stand-in for the core library (ai.garmevik.extract): reads table descriptions from a JDBC
// connection's metadata (DatabaseMetaData) and writes them as `table:` YAML files.
package ai.garmevik.extract

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.job.transform.AutoTask
import ai.garmevik.schema.handlers.SchemaHandler
import ai.garmevik.schema.model._
import ai.garmevik.utils.YamlSerde
import com.fasterxml.jackson.databind.JsonNode
import com.typesafe.scalalogging.StrictLogging
import org.apache.hadoop.fs.Path

import java.sql.{Connection, Types}
import java.util.regex.Pattern
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._
import scala.util.Try

class ExtractSchema(schemaHandler: SchemaHandler) extends StrictLogging {
  import ExtractSchema._

  /** Writes `<outputDir>/<schema>/<table>.sl.yml` for the schema's tables (all when none or `*`
    * is listed) and a `_config.sl.yml` for the domain; returns the files written.
    */
  def extractSchema(
    schema: JDBCSchema,
    connection: ConnectionInfo,
    outputDir: Path,
    domainTemplate: Option[DomainInfo],
    currentDomain: Option[DomainInfo],
    deltaColRequired: Boolean
  )(implicit settings: Settings, ec: ExecutionContext): Try[List[Path]] = Try {
    AutoTask.jdbcOnly(connection).get
    val storage = settings.storageHandler()
    val domainDir = new Path(outputDir, schema.schema)
    val tables = JdbcDbUtils.withJDBCConnection(None, connection.options) { conn =>
      val wanted = schema.tables.map(_.name).filterNot(n => n == "*" || n.isEmpty)
      val names =
        if (wanted.isEmpty) tableNames(conn, schema.schema, schema.tableTypes) else wanted
      names.flatMap(t => describeTable(conn, schema.catalog.orNull, schema.schema, t))
    }
    storage.mkdirs(domainDir)
    val configPath = new Path(domainDir, "_config.sl.yml")
    if (!storage.exists(configPath)) {
      val domain = currentDomain.orElse(domainTemplate).map(_.copy(name = schema.schema, tables = Nil))
        .getOrElse(DomainInfo(schema.schema))
      YamlSerde.serializeToPath(configPath, domain)(storage)
    }
    tables.map { table =>
      val path = new Path(domainDir, s"${table.name}.sl.yml")
      YamlSerde.serializeToPath(path, table)(storage)
      path
    }
  }

  /** The description of one table of the named (or default) connection, as a one-table domain. */
  def extractTable(domain: String, table: String, connectionName: Option[String], accessToken: Option[String])(implicit
    settings: Settings
  ): Try[DomainInfo] = Try {
    val connection = connectionOf(connectionName)
    AutoTask.jdbcOnly(connection).get
    val schemaInfo = JdbcDbUtils.withJDBCConnection(None, connection.options) { conn =>
      describeTable(conn, null, domain, table)
    }.getOrElse(throw new Exception(s"Table $domain.$table not found"))
    DomainInfo(domain, tables = List(schemaInfo))
  }

  /** Runs the extract config `metadata/extract/<configName>.sl.yml` into its output folder; throws on failure. */
  def run(config: ExtractSchemaConfig)(implicit settings: Settings): List[Path] = {
    val (connection, schemas) = readConfig(config.configName)
    val outputDir = new Path(config.outputDir.getOrElse(DatasetArea.external.toString))
    ParUtils.withExecutor(Some(1)) { implicit ec =>
      schemas.flatMap(s => extractSchema(s, connection, outputDir, None, None, deltaColRequired = false).get)
    }
  }
}

object ExtractSchema extends StrictLogging {
  private val systemSchemas = Set("information_schema", "pg_catalog", "pg_toast")
  private val systemCatalogs = Set("system", "temp")
  private val tableTypes = Set("TABLE", "BASE TABLE", "VIEW")

  private[extract] def connectionOf(name: Option[String])(implicit settings: Settings): ConnectionInfo = {
    val ref = name.filter(_.nonEmpty).getOrElse(settings.appConfig.connectionRef)
    settings.appConfig.connection(ref).getOrElse(throw new Exception(s"Connection $ref not found"))
  }

  /** Schemas and their tables (and views) of the named (or default) connection. */
  def extractSchemaNames(connectionName: Option[String], accessToken: Option[String])(implicit
    settings: Settings,
    ec: ExecutionContext
  ): Try[List[(String, List[String])]] = Try {
    val connection = connectionOf(connectionName)
    AutoTask.jdbcOnly(connection).get
    JdbcDbUtils.withJDBCConnection(None, connection.options) { conn =>
      val rs = conn.getMetaData.getTables(null, null, "%", null)
      val found = List.newBuilder[(String, String)]
      try {
        while (rs.next()) {
          val catalog = Option(rs.getString("TABLE_CAT")).getOrElse("")
          val schema = Option(rs.getString("TABLE_SCHEM")).getOrElse("")
          val typ = Option(rs.getString("TABLE_TYPE")).getOrElse("TABLE").toUpperCase
          if (!systemSchemas.contains(schema.toLowerCase) && !systemCatalogs.contains(catalog.toLowerCase) &&
              tableTypes.contains(typ))
            found += schema -> rs.getString("TABLE_NAME")
        }
      } finally rs.close()
      found.result().groupBy(_._1).toList.sortBy(_._1).map { case (s, ts) => s -> ts.map(_._2).distinct.sorted }
    }
  }

  private[extract] def tableNames(conn: Connection, schema: String, types: List[String]): List[String] = {
    val wanted = (if (types.isEmpty) List("TABLE") else types).map(_.toUpperCase).toSet
    val accepted = if (wanted.contains("TABLE")) wanted + "BASE TABLE" else wanted
    val rs = conn.getMetaData.getTables(null, schema, "%", null)
    val names = List.newBuilder[String]
    try while (rs.next()) {
      if (accepted.contains(Option(rs.getString("TABLE_TYPE")).getOrElse("TABLE").toUpperCase))
        names += rs.getString("TABLE_NAME")
    } finally rs.close()
    names.result().distinct.sorted
  }

  /** The project type name for a JDBC column type. */
  def typeName(sqlType: Int, typeName: String): String = sqlType match {
    case Types.BIGINT                                        => "long"
    case Types.INTEGER | Types.SMALLINT | Types.TINYINT      => "int"
    case Types.DOUBLE | Types.FLOAT | Types.REAL             => "double"
    case Types.DECIMAL | Types.NUMERIC                       => "decimal"
    case Types.BOOLEAN | Types.BIT                           => "boolean"
    case Types.DATE                                          => "date"
    case Types.TIMESTAMP | Types.TIMESTAMP_WITH_TIMEZONE     => "timestamp"
    case _ if Option(typeName).exists(_.toUpperCase.startsWith("TIMESTAMP")) => "timestamp"
    case _                                                   => "string"
  }

  /** A table's description from the connection's metadata (columns, primary and foreign keys). */
  private[extract] def describeTable(conn: Connection, catalog: String, schema: String, table: String): Option[SchemaInfo] = {
    val md = conn.getMetaData
    val candidates = List((schema, table), (schema.toUpperCase, table.toUpperCase), (schema.toLowerCase, table.toLowerCase))
    candidates.iterator.map { case (s, t) =>
      val rs = md.getColumns(catalog, s, t, "%")
      val cols = List.newBuilder[(Int, TableAttribute)]
      try while (rs.next()) {
        cols += rs.getInt("ORDINAL_POSITION") -> TableAttribute(
          name = rs.getString("COLUMN_NAME"),
          `type` = typeName(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME")),
          required = Some(rs.getString("IS_NULLABLE") == "NO"),
          comment = Option(rs.getString("REMARKS")).filter(_.nonEmpty)
        )
      } finally rs.close()
      (s, t, cols.result().sortBy(_._1).map(_._2))
    }.find(_._3.nonEmpty).map { case (s, t, attrs) =>
      val pk = Try {
        val rs = md.getPrimaryKeys(catalog, s, t)
        try Iterator.continually(rs).takeWhile(_.next()).map(r => r.getShort("KEY_SEQ") -> r.getString("COLUMN_NAME")).toList.sortBy(_._1).map(_._2)
        finally rs.close()
      }.getOrElse(Nil)
      val fks = Try {
        val rs = md.getImportedKeys(catalog, s, t)
        try Iterator.continually(rs).takeWhile(_.next()).map(r =>
          r.getString("FKCOLUMN_NAME") -> s"${r.getString("PKTABLE_SCHEM")}.${r.getString("PKTABLE_NAME")}.${r.getString("PKCOLUMN_NAME")}"
        ).toMap
        finally rs.close()
      }.getOrElse(Map.empty[String, String])
      val tableComment = Try {
        val rs = md.getTables(catalog, s, t, null)
        try if (rs.next()) Option(rs.getString("REMARKS")).filter(_.nonEmpty) else None finally rs.close()
      }.toOption.flatten
      SchemaInfo(
        name = table,
        pattern = Pattern.compile(Pattern.quote(table) + ".*"),
        attributes = attrs.map(a => a.copy(foreignKey = fks.get(a.name))),
        comment = tableComment,
        primaryKey = pk
      )
    }.toList.headOption
  }

  private def text(node: JsonNode, field: String): Option[String] =
    Option(node.get(field)).filter(n => !n.isNull).map(_.asText()).filter(_.nonEmpty)

  /** The connection and schemas of `metadata/extract/<name>.sl.yml` (`extract:` wrapper). */
  private[extract] def readConfig(name: String)(implicit settings: Settings): (ConnectionInfo, List[JDBCSchema]) = {
    val path = if (name.endsWith(".sl.yml")) new Path(DatasetArea.extract, new Path(name).getName)
               else new Path(DatasetArea.extract, s"$name.sl.yml")
    val storage = settings.storageHandler()
    if (!storage.exists(path)) throw new IllegalArgumentException(s"Extract config $name not found")
    val root = YamlSerde.mapper.readTree(storage.read(path))
    val extract = if (root.has("extract")) root.get("extract") else root
    val connection = connectionOf(text(extract, "connectionRef"))
    val schemas = Option(extract.get("jdbcSchemas")).map(_.elements().asScala.toList).getOrElse(Nil).map { s =>
      def list(field: String)(f: JsonNode => String): List[String] =
        Option(s.get(field)).map(_.elements().asScala.toList.map(f)).getOrElse(Nil)
      JDBCSchema(
        catalog = text(s, "catalog"),
        schema = text(s, "schema").getOrElse(throw new IllegalArgumentException(s"A jdbcSchema of $name has no schema")),
        tables = list("tables")(t => if (t.isTextual) t.asText() else text(t, "name").getOrElse("*")).map(JDBCTable(_)),
        tableTypes = list("tableTypes")(_.asText()) match { case Nil => List("TABLE"); case l => l }
      )
    }
    (connection, schemas)
  }
}
