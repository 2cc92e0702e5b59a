// Stand-in for the core library (ai.garmevik.schema.handlers): storage of a project's files, on
// the local file system.
package ai.garmevik.schema.handlers

import better.files.File
import org.apache.hadoop.fs.Path

import java.nio.file.{Files, StandardCopyOption}
import java.time.{LocalDateTime, ZoneId}
import java.util.regex.Pattern
import scala.util.Try

case class FileInfo(path: Path, fileSizeInBytes: Long, modificationInstant: java.time.Instant)

trait StorageHandler {
  def exists(path: Path): Boolean
  def read(path: Path): String
  def write(data: String, path: Path): Unit
  def delete(path: Path): Boolean
  def mkdirs(path: Path): Boolean
  def move(from: Path, to: Path): Boolean
  def copy(from: Path, to: Path): Boolean
  def copyFromLocal(from: Path, to: Path): Unit
  def lastModified(path: Path): Long
  def listDirectories(path: Path): List[Path]
  def list(
    path: Path,
    extension: String = "",
    since: LocalDateTime = LocalDateTime.MIN,
    recursive: Boolean,
    exclude: Option[Pattern] = None,
    sortByName: Boolean = false
  ): List[FileInfo]
}

object StorageHandler {
  /** The local file of a path (`file:` URIs and plain paths). */
  def localFile(path: Path): File = {
    val uri = path.toUri
    File(if (uri.getScheme == null || uri.getScheme == "file") uri.getPath else path.toString)
  }
}

object LocalStorageHandler extends StorageHandler {
  import StorageHandler.localFile

  def exists(path: Path): Boolean = localFile(path).exists
  def read(path: Path): String = localFile(path).contentAsString(java.nio.charset.StandardCharsets.UTF_8)
  def write(data: String, path: Path): Unit =
    localFile(path).createFileIfNotExists(createParents = true).overwrite(data)(charset = java.nio.charset.StandardCharsets.UTF_8)
  def delete(path: Path): Boolean = {
    val f = localFile(path)
    f.exists && Try(f.delete()).isSuccess
  }
  def mkdirs(path: Path): Boolean = Try(localFile(path).createDirectories()).isSuccess
  def move(from: Path, to: Path): Boolean = Try {
    val t = localFile(to)
    t.parent.createDirectories()
    Files.move(localFile(from).path, t.path, StandardCopyOption.REPLACE_EXISTING)
  }.isSuccess
  def copy(from: Path, to: Path): Boolean = Try {
    val t = localFile(to)
    t.parent.createDirectories()
    localFile(from).copyTo(t, overwrite = true)
  }.isSuccess
  def copyFromLocal(from: Path, to: Path): Unit =
    if (!copy(from, to)) throw new java.io.IOException(s"Cannot copy $from to $to")
  def lastModified(path: Path): Long = Files.getLastModifiedTime(localFile(path).path).toMillis
  def listDirectories(path: Path): List[Path] = {
    val f = localFile(path)
    if (f.isDirectory) f.list.filter(_.isDirectory).toList.sortBy(_.name).map(d => new Path(d.pathAsString)) else Nil
  }

  def list(
    path: Path,
    extension: String = "",
    since: LocalDateTime = LocalDateTime.MIN,
    recursive: Boolean,
    exclude: Option[Pattern] = None,
    sortByName: Boolean = false
  ): List[FileInfo] = {
    val dir = localFile(path)
    if (!dir.isDirectory) Nil
    else {
      val files = (if (recursive) dir.listRecursively else dir.list).filter(_.isRegularFile).toList
      val infos = files
        .filter(f => f.name.endsWith(extension) && !exclude.exists(_.matcher(f.name).matches()))
        .map(f => FileInfo(new Path(f.pathAsString), f.size, f.lastModifiedTime))
        .filter(fi => since == LocalDateTime.MIN || !LocalDateTime.ofInstant(fi.modificationInstant, ZoneId.systemDefault()).isBefore(since))
      if (sortByName) infos.sortBy(_.path.getName) else infos.sortBy(_.modificationInstant)
    }
  }
}
