/*
 * Forwards requests under a path prefix taken from the configured orchestrator private URL to that
 * orchestrator, but only when a decodable session cookie is present. The URL helpers split that
 * configured URL into a prefix name and a root URL. The route uses the name as its prefix and the
 * root as the target host, keeping the incoming path and query. For 302 responses, the Location
 * header's orchestrator host is rewritten to the front URL's host so redirects return through the
 * front end.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.SessionData
import com.typesafe.scalalogging.StrictLogging
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model._
import org.apache.pekko.http.scaladsl.model.headers.Location
import org.apache.pekko.http.scaladsl.server.Directives.{
  complete,
  extractRequest,
  onSuccess,
  pathPrefix
}
import org.apache.pekko.http.scaladsl.server.Route
import sttp.model.HeaderNames

import scala.util.Try

import scala.concurrent.{ExecutionContext, Future}

class ProxyRoutes()(implicit val system: ActorSystem, val ec: ExecutionContext)
    extends StrictLogging {

  private val config = SlkApiSettings.apiConfig

  def orchestratorName: String = {
    val orchestratorUrl = config.orchestratorPrivateUrl
    val urlWithoutProtocol =
      orchestratorUrl.split("://").lift(1).getOrElse("")
    val urlParts = urlWithoutProtocol.split("/").filter(_.nonEmpty)
    if (urlParts.length > 1) {
      urlParts(1)
    } else {
      "airflow"
    }
  }

  def orchestratorRootUrl: String = {
    val orchestratorUrl = config.orchestratorPrivateUrl
    val parts = orchestratorUrl.split("://")
    if (parts.length < 2) {
      orchestratorUrl
    } else {
      val protocol = parts(0)
      val hostPort = parts(1).split("/")(0)
      s"$protocol://$hostPort"
    }
  }

  def originalOrchestratorPath: String = {
    val orchestratorUrl = config.orchestratorPrivateUrl
    val parts = orchestratorUrl.split("://")
    if (parts.length < 2) {
      ""
    } else {
      val withoutProtocol = parts(1)
      if (withoutProtocol.contains("/")) {
        val path = withoutProtocol.substring(withoutProtocol.indexOf("/"))
        if (path == "/") "" else path
      } else {
        ""
      }
    }
  }

  private def proxyRequest(
    request: HttpRequest,
    targetUri: Uri
  ): Future[HttpResponse] = {
    // Host and Timeout-Access headers are dropped so they are not forwarded. The outgoing Host
    // then comes from the target URI.
    val proxiedRequest = request
      .withUri(targetUri)
      .withHeaders(request.headers.filterNot(h => h.name() == "Host" || h.name() == "Timeout-Access"))
    Http().singleRequest(proxiedRequest)
  }

  val routes: Route = {
    // The prefix is computed once, when the route value is built during construction.
    pathPrefix(orchestratorName) {
      extractRequest { request =>
        // Extract and validate session cookie
        val sessionData = request.headers
          .find(_.is(HeaderNames.Cookie.toLowerCase()))
          .flatMap { cookieHeader =>
            // Only the first Cookie header is searched, and its pairs are trimmed after splitting
            // on ";".
            val values = cookieHeader.value().split(";").map(_.trim)
            values
              .find(_.startsWith("_sessiondata="))
              .flatMap { v =>
                // The whole "_sessiondata=..." pair is passed to decode. A decode exception
                // becomes None, so a bad cookie is answered like a missing one.
                Try {
                  val sessionData = SessionData.decode(v)
                  Some(sessionData)
                }.getOrElse(None)
              }
          }

        if (sessionData.isEmpty) {
          complete(ToResponseMarshallable(StatusCodes.Unauthorized -> "Missing authentication cookie"))
        } else {
          val incomingPath = request.uri.path.toString()
          val adjustedPath =
            // A path ending in the bare prefix gets a trailing slash, so "/airflow" is forwarded
            // as "/airflow/".
            if (incomingPath.endsWith(s"/$orchestratorName")) s"$incomingPath/" else incomingPath
          val targetUri = Uri(orchestratorRootUrl)
            .withPath(Uri.Path(adjustedPath))
            .withQuery(request.uri.query())
          onSuccess(proxyRequest(request, targetUri)) { response =>
            // Only 302 is rewritten. Every other status, including other redirects, is passed
            // through as received.
            if (response.status == StatusCodes.Found) {
              // Handle redirection by rewriting the Location header
              def rewriteLocationHeader(response: HttpResponse): HttpResponse = {
                response.headers.find(_.is("location")) match {
                  case Some(locationHeader) =>
                    val location = locationHeader.value()
                    val rootHost = Uri(orchestratorRootUrl).authority.host.toString()
                    val rootPort = Uri(orchestratorRootUrl).authority.port
                    val rootUrlString = orchestratorRootUrl
                    val rootUrlHost = rootUrlString.replace("http://", "").replace("https://", "")
                    val newLocation =
                      if (location.contains(rootUrlHost))
                        location.replace(
                          rootUrlHost,
                          SlkApiSettings.apiConfig.http.frontUrl.split("://").last
                        )
                      else
                        location
                    val finalLocation =
                      // After that first pass, at most one of these two fixed host:port strings is
                      // replaced with the front host.
                      if (newLocation.contains("localhost:8080"))
                        newLocation.replace(
                          "localhost:8080",
                          SlkApiSettings.apiConfig.http.frontUrl.split("://").last
                        )
                      else if (newLocation.contains("garmevik-airflow:8080"))
                        newLocation.replace(
                          "garmevik-airflow:8080",
                          SlkApiSettings.apiConfig.http.frontUrl.split("://").last
                        )
                      else
                        newLocation
                    // The old Location headers are removed before the new one is appended. An
                    // unparseable location makes Uri throw, which fails the route.
                    response.withHeaders(response.headers.filterNot(_.is("location")) :+
                    Location(Uri(finalLocation)))
                  case None =>
                    response
                }
              }

              complete(ToResponseMarshallable(rewriteLocationHeader(response)))
            } else {
              complete(ToResponseMarshallable(response))
            }
          }
        }
      }
    }
  }
}
