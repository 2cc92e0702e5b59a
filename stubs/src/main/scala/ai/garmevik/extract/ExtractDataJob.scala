// Stand-in for the core library (ai.garmevik.extract): exports the tables of an extract config
// as CSV files over JDBC (`<outputDir>/<schema>/<table>.csv`, header line, RFC 4180 quoting).
package ai.garmevik.extract

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.job.transform.AutoTask
import ai.garmevik.schema.handlers.SchemaHandler
import ai.garmevik.schema.handlers.StorageHandler.localFile
import org.apache.hadoop.fs.Path

import java.io.{BufferedWriter, OutputStreamWriter}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import scala.util.Try

class ExtractDataJob(schemaHandler: SchemaHandler) {

  private def csv(v: Any): String = v match {
    case null => ""
    case other =>
      val s = other.toString
      if (s.exists(c => c == ',' || c == '"' || c == '\n' || c == '\r')) "\"" + s.replace("\"", "\"\"") + "\"" else s
  }

  def run(config: UserExtractDataConfig)(implicit settings: Settings): List[Path] = {
    val (connection, schemas) = ExtractSchema.readConfig(config.configName)
    AutoTask.jdbcOnly(connection).get
    val outputDir = new Path(config.outputDir.getOrElse(new Path(DatasetArea.extract, "data").toString))
    val written = JdbcDbUtils.withJDBCConnection(None, connection.options) { conn =>
      schemas.flatMap { schema =>
        val wanted = schema.tables.map(_.name).filterNot(n => n == "*" || n.isEmpty)
        val tables = if (wanted.isEmpty) ExtractSchema.tableNames(conn, schema.schema, schema.tableTypes) else wanted
        tables.map { table =>
          val path = new Path(new Path(outputDir, schema.schema), s"$table.csv")
          val file = localFile(path).toJava.toPath
          Files.createDirectories(file.getParent)
          val stmt = conn.createStatement()
          val out = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file), StandardCharsets.UTF_8))
          try {
            val rs = stmt.executeQuery(s"SELECT * FROM ${schema.schema}.$table")
            val md = rs.getMetaData
            val n = md.getColumnCount
            out.write((1 to n).map(i => csv(md.getColumnLabel(i))).mkString(",")); out.write("\n")
            while (rs.next()) { out.write((1 to n).map(i => csv(rs.getObject(i))).mkString(",")); out.write("\n") }
            rs.close()
          } finally { out.close(); stmt.close() }
          path
        }
      }
    }
    if (config.includeSchemas)
      new ExtractSchema(schemaHandler).run(ExtractSchemaConfig(config.configName, Some(new Path(outputDir, "_schemas").toString)))
    written
  }
}
