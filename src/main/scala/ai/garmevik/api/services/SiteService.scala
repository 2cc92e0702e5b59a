/*
 * Builds two downloadable artifacts from the schema handler: a zipped site, generated into a
 * temporary directory, and a YAML ACL export written to a temporary file. Each method wraps its
 * work in Try. Each returns the file together with a Content-Disposition value that names the
 * download.
 */
package ai.garmevik.api.services

import ai.garmevik.api.utils.Utils
import ai.garmevik.config.Settings
import ai.garmevik.job.site.{SiteConfig, SiteHandler}
import ai.garmevik.lineage.{AclConfig, AclExport}
import better.files.File

import scala.util.Try

class SiteService {
  def generateSiteZipped()(implicit settings: Settings): Try[(java.io.File, String)] = {
    Try {

      val outputDir = File.newTemporaryDirectory(prefix = "garmevik-site-")
      val config =
        SiteConfig(outputDir = outputDir, withAutoload = Some(true))
      val schemaHandler = settings.schemaHandler()
      val siteHandler = new SiteHandler(config, schemaHandler)
      // The call to get rethrows any failure from the site run, so the enclosing Try becomes a
      // Failure and no zip is built.
      siteHandler.run().get

      val zipFile = File.newTemporaryFile(prefix = "garmevik-site-", suffix = ".zip")
      // The fresh temporary file is deleted straight away, so only its generated path is reused as
      // the zip target.
      zipFile.delete()
      Utils.zipFolder(outputDir.toJava.toPath, zipFile.toJava.toPath)
      // Removes the unzipped tree once it is archived, while the zip stays on disk for the caller.
      outputDir.delete()
      val contentDisposition = "attachment;filename=site.zip"
      zipFile.toJava -> contentDisposition
    }
  }

  def exportAcl()(implicit settings: Settings): Try[(java.io.File, String)] = {
    Try {
      val outputFile = File.newTemporaryFile(prefix = "garmevik-acl-", suffix = ".yml")
      val schemaHandler = settings.schemaHandler()
      val aclExport = new AclExport(schemaHandler)
      val config = AclConfig(outputFile = outputFile.pathAsString)
      aclExport.exportToFile(config)

      val contentDisposition = "attachment;filename=acl-export.yml"
      outputFile.toJava -> contentDisposition
    }
  }

}
