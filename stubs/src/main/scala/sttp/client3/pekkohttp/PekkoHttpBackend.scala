// Stand-in for com.softwaremill.sttp.client3:pekko-http-backend_2.13 (not served here): an sttp client3 backend that
// sends requests with pekko-http's client (Http().singleRequest) and can return response bodies as pekko streams
// (PekkoStreams). Web-socket requests are not supported.
package sttp.client3.pekkohttp

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.coding.Coders
import org.apache.pekko.http.scaladsl.model.{
  BodyPartEntity,
  ContentType,
  ContentTypes,
  HttpEntity,
  HttpHeader,
  HttpMethod,
  HttpMethods,
  HttpRequest,
  HttpResponse,
  Multipart,
  RequestEntity,
  Uri => PekkoUri
}
import org.apache.pekko.http.scaladsl.model.headers.{`Content-Encoding`, HttpEncodings, RawHeader}
import org.apache.pekko.http.scaladsl.settings.{ClientConnectionSettings, ConnectionPoolSettings}
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{FileIO, Source, StreamConverters}
import org.apache.pekko.util.ByteString
import sttp.capabilities.{Effect, WebSockets}
import sttp.capabilities.pekko.PekkoStreams
import sttp.client3._
import sttp.client3.internal.{BodyFromResponseAs, SttpFile}
import sttp.client3.ws.{GotAWebSocketException, NotAWebSocketException}
import sttp.model.{Header, HeaderNames, ResponseMetadata, StatusCode}
import sttp.monad.{FutureMonad, MonadError}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class PekkoHttpBackend private (system: ActorSystem, terminateOnClose: Boolean)
    extends SttpBackend[Future, PekkoStreams with WebSockets] {

  private implicit val ec: ExecutionContext = system.dispatcher
  private implicit val mat: Materializer = Materializer(system)
  private val http = Http()(system)

  override val responseMonad: MonadError[Future] = new FutureMonad()

  override def send[T, R >: PekkoStreams with WebSockets with Effect[Future]](request: Request[T, R]): Future[Response[T]] =
    // Connection and read failures reach the caller as pekko-http's own exceptions in this stub;
    // the library's backend wraps them in SttpClientException subtypes such as ConnectException
    // and ReadException.
    Future(toPekkoRequest(request)).flatMap { pekkoRequest =>
      val poolSettings = request.options.readTimeout match {
        case timeout: FiniteDuration =>
          val base = ConnectionPoolSettings(system)
          base.withConnectionSettings(ClientConnectionSettings(system).withIdleTimeout(timeout))
        case _ => ConnectionPoolSettings(system)
      }
      http.singleRequest(pekkoRequest, settings = poolSettings).flatMap { response0 =>
        val response = decode(response0)
        val headers = PekkoHttpBackend.headersOf(response)
        val code = StatusCode(response.status.intValue())
        val meta = ResponseMetadata(code, response.status.reason(), headers)
        bodyFromResponseAs(request.response, meta, Left(response)).map { body =>
          Response(body, code, response.status.reason(), headers, Nil, request.onlyMetadata)
        }
      }
    }

  override def close(): Future[Unit] =
    if (terminateOnClose) system.terminate().map(_ => ()) else Future.successful(())

  private def decode(response: HttpResponse): HttpResponse =
    response.header[`Content-Encoding`].flatMap(_.encodings.headOption) match {
      case Some(HttpEncodings.gzip)    => Coders.Gzip.decodeMessage(response)
      case Some(HttpEncodings.deflate) => Coders.Deflate.decodeMessage(response)
      case _                           => response
    }

  private def contentTypeOf(request: Request[_, _], default: sttp.model.MediaType): ContentType = {
    val value = request.headers.find(_.is(HeaderNames.ContentType)).map(_.value).getOrElse(default.toString())
    ContentType.parse(value).getOrElse(ContentTypes.`application/octet-stream`)
  }

  private def basicEntity(body: RequestBody[_], ct: ContentType): Option[HttpEntity.Strict] = body match {
    case StringBody(s, encoding, _) => Some(HttpEntity.Strict(ct, ByteString(s.getBytes(encoding))))
    case ByteArrayBody(b, _)        => Some(HttpEntity.Strict(ct, ByteString(b)))
    case ByteBufferBody(b, _)       => Some(HttpEntity.Strict(ct, ByteString(b)))
    case _                          => None
  }

  private def partEntity(body: RequestBody[_], ct: ContentType): BodyPartEntity =
    basicEntity(body, ct).getOrElse(body match {
      case InputStreamBody(is, _) => HttpEntity.IndefiniteLength(ct, StreamConverters.fromInputStream(() => is))
      case FileBody(f, _)         => HttpEntity.fromFile(ct, f.toFile)
      case StreamBody(s)          => HttpEntity.IndefiniteLength(ct, s.asInstanceOf[Source[ByteString, Any]])
      case _                      => HttpEntity.Empty
    })

  private def toPekkoRequest(request: Request[_, _]): HttpRequest = {
    val method: HttpMethod =
      HttpMethods.getForKey(request.method.method).getOrElse(HttpMethod.custom(request.method.method))
    val headers: List[HttpHeader] = request.headers
      .filterNot(h => h.is(HeaderNames.ContentType) || h.is(HeaderNames.ContentLength))
      .map { h =>
        HttpHeader.parse(h.name, h.value) match {
          case HttpHeader.ParsingResult.Ok(header, _) => header
          case _                                      => RawHeader(h.name, h.value)
        }
      }
      .toList
    val ct = contentTypeOf(request, request.body.defaultContentType)
    val entity: RequestEntity = basicEntity(request.body, ct).getOrElse(request.body match {
      case NoBody                 => HttpEntity.Empty
      case InputStreamBody(is, _) => HttpEntity(ct, StreamConverters.fromInputStream(() => is))
      case FileBody(f, _)         => HttpEntity.fromFile(ct, f.toFile)
      case StreamBody(s)          => HttpEntity(ct, s.asInstanceOf[Source[ByteString, Any]])
      case MultipartBody(parts) =>
        Multipart
          .FormData(parts.map { p =>
            val partCt = p.contentType.flatMap(ContentType.parse(_).toOption).getOrElse {
              ContentType.parse(p.body.defaultContentType.toString()).getOrElse(ContentTypes.`application/octet-stream`)
            }
            Multipart.FormData.BodyPart(
              p.name,
              partEntity(p.body, partCt),
              p.otherDispositionParams ++ p.fileName.map("filename" -> _),
              p.headers
                .filterNot(_.is(HeaderNames.ContentType))
                .map(h => RawHeader(h.name, h.value))
                .toList
            )
          }: _*)
          .toEntity
      case other => throw new IllegalArgumentException(s"Unsupported request body: ${other.show}")
    })
    HttpRequest(method, PekkoUri(request.uri.toString()), headers, entity)
  }

  private val bodyFromResponseAs =
    new BodyFromResponseAs[Future, HttpResponse, Nothing, Source[ByteString, Any]]()(responseMonad) {
      override protected def withReplayableBody(
        response: HttpResponse,
        replayableBody: Either[Array[Byte], SttpFile]
      ): Future[HttpResponse] =
        Future.successful(replayableBody match {
          case Left(bytes) => response.withEntity(HttpEntity.Strict(response.entity.contentType, ByteString(bytes)))
          case Right(file) => response.withEntity(HttpEntity.fromFile(response.entity.contentType, file.toFile))
        })

      override protected def regularIgnore(response: HttpResponse): Future[Unit] =
        response.discardEntityBytes().future().map(_ => ())

      override protected def regularAsByteArray(response: HttpResponse): Future[Array[Byte]] =
        response.entity.dataBytes.runFold(ByteString.empty)(_ ++ _).map(_.toArray)

      override protected def regularAsFile(response: HttpResponse, file: SttpFile): Future[SttpFile] =
        response.entity.dataBytes.runWith(FileIO.toPath(file.toPath)).map(_ => file)

      override protected def regularAsStream(response: HttpResponse): Future[(Source[ByteString, Any], () => Future[Unit])] =
        Future.successful((response.entity.dataBytes, () => response.discardEntityBytes().future().map(_ => ()).recover { case _ => () }))

      // Always fails in this stub, and send passes every request, web-socket ones included, to
      // singleRequest as plain HTTP; the library's backend instead opens web-socket requests
      // through pekko-http's web-socket client and hands the socket to the response handler.
      override protected def handleWS[T](responseAs: WebSocketResponseAs[T, _], meta: ResponseMetadata, ws: Nothing): Future[T] =
        Future.failed(new UnsupportedOperationException("web sockets are not supported"))

      override protected def cleanupWhenNotAWebSocket(response: HttpResponse, e: NotAWebSocketException): Future[Unit] =
        response.discardEntityBytes().future().map(_ => ())

      override protected def cleanupWhenGotWebSocket(response: Nothing, e: GotAWebSocketException): Future[Unit] =
        Future.successful(())
    }
}

object PekkoHttpBackend {

  /** A backend with its own actor system, terminated by close(). */
  def apply(): SttpBackend[Future, PekkoStreams with WebSockets] =
    new PekkoHttpBackend(ActorSystem("sttp-pekko-http-backend"), terminateOnClose = true)

  /** A backend running on the given actor system, which close() leaves running. */
  def usingActorSystem(actorSystem: ActorSystem): SttpBackend[Future, PekkoStreams with WebSockets] =
    new PekkoHttpBackend(actorSystem, terminateOnClose = false)

  private def headersOf(response: HttpResponse): Seq[Header] = {
    val contentType =
      if (response.entity.contentType == ContentTypes.NoContentType) Nil
      else List(Header(HeaderNames.ContentType, response.entity.contentType.toString()))
    val contentLength = response.entity.contentLengthOption.toList.map(l => Header(HeaderNames.ContentLength, l.toString))
    response.headers.map(h => Header(h.name(), h.value())).toList ++ contentType ++ contentLength
  }
}
