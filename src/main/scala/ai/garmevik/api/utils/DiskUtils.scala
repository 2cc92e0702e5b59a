/*
 * Reports disk usage by walking a folder tree and summing file sizes, and reports free space by
 * running df and parsing its output.
 */
package ai.garmevik.api.utils

import better.files.File
import com.typesafe.scalalogging.StrictLogging

import scala.sys.process.Process

object DiskUtils extends StrictLogging {

  /**
   * Adds the byte lengths of regular files and recurses into subfolders. listFiles gives null for
   * a missing or unreadable path, so such a folder counts as 0.
   */
  def getFolderSize(folder: java.io.File): Long = {
    var length: Long = 0
    val files = Option(folder.listFiles()).getOrElse(Array.empty)
    val count = files.length

    var i = 0
    while (i < count) {
      if (files(i).isDirectory) {
        length += getFolderSize(files(i))
      } else if (files(i).isFile) {
        if (files(i).length > 1000000) {
          logger.debug(s"File: ${files(i).getAbsolutePath} Size: ${files(i).length()}")
        }
        length += files(i).length
      }
      i += 1
    }
    length
  }

  /** Returns the size of a folder in KB
    */
  def diskUsageKB(folder: File): Long = {
    logger.info(s"Calculating disk usage for ${folder.pathAsString}")
    // Integer division truncates, e.g. 2047 bytes gives 1.
    getFolderSize(folder.toJava) / 1024
  }

  def diskUsageMB(folder: File): Long = diskUsageKB(folder) / 1024

  /** Returns the free disk space in KB
    */
  def diskFreeKB(folder: File): Long = {
    val cmd = Seq("df", folder.pathAsString)
    val result = Process(cmd).!!
    // Reads the fourth space-separated column of df's second line; output with fewer lines or
    // columns throws.
    result.split("\n")(1).split(" +")(3).toLong
  }
  def diskFreeMB(folder: File): Long = diskFreeKB(folder) / 1024

}
