/*
 * Manages YAML extract configs stored in the extract folder and runs schema and data extraction
 * jobs that write into its "schemas" and "data" subfolders. It also packs those results into zip
 * files for download. Every public method wraps its work in Try, so a thrown
 * IllegalArgumentException or storage error comes back as a Failure rather than escaping. Config
 * methods pass their target path through inExtractArea first. The extraction, clear, list and
 * download methods all work on the same subfolders and zip names, so listing or zipping only finds
 * what an earlier extract run left there.
 */
package ai.garmevik.api.services

import ai.garmevik.api.utils.Utils
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.extract.{
  ExtractDataJob,
  ExtractSchema,
  ExtractSchemaConfig,
  UserExtractDataConfig
}
import ai.garmevik.schema.handlers.StorageHandler.localFile
import org.apache.hadoop.fs.Path

import java.io.{File => JFile}
import scala.util.Try

class ExtractService {

  /**
   * Starter YAML that addNewConfig writes into each newly created config file.
   */
  val configTemplate =
    """
    |version: 1
    |extract:
    |  connectionRef: "duckdb" # The database connection to use
    |  jdbcSchemas:
    |    - schema: "starbake"
    |      tables:
    |        - name: "*"               # table names or  "*" to extract all tables
    |      tableTypes:                 # (optional)  table types to extract
    |        - "TABLE"
    |        #- "VIEW"
    |        #- "SYSTEM TABLE"
    |        #- "GLOBAL TEMPORARY"
    |        #- "LOCAL TEMPORARY"
    |        #- "ALIAS"
    |        #- "SYNONYM"
    |""".stripMargin

  /** Throws unless path lies below the extract folder, so the enclosing Try returns a Failure. */
  private def inExtractArea(path: Path, config: String)(implicit settings: Settings): Path = {
    // Both sides are URI-normalised, so a name like "../x.sl.yml" resolves to a path outside base
    // and fails the check below.
    val base = DatasetArea.extract.toUri.normalize().getPath.stripSuffix("/")
    // Requiring base plus "/" also rejects the extract folder itself and sibling folders whose
    // names merely start with the same text.
    if (!path.toUri.normalize().getPath.startsWith(base + "/")) {
      throw new IllegalArgumentException(s"Config file $config is outside the extract folder.")
    }
    path
  }

  def listConfigs()(implicit settings: Settings): Try[List[String]] = {
    Try {
      // Lists only the top level of the extract folder, filtered by the ".sl.yml" suffix, and
      // returns bare file names without their folder.
      settings.storageHandler().list(DatasetArea.extract, ".sl.yml", recursive = false).map {
        fileInfo =>
          fileInfo.path.getName
      }
    }
  }

  /**
   * A name without the suffix gets it added, so "mydb" and "mydb.sl.yml" both read the file
   * "mydb.sl.yml".
   */
  def loadConfig(config: String)(implicit settings: Settings): Try[String] = {
    Try {
      val configPath = inExtractArea(
        if (config.endsWith(".sl.yml"))
          new Path(DatasetArea.extract, config)
        else
          new Path(DatasetArea.extract, s"$config.sl.yml"),
        config
      )
      if (!settings.storageHandler().exists(configPath)) {
        throw new IllegalArgumentException(s"Config file $config does not exist.")
      }

      settings.storageHandler().read(configPath)
    }
  }

  /**
   * Fails instead of overwriting when the file already exists; on success the file holds
   * configTemplate.
   */
  def addNewConfig(config: String)(implicit settings: Settings): Try[Unit] = {
    Try {
      val configPath = inExtractArea(
        if (config.endsWith(".sl.yml"))
          new Path(DatasetArea.extract, config)
        else
          new Path(DatasetArea.extract, s"$config.sl.yml"),
        config
      )
      // Create the parent folders if they don't exist
      settings.storageHandler().mkdirs(configPath.getParent)
      if (settings.storageHandler().exists(configPath)) {
        throw new IllegalArgumentException(s"Config file $config already exists.")
      } else
        settings.storageHandler().write(configTemplate, configPath)
    }
  }

  /**
   * Unlike loadConfig and addNewConfig, the name is used exactly as given, with no ".sl.yml"
   * suffix added, and any existing file is overwritten.
   */
  def upsertConfig(config: String, content: String)(implicit settings: Settings): Try[Unit] = {
    Try {
      val configPath = inExtractArea(new Path(DatasetArea.extract, config), config)
      // Create the parent folders if they don't exist
      settings.storageHandler().mkdirs(configPath.getParent)
      settings.storageHandler().write(content, configPath)
    }
  }

  def deleteConfig(config: String)(implicit settings: Settings): Try[Unit] = {
    Try {
      // Also takes the name as given, so the caller must include the ".sl.yml" suffix.
      val configPath = inExtractArea(new Path(DatasetArea.extract, config), config)
      if (!settings.storageHandler().exists(configPath))
        throw new IllegalArgumentException(s"Config file $config does not exist.")
      else
        settings.storageHandler().delete(configPath)
    }

  }

  def extractSchemas(params: ExtractParams)(implicit settings: Settings): Try[Unit] = {
    Try {

      val dir = new Path(DatasetArea.extract, "schemas")
      settings.storageHandler().mkdirs(dir)
      // The folder is created and then removed, so every run starts without schema files left by
      // an earlier run.
      settings.storageHandler().delete(dir)

      val config = ExtractSchemaConfig(
        params.config,
        outputDir = Some(localFile(dir).toString)
      )

      new ExtractSchema(settings.schemaHandler()).run(config)(settings)
    }
  }

  def extractData(params: ExtractParams)(implicit settings: Settings): Try[Unit] = {
    Try {

      val dir = new Path(DatasetArea.extract, "data")

      // includeSchemas is false, so this run writes data only and leaves the schemas folder alone.
      val config = UserExtractDataConfig(
        params.config,
        outputDir = Some(localFile(dir).toString),
        includeSchemas = false
      )

      new ExtractDataJob(settings.schemaHandler()).run(config)(settings)
    }
  }

  def clearData()(implicit settings: Settings): Try[Unit] = {
    Try {
      // These are the zips built by downloadAllZipped(true) and downloadFiles; a missing zip is
      // ignored.
      val dataFiles = List("extracted_data.zip", "extracted_files.zip")
      dataFiles.foreach { fileName =>
        val zipFilePath = new Path(DatasetArea.extract, fileName)
        val zipFile = localFile(zipFilePath)
        zipFile.delete(swallowIOExceptions = true)
      }

      val dir = new Path(DatasetArea.extract, "data")
      settings.storageHandler().delete(dir)
    }
  }

  def clearSchemas()(implicit settings: Settings): Try[Unit] = {
    Try {

      // This is the zip that downloadAllZipped(false) builds.
      val zipFilePath = new Path(DatasetArea.extract, "extracted_schemas.zip")
      val zipFile = localFile(zipFilePath)
      zipFile.delete(swallowIOExceptions = true)

      val dir = new Path(DatasetArea.extract, "schemas")
      settings.storageHandler().delete(dir)
    }
  }

  def listExtractedFiles(typ: String)(implicit settings: Settings): Try[List[String]] = {
    Try {
      val area = typ match {
        // Any other value than "data" or "schemas" fails with "Unknown type".
        case "data"    => new Path(DatasetArea.extract, "data")
        case "schemas" => new Path(DatasetArea.extract, "schemas")
        case _         => throw new IllegalArgumentException(s"Unknown type: $typ")
      }
      settings
        .storageHandler()
        .list(
          area,
          recursive = true
        )
        .map(_.path.toUri.getPath)
        .map(s => {
          // We try to return a relative path to the extract directory. If not an exception is thrown
          if (s.startsWith(DatasetArea.extract.toString)) {
            s.stripPrefix(DatasetArea.extract.toString + "/")
          } else {
            throw new IllegalArgumentException(s"Unexpected path: $s")
          }
        })
    }
  }

  def downloadAllZipped(
    downloadData: Boolean
  )(implicit settings: Settings): Try[(JFile, String)] = {
    Try {
      val (zipName, subdir) =
        // true selects the data folder and its zip; false selects schemas.
        if (downloadData) ("extracted_data.zip", "data") else ("extracted_schemas.zip", "schemas")
      val contentDisposition = s"attachment;filename=$zipName"
      // Specify the path to the zip file

      val extractPath = DatasetArea.extract
      val zipFilePath = new Path(extractPath, zipName)
      val zipFile = localFile(zipFilePath)
      // An older zip with the same name is removed first, so the archive holds only the current
      // folder contents.
      zipFile.delete(swallowIOExceptions = true)
      val contentDir = localFile(new Path(extractPath, subdir))
      // The second tuple value is a ready Content-Disposition header value for the download
      // response.
      Utils.zipFolder(contentDir.toJava.toPath, zipFile.toJava.toPath)
      (zipFile.toJava, contentDisposition)
    }
  }

  def downloadFiles(files: List[String])(implicit settings: Settings): Try[(JFile, String)] = {
    Try {
      val (zipName, subdir) = ("extracted_files.zip", "data")
      val contentDisposition = s"attachment;filename=$zipName"
      // Specify the path to the zip file

      val extractPath = DatasetArea.extract
      val zipFilePath = new Path(extractPath, zipName)
      val zipFile = localFile(zipFilePath)
      zipFile.delete(swallowIOExceptions = true)
      // Each requested name is resolved under this absolute, normalised folder, so "data/t.csv" is
      // accepted and "../t.csv" fails the check below.
      val extractDir = localFile(extractPath).toJava.toPath.toAbsolutePath.normalize()
      val paths = files
        .map(file => {
          val filePath = localFile(new Path(extractPath, file)).toJava.toPath
          if (!filePath.toAbsolutePath.normalize().startsWith(extractDir)) {
            throw new IllegalArgumentException(s"Unexpected path: $file")
          }
          filePath
        })
      Utils.zipFiles(paths, zipFile.toJava.toPath)
      (zipFile.toJava, contentDisposition)
    }
  }
}
