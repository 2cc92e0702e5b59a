/*
 * Ends sessions whose `_sessiontime` cookie is older than the configured maximum age, and
 * otherwise refreshes that cookie. On expiry it answers by itself, without running any endpoint:
 * it sends a 200 that deletes both session cookies, with a page that sends the browser to the root
 * after two seconds. Otherwise the request goes to the wrapped handler, and when the request
 * carries session data, a `_sessiontime` cookie holding the current time is added to a successful
 * response.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.Application
import ai.garmevik.api.config.SlkApiSettings
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity}
import org.apache.pekko.stream.Materializer
import org.apache.pekko.util.ByteString
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{Header, HeaderNames, StatusCode}
import sttp.monad.MonadError
import sttp.tapir.model.ServerRequest
import sttp.tapir.server.interceptor.*
import sttp.tapir.server.model.ServerResponse

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

/** Expire session if session time is more than session time out in millis
  */
private class SessionExpiredInterceptor() extends RequestInterceptor[Future] {

  implicit val mat: Materializer = Materializer(Application.actorSystem)
  implicit val streams: PekkoStreams = PekkoStreams
  /**
   * Converts minutes to milliseconds, e.g. 30 minutes gives 1,800,000; the Long literals make the
   * whole product a Long.
   */
  private val sessionDurationInMillis: Long = SlkApiSettings.apiConfig.maxAgeMinutes * 60L * 1000L

  override def apply[R, B](
    responder: Responder[Future, B],
    requestHandler: EndpointInterceptor[Future] => RequestHandler[Future, R, B]
  ): RequestHandler[Future, R, B] = {

    new RequestHandler[Future, R, B] {
      override def apply(request: ServerRequest, endpoints: List[sttp.tapir.server.ServerEndpoint[R, Future]])(implicit
        monad: MonadError[Future]
      ): Future[RequestResult[B]] = {

        val content = SessionUtils.getSessionData(request)
        val sessionTime = SessionUtils.getSessionTime(request)
        val now = System.currentTimeMillis()

        // A missing or non-numeric time cookie counts as not expired. The comparison is strict, so
        // with a 1,800,000 ms limit an age of exactly 1,800,000 is still valid and 1,800,001
        // expires.
        val sessionExpired = sessionTime match {
          case Some(time) =>
            now - time > sessionDurationInMillis
          case _ => false
        }

        if (sessionExpired) {
          import sttp.tapir.*
          // Both cookies get an expiry date in the past so the browser drops them, and they carry
          // the same Domain attribute used when setting them so that the deletion matches. The
          // body is a strict Pekko entity cast to B.
          val response = RequestResult.Response(
            ServerResponse(
              StatusCode.Ok,
              List(
                Header(
                  HeaderNames.SetCookie,
                  s"_sessiontime=deleted; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; HttpOnly; ${SessionUtils.cookieDomain}"
                ),
                Header(
                  HeaderNames.SetCookie,
                  s"_sessiondata=deleted; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; HttpOnly; ${SessionUtils.cookieDomain}"
                )
              ),
              Some(
                Right(
                  HttpEntity.Strict(
                    ContentTypes.`text/html(UTF-8)`,
                    ByteString("""<html><body>
                        |<script>window.setTimeout(function(){window.location = "/";}, 2000);</script>
                        |</body></html>""".stripMargin.getBytes)
                  )
                ).asInstanceOf[B]
              ),
              None
            )
          )
          monad.unit(response)
        } else {
          requestHandler(EndpointInterceptor.noop)(request, endpoints)
            .map {
              case RequestResult.Response(response) =>
                val headers =
                  // Only requests that already carry session data get a fresh timestamp, which
                  // restarts the expiry window on each such request.
                  if (SessionUtils.hasSessionData(request)) {
                    List(
                      Header(
                        HeaderNames.SetCookie,
                        s"_sessiontime=${System.currentTimeMillis()}; Path=/; HttpOnly; ${SessionUtils.cookieDomain}"
                      )
                    )
                  } else {
                    Nil
                  }
                // Any header whose value starts with `_sessiontime=` is removed before the new one
                // is appended, so a request without session data also loses such headers.
                val finalHeaders = response.headers.filterNot(_.value.startsWith("_sessiontime=")) ++ headers
                RequestResult.Response(
                  response.copy(
                    headers = finalHeaders
                  )
                )
              // Failures pass through unchanged and get no cookie refresh.
              case failure: RequestResult.Failure => failure
            }
        }
      }
    }
  }
}
