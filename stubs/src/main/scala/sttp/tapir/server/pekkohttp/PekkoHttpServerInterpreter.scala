// Stand-in for com.softwaremill.sttp.tapir:tapir-pekko-http-server_2.13 (not served here): turns tapir server
// endpoints into a pekko-http Route, on top of tapir-server's ServerInterpreter (request decoding, interceptors,
// response encoding) with the pekko-specific request, request body and response body below.
package sttp.tapir.server.pekkohttp

import org.apache.pekko.http.scaladsl.model.{
  ContentType,
  ContentTypes,
  EntityStreamSizeException,
  HttpEntity,
  HttpHeader,
  HttpResponse,
  Multipart,
  RequestEntity,
  ResponseEntity,
  StatusCode => PekkoStatusCode,
  StatusCodes => PekkoStatusCodes,
  Uri => PekkoUri
}
import org.apache.pekko.http.scaladsl.model.headers.RawHeader
import org.apache.pekko.http.scaladsl.server.{RequestContext, Route, RouteResult}
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.apache.pekko.stream.Materializer
import org.apache.pekko.stream.scaladsl.{FileIO, Flow, Sink, Source, StreamConverters}
import org.apache.pekko.util.ByteString
import sttp.capabilities.{StreamMaxLengthExceededException, WebSockets}
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{Header, HasHeaders, HeaderNames, Method, Part, QueryParams, Uri}
import sttp.monad.{FutureMonad, MonadError}
import sttp.tapir.model.{ConnectionInfo, ServerRequest}
import sttp.tapir.server.ServerEndpoint
import sttp.tapir.server.interceptor.RequestResult
import sttp.tapir.server.interceptor.reject.RejectInterceptor
import sttp.tapir.server.interpreter.{
  BodyListener,
  FilterServerEndpoints,
  RawValue,
  RequestBody,
  ServerInterpreter,
  ToResponseBody
}
import sttp.tapir.server.model.ServerResponse
import sttp.tapir.{
  AttributeKey,
  AttributeMap,
  CodecFormat,
  FileRange,
  InputStreamRange,
  RawBodyType,
  RawPart,
  TapirFile,
  WebSocketBodyOutput
}

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Success, Try}

trait PekkoHttpServerInterpreter {
  implicit def executionContext: ExecutionContext
  def pekkoHttpServerOptions: PekkoHttpServerOptions

  /** A route that answers the requests this endpoint (or an interceptor) responds to, and rejects the others. */
  def toRoute(se: ServerEndpoint[PekkoStreams with WebSockets, Future]): Route = toRoute(List(se))

  def toRoute(ses: List[ServerEndpoint[PekkoStreams with WebSockets, Future]]): Route = {
    implicit val monad: MonadError[Future] = new FutureMonad()
    implicit val bodyListener: BodyListener[Future, PekkoResponseBody] = new PekkoBodyListener
    val filter = FilterServerEndpoints(ses)
    val interceptors = RejectInterceptor.disableWhenSingleEndpoint(pekkoHttpServerOptions.interceptors, ses)

    (ctx: RequestContext) => {
      implicit val mat: Materializer = ctx.materializer
      val interpreter = new ServerInterpreter[PekkoStreams with WebSockets, Future, PekkoResponseBody, PekkoStreams](
        filter,
        new PekkoRequestBody(pekkoHttpServerOptions),
        new PekkoToResponseBody,
        interceptors,
        pekkoHttpServerOptions.deleteFile
      )
      interpreter(PekkoServerRequest(ctx)).flatMap {
        case RequestResult.Response(response) => ctx.complete(PekkoResponses.toHttpResponse(response))
        case _: RequestResult.Failure         => ctx.reject()
      }
    }
  }
}

object PekkoHttpServerInterpreter {
  def apply(serverOptions: PekkoHttpServerOptions)(implicit ec: ExecutionContext): PekkoHttpServerInterpreter =
    new PekkoHttpServerInterpreter {
      override implicit def executionContext: ExecutionContext = ec
      override def pekkoHttpServerOptions: PekkoHttpServerOptions = serverOptions
    }

  def apply()(implicit ec: ExecutionContext): PekkoHttpServerInterpreter =
    apply(PekkoHttpServerOptions.customiseInterceptors.options)
}

/** The pekko request seen through tapir's ServerRequest. Content-Type and Content-Length, which pekko keeps on the
  * entity, are listed among the headers.
  */
private[pekkohttp] case class PekkoServerRequest(ctx: RequestContext, attributes: AttributeMap = AttributeMap.Empty)
    extends ServerRequest {
  private val request = ctx.request

  override def protocol: String = request.protocol.value
  override lazy val connectionInfo: ConnectionInfo =
    ConnectionInfo(None, None, Some(request.uri.scheme.equalsIgnoreCase("https")))
  override def underlying: Any = ctx
  override lazy val pathSegments: List[String] = {
    val encoded = ctx.unmatchedPath.toString()
    val noLeadingSlash = if (encoded.startsWith("/")) encoded.substring(1) else encoded
    if (noLeadingSlash.isEmpty) Nil
    else
      noLeadingSlash.split("/", -1).toList.map { segment =>
        PekkoUri.Path(segment) match {
          case PekkoUri.Path.Segment(decoded, _) => decoded
          case _                                 => segment
        }
      }
  }
  override lazy val queryParameters: QueryParams =
    QueryParams.fromSeq(request.uri.query(mode = PekkoUri.ParsingMode.Relaxed).toSeq)
  override lazy val method: Method = Method(request.method.value)
  override lazy val uri: Uri = Uri.unsafeParse(request.uri.toString())
  override lazy val headers: Seq[Header] = {
    val contentType =
      if (request.entity.contentType == ContentTypes.NoContentType) Nil
      else List(Header(HeaderNames.ContentType, request.entity.contentType.toString()))
    val contentLength = request.entity.contentLengthOption.toList.map(l => Header(HeaderNames.ContentLength, l.toString))
    request.headers.map(h => Header(h.name(), h.value())).toList ++ contentType ++ contentLength
  }
  override def attribute[T](k: AttributeKey[T]): Option[T] = attributes.get(k)
  override def attribute[T](k: AttributeKey[T], v: T): ServerRequest = copy(attributes = attributes.put(k, v))
  override def withUnderlying(underlying: Any): ServerRequest =
    PekkoServerRequest(underlying.asInstanceOf[RequestContext], attributes)
}

/** Reads request bodies: strings, bytes, input streams, files (stored through the options' createFile), multipart
  * forms (each part by its declared raw type) and streams.
  */
private[pekkohttp] class PekkoRequestBody(options: PekkoHttpServerOptions)(implicit
  ec: ExecutionContext,
  mat: Materializer
) extends RequestBody[Future, PekkoStreams] {
  override val streams: PekkoStreams = PekkoStreams

  private def entityOf(serverRequest: ServerRequest, maxBytes: Option[Long]): RequestEntity = {
    val entity = serverRequest.underlying.asInstanceOf[RequestContext].request.entity
    maxBytes.map(entity.withSizeLimit).getOrElse(entity)
  }

  override def toRaw[R](serverRequest: ServerRequest, bodyType: RawBodyType[R], maxBytes: Option[Long]): Future[RawValue[R]] =
    entityToRaw(serverRequest, entityOf(serverRequest, maxBytes), bodyType)

  override def toStream(serverRequest: ServerRequest, maxBytes: Option[Long]): streams.BinaryStream =
    entityOf(serverRequest, maxBytes).dataBytes.mapError { case e => PekkoRequestBody.sizeLimitError(e) }

  private def bytesOf(entity: HttpEntity): Future[ByteString] =
    entity.dataBytes.runFold(ByteString.empty)(_ ++ _).recoverWith { case e => Future.failed(PekkoRequestBody.sizeLimitError(e)) }

  private def entityToRaw[R](serverRequest: ServerRequest, entity: HttpEntity, bodyType: RawBodyType[R]): Future[RawValue[R]] =
    bodyType match {
      case RawBodyType.StringBody(charset) =>
        bytesOf(entity).map(b => RawValue(b.decodeString(charset)))
      case RawBodyType.ByteArrayBody  => bytesOf(entity).map(b => RawValue(b.toArray))
      case RawBodyType.ByteBufferBody => bytesOf(entity).map(b => RawValue(ByteBuffer.wrap(b.toArray)))
      // The whole body is buffered into memory before the input stream is handed over, whereas
      // tapir's pekko interpreter gives an input stream read from the entity as it arrives.
      case RawBodyType.InputStreamBody =>
        bytesOf(entity).map(b => RawValue(new java.io.ByteArrayInputStream(b.toArray): InputStream))
      case RawBodyType.InputStreamRangeBody =>
        bytesOf(entity).map(b => RawValue(InputStreamRange(() => new java.io.ByteArrayInputStream(b.toArray))))
      case RawBodyType.FileBody =>
        options.createFile(serverRequest).flatMap { file =>
          entity.dataBytes
            .mapError { case e => PekkoRequestBody.sizeLimitError(e) }
            .runWith(FileIO.toPath(file.toPath))
            .map { _ =>
              val range = FileRange(file)
              RawValue(range, Seq(range))
            }
        }
      case m: RawBodyType.MultipartBody =>
        Unmarshal(entity).to[Multipart.FormData].flatMap { formData =>
          formData.parts
            .mapAsync(1) { part =>
              m.partType(part.name) match {
                case None =>
                  part.entity.discardBytes()
                  Future.successful(None)
                case Some(partType) =>
                  entityToRaw(serverRequest, part.entity, partType.asInstanceOf[RawBodyType[Any]]).map { raw =>
                    val contentType =
                      if (part.entity.contentType == ContentTypes.NoContentType) Nil
                      else List(Header(HeaderNames.ContentType, part.entity.contentType.toString()))
                    Some(
                      Part(
                        part.name,
                        raw.value,
                        part.additionalDispositionParams ++ part.filename.map(Part.FileNameDispositionParam -> _),
                        contentType ++ part.headers.map(h => Header(h.name(), h.value()))
                      ): RawPart
                    )
                  }
              }
            }
            .collect { case Some(p) => p }
            .runWith(Sink.seq)
            .map(parts => RawValue.fromParts(parts).asInstanceOf[RawValue[R]])
        }
    }
}

private[pekkohttp] object PekkoRequestBody {

  /** pekko reports a body over the limit as EntityStreamSizeException; tapir and its exception handlers expect
    * StreamMaxLengthExceededException.
    */
  def sizeLimitError(e: Throwable): Throwable = e match {
    case s: EntityStreamSizeException => StreamMaxLengthExceededException(s.limit)
    case other                        => other
  }
}

/** Builds pekko entities for tapir's response bodies; the content type comes from the Content-Type output header, or
  * else from the body's codec format.
  */
private[pekkohttp] class PekkoToResponseBody extends ToResponseBody[PekkoResponseBody, PekkoStreams] {
  override val streams: PekkoStreams = PekkoStreams

  override def fromRawValue[R](v: R, headers: HasHeaders, format: CodecFormat, bodyType: RawBodyType[R]): PekkoResponseBody = {
    val charset = bodyType match {
      case RawBodyType.StringBody(c) => Some(c)
      case _                         => None
    }
    val ct = PekkoResponses.contentType(headers, format, charset)
    val length = headers.contentLength
    val entity: ResponseEntity = bodyType match {
      case RawBodyType.StringBody(c)  => HttpEntity.Strict(ct, ByteString(v.asInstanceOf[String].getBytes(c)))
      case RawBodyType.ByteArrayBody  => HttpEntity.Strict(ct, ByteString(v.asInstanceOf[Array[Byte]]))
      case RawBodyType.ByteBufferBody => HttpEntity.Strict(ct, ByteString(v.asInstanceOf[ByteBuffer]))
      case RawBodyType.InputStreamBody =>
        PekkoResponses.streamed(ct, length, StreamConverters.fromInputStream(() => v.asInstanceOf[InputStream]))
      case RawBodyType.InputStreamRangeBody =>
        val range = v.asInstanceOf[InputStreamRange]
        val source = StreamConverters.fromInputStream(range.inputStreamFromRangeStart)
        range.range.flatMap(_.startAndEnd) match {
          case Some((start, end)) => HttpEntity.Default(ct, end - start, PekkoResponses.limit(source, end - start))
          case None               => PekkoResponses.streamed(ct, length, source)
        }
      case RawBodyType.FileBody =>
        val fileRange = v.asInstanceOf[FileRange]
        fileRange.range.flatMap(_.startAndEnd) match {
          case Some((start, end)) =>
            HttpEntity.Default(ct, end - start, PekkoResponses.limit(FileIO.fromPath(fileRange.file.toPath, 8192, start), end - start))
          case None => HttpEntity.fromFile(ct, fileRange.file)
        }
      case _: RawBodyType.MultipartBody =>
        // Multipart response bodies throw here, while tapir's pekko interpreter encodes them as
        // multipart entities.
        throw new UnsupportedOperationException("multipart response bodies are not supported")
    }
    Right(entity)
  }

  override def fromStreamValue(
    v: streams.BinaryStream,
    headers: HasHeaders,
    format: CodecFormat,
    charset: Option[Charset]
  ): PekkoResponseBody =
    Right(PekkoResponses.streamed(PekkoResponses.contentType(headers, format, charset), headers.contentLength, v))

  override def fromWebSocketPipe[REQ, RESP](
    pipe: streams.Pipe[REQ, RESP],
    o: WebSocketBodyOutput[streams.Pipe[REQ, RESP], REQ, RESP, _, PekkoStreams]
  ): PekkoResponseBody =
    // Web-socket outputs throw here; tapir's pekko interpreter serves them by upgrading the
    // connection when the request asks for a web socket.
    throw new UnsupportedOperationException("web-socket outputs are not supported")
}

/** Calls the listener when a response body has been fully sent (at once for strict bodies). */
private[pekkohttp] class PekkoBodyListener(implicit ec: ExecutionContext) extends BodyListener[Future, PekkoResponseBody] {
  override def onComplete(body: PekkoResponseBody)(cb: Try[Unit] => Future[Unit]): Future[PekkoResponseBody] =
    body match {
      case Right(entity) if !entity.isStrict =>
        Future.successful(
          Right(
            entity.transformDataBytes(
              Flow[ByteString].watchTermination() { (_, done) =>
                done.onComplete(t => cb(t.map(_ => ())))
              }
            )
          )
        )
      case other => cb(Success(())).map(_ => other)
    }
}

private[pekkohttp] object PekkoResponses {
  /** Headers that pekko derives from the entity and refuses as explicit headers. */
  private val entityHeaders =
    Set(HeaderNames.ContentType, HeaderNames.ContentLength, HeaderNames.TransferEncoding).map(_.toLowerCase)

  def parseContentType(value: String): Option[ContentType] = ContentType.parse(value).toOption

  def contentType(headers: HasHeaders, format: CodecFormat, charset: Option[Charset]): ContentType =
    headers.contentType
      .flatMap(parseContentType)
      .getOrElse {
        val mediaType = charset match {
          case Some(c) if format.mediaType.charset.isEmpty => format.mediaType.charset(c.name())
          case _                                           => format.mediaType
        }
        parseContentType(mediaType.toString()).getOrElse(ContentTypes.`application/octet-stream`)
      }

  def streamed(ct: ContentType, length: Option[Long], source: Source[ByteString, Any]): ResponseEntity =
    length match {
      case Some(l) => HttpEntity.Default(ct, l, source)
      case None    => HttpEntity.Chunked.fromData(ct, source)
    }

  /** The first `bytes` bytes of the source. */
  def limit(source: Source[ByteString, Any], bytes: Long): Source[ByteString, Any] =
    source
      .statefulMap(() => bytes)(
        (remaining, chunk) => {
          val taken = chunk.take(math.min(remaining, chunk.length.toLong).toInt)
          (remaining - taken.length, taken)
        },
        _ => None
      )
      .takeWhile(_.nonEmpty)

  def toHttpResponse(response: ServerResponse[PekkoResponseBody]): HttpResponse = {
    val status: PekkoStatusCode =
      PekkoStatusCodes.getForKey(response.code.code).getOrElse(PekkoStatusCodes.custom(response.code.code, ""))
    val headers: List[HttpHeader] = response.headers
      .filterNot(h => entityHeaders.contains(h.name.toLowerCase))
      .map { h =>
        HttpHeader.parse(h.name, h.value) match {
          case HttpHeader.ParsingResult.Ok(header, _) => header
          case _                                      => RawHeader(h.name, h.value)
        }
      }
      .toList
    val headerContentType = response.headers.find(_.is(HeaderNames.ContentType)).flatMap(h => parseContentType(h.value))
    val entity: ResponseEntity = response.body match {
      case Some(Right(e)) => headerContentType.map(e.withContentType).getOrElse(e)
      case Some(Left(_)) =>
        // Web-socket bodies throw in this stub, unlike tapir's pekko interpreter, which completes
        // such responses with a web-socket upgrade.
        throw new UnsupportedOperationException("web-socket outputs are not supported")
      case None => HttpEntity.Empty
    }
    HttpResponse(status, headers, if (status.allowsEntity) entity else HttpEntity.Empty)
  }
}
