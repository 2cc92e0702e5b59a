/*
 * Manages table descriptor files stored as <table>.sl.yml inside per-domain directories of the
 * external dataset area. The listing methods read directory and file names through the storage
 * handler from the implicit Settings, tableDesc parses one file, extractSchemas writes new ones
 * from a JDBC connection, and deleteExternalTables removes them. Each method wraps its body in
 * Try, so failed name assertions and storage errors come back as a Failure. Domain and table names
 * are checked before they are joined into paths.
 */
package ai.garmevik.api.services

import ai.garmevik.config.DatasetArea
import ai.garmevik.config.Settings
import ai.garmevik.extract.{ExtractSchema, ParUtils}
import ai.garmevik.schema.model.{JDBCSchema, JDBCTable, TableDesc}
import ai.garmevik.utils.YamlSerde
import org.apache.hadoop.fs.Path

import scala.util.Try
/**
 * Pairs a domain directory name with the names of its table files, with the suffix removed.
 */
case class DomainAndTableNames(domain: String, tables: List[String])

class ExternalService() {
  def domains()(implicit
    settings: Settings
  ): Try[List[DomainAndTableNames]] = {
    Try {
      // Each subdirectory is one domain, and its tables are the .sl.yml files directly inside it
      // except _config.sl.yml, so orders.sl.yml becomes orders. Only the table names are sorted
      // here.
      settings.storageHandler().listDirectories(DatasetArea.external).map { domainPath =>
        val domainName = domainPath.getName
        val tableNames = settings
          .storageHandler()
          .list(domainPath, ".sl.yml", recursive = false)
          .map(_.path.getName)
          .filter(_ != "_config.sl.yml")
          .map(_.replace(".sl.yml", ""))
          .sorted
        DomainAndTableNames(domainName, tableNames)
      }
    }
  }

  def tables(domain: Option[String])(implicit settings: Settings): Try[List[String]] = {
    Try {
      // With a domain, returns that domain's sorted table names; with None, returns the sorted
      // domain names instead.
      domain match {
        case Some(domain) =>
          assert(DomainService.isDomainNameValid(domain), s"domain name $domain is invalid")
          settings
            .storageHandler()
            .list(new Path(DatasetArea.external, domain), ".sl.yml", recursive = false)
            .filter(_.path.getName != "_config.sl.yml")
            .map(_.path.getName.replace(".sl.yml", ""))
            .sorted
        case None =>
          settings.storageHandler().listDirectories(DatasetArea.external).map(_.getName).sorted
      }
    }
  }

  def tableDesc(domain: String, table: String)(implicit
    settings: Settings
  ): Try[TableDesc] = {
    Try {
      assert(DomainService.isDomainNameValid(domain), s"domain name $domain is invalid")
      assert(SchemaService.isTableNameValid(table), s"table name $table is invalid")
      // Both names pass validation before they are joined into this path.
      val path = new Path(new Path(DatasetArea.external, domain), s"$table.sl.yml")
      assert(settings.storageHandler().exists(path), s"Table $path does not exist")
      val tableContent = settings.storageHandler().read(path)
      // head throws on an empty list, which Try returns as a Failure, as it does for the
      // assertion errors above.
      YamlSerde.deserializeYamlTables(tableContent, s"external/${path.getName}").head
    }
  }

  def extractSchemas(
    in: SchemaInput
  )(implicit settings: Settings): Try[Unit] = {
    Try {
      assert(DomainService.isDomainNameValid(in.domain))
      in.tables.foreach(it => assert(SchemaService.isTableNameValid(it)))
      // Each table name becomes a JDBCTable under a JDBCSchema named after the domain, read
      // through the default connection and written under the external area with delta columns
      // required.
      val extractor = new ExtractSchema(settings.schemaHandler())
      // Extraction runs on an executor limited to two threads.
      ParUtils.withExecutor(Some(2)) { implicit extractExecutionContext =>
        extractor.extractSchema(
          JDBCSchema(schema = in.domain, tables = in.tables.map(t => JDBCTable(t))),
          settings.appConfig.getDefaultConnection(),
          DatasetArea.external,
          None,
          None,
          deltaColRequired = true
        )
      }
    }
  }

  def deleteExternalTables(domain: String, tableNames: Array[String])(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      assert(DomainService.isDomainNameValid(domain))
      val storageHandler = settings.storageHandler()
      // Names are checked one at a time inside the loop, so files for earlier valid names are
      // already deleted when a later invalid name fails the assertion.
      tableNames.foreach { tableName =>
        assert(SchemaService.isTableNameValid(tableName))
        val tablePath = new Path(new Path(DatasetArea.external, domain), s"$tableName.sl.yml")
        // No existence check is made before deleting.
        storageHandler.delete(tablePath)
      }
    }
  }
}
