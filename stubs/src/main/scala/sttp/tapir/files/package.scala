// Stand-in for com.softwaremill.sttp.tapir:tapir-files_2.13 (not served here): GET (and HEAD) server endpoints that
// serve the files of a folder. A path naming a folder serves its index.html; a missing file serves the options'
// defaultFile (a path relative to the folder) when one is set, or else answers 404. Paths that would leave the folder
// answer 404.
package sttp.tapir

import org.apache.pekko.http.scaladsl.model.{ContentType, HttpCharsets, MediaTypes}
import sttp.model.{HeaderNames, StatusCode}
import sttp.monad.MonadError
import sttp.tapir.server.ServerEndpoint

import java.nio.file.{Files, Path, Paths}

package object files {

  /** GET `prefix/<path>` serves `systemPath/<path>`. */
  def staticFilesGetServerEndpoint[F[_]](
    prefix: EndpointInput[Unit]
  )(systemPath: String, options: FilesOptions[F] = FilesOptions.default[F]): ServerEndpoint[Any, F] =
    ServerEndpoint.public(
      endpoint.get
        .in(prefix)
        .in(paths)
        .errorOut(statusCode(StatusCode.NotFound))
        .out(header[String](HeaderNames.ContentType))
        .out(header[Long](HeaderNames.ContentLength))
        .out(fileBody),
      (monad: MonadError[F]) =>
        (path: List[String]) =>
          monad.blocking(StaticFiles.resolve(systemPath, path, options).map(f => (StaticFiles.contentType(f), Files.size(f), f.toFile)).toRight(()))
    )

  /** HEAD and GET `prefix/<path>` for the files under `systemPath`. */
  def staticFilesServerEndpoints[F[_]](
    prefix: EndpointInput[Unit]
  )(systemPath: String, options: FilesOptions[F] = FilesOptions.default[F]): List[ServerEndpoint[Any, F]] =
    List(
      ServerEndpoint.public(
        endpoint.head
          .in(prefix)
          .in(paths)
          .errorOut(statusCode(StatusCode.NotFound))
          .out(header[String](HeaderNames.ContentType))
          .out(header[Long](HeaderNames.ContentLength)),
        (monad: MonadError[F]) =>
          (path: List[String]) =>
            monad.blocking(StaticFiles.resolve(systemPath, path, options).map(f => (StaticFiles.contentType(f), Files.size(f))).toRight(()))
      ),
      staticFilesGetServerEndpoint[F](prefix)(systemPath, options)
    )
}

package files {

  /** @param defaultFile
    *   path segments, relative to the served folder, of the file to serve when the requested one does not exist
    */
  case class FilesOptions[F[_]](defaultFile: Option[List[String]] = None) {
    def defaultFile(d: List[String]): FilesOptions[F] = copy(defaultFile = Some(d))
  }

  object FilesOptions {
    def default[F[_]]: FilesOptions[F] = FilesOptions[F]()
  }

  private[files] object StaticFiles {
    def resolve[F[_]](systemPath: String, segments: List[String], options: FilesOptions[F]): Option[Path] = {
      val base = Paths.get(systemPath).toAbsolutePath.normalize()
      def inside(p: Path): Option[Path] = Some(p.normalize()).filter(_.startsWith(base))
      def withIndex(p: Path): Path = if (Files.isDirectory(p)) p.resolve("index.html") else p
      val requested = inside(segments.filter(_.nonEmpty).foldLeft(base)(_.resolve(_))).map(withIndex)
      requested
        .filter(Files.isRegularFile(_))
        .orElse(options.defaultFile.flatMap(d => inside(d.foldLeft(base)(_.resolve(_)))).filter(Files.isRegularFile(_)))
    }

    def contentType(file: Path): String = {
      val name = file.getFileName.toString
      val ext = name.lastIndexOf('.') match {
        case -1 => ""
        case i  => name.substring(i + 1).toLowerCase
      }
      MediaTypes
        .forExtensionOption(ext)
        .map(mt => ContentType(mt, () => HttpCharsets.`UTF-8`).toString())
        .getOrElse("application/octet-stream")
    }
  }
}
