// Stand-in for com.softwaremill.sttp.tapir:tapir-pekko-http-server_2.13 (not served here): the options of the pekko-http
// server interpreter, built from tapir-server's CustomiseInterceptors.
package sttp.tapir.server.pekkohttp

import sttp.tapir.TapirFile
import sttp.tapir.model.ServerRequest
import sttp.tapir.server.interceptor.{CustomiseInterceptors, Interceptor}

import java.nio.file.Files
import scala.concurrent.{blocking, ExecutionContext, Future}

/** @param createFile
  *   where file bodies (and file parts of multipart bodies) of requests are stored
  * @param deleteFile
  *   removes such a file when the body fails to decode
  * @param interceptors
  *   run in list order on each request (the first one sees the request first)
  */
case class PekkoHttpServerOptions(
  createFile: ServerRequest => Future[TapirFile],
  deleteFile: TapirFile => Future[Unit],
  interceptors: List[Interceptor[Future]]
) {

  /** Puts the interceptor in front of all the others. */
  def prependInterceptor(i: Interceptor[Future]): PekkoHttpServerOptions = copy(interceptors = i :: interceptors)
}

object PekkoHttpServerOptions {

  /** Starts from tapir's default interceptor stack; `.options` gives the PekkoHttpServerOptions. */
  def customiseInterceptors(implicit ec: ExecutionContext): CustomiseInterceptors[Future, PekkoHttpServerOptions] =
    CustomiseInterceptors[Future, PekkoHttpServerOptions](
      createOptions = (ci: CustomiseInterceptors[Future, PekkoHttpServerOptions]) =>
        PekkoHttpServerOptions(defaultCreateFile, defaultDeleteFile, ci.interceptors)
    )

  def defaultCreateFile(implicit ec: ExecutionContext): ServerRequest => Future[TapirFile] =
    _ => Future(blocking(Files.createTempFile("tapir", "tmp").toFile))

  def defaultDeleteFile(implicit ec: ExecutionContext): TapirFile => Future[Unit] =
    file => Future(blocking { Files.deleteIfExists(file.toPath); () })
}
