/*
 * Sends requests to AI HTTP endpoints in two styles: blocking JSON posts and model-listing GETs
 * through Apache HttpClient, and a streaming post through sttp on the Pekko backend. Each blocking
 * call builds a short-lived client over one pooled connection manager, sized from the constructor
 * settings, and returns a Try that fails on any exception or non-2xx status. The streaming call
 * returns a Future of the response byte source. Both post methods read the authorization key from
 * the SlkApiSettings companion, not the constructor settings. A private helper turns application
 * default credentials into a Google ID token for a given audience.
 */
package ai.garmevik.api.utils.genai

import ai.garmevik.utils.{JsonSerializer, Utils}
import com.google.auth.oauth2._
import ai.garmevik.api.config.SlkApiSettings
import com.typesafe.scalalogging.StrictLogging
import org.apache.http.client.methods.{HttpGet, HttpPost}
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.{CloseableHttpClient, HttpClients}
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.util.EntityUtils
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString

import java.util.Arrays
import java.util.concurrent.TimeUnit
import sttp.capabilities.WebSockets
import sttp.capabilities.pekko.PekkoStreams
import sttp.client3._
import sttp.client3.pekkohttp.PekkoHttpBackend
import sttp.model.MediaType

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

class AiClient(settings: SlkApiSettings)(implicit val actorSystem: ActorSystem)
    extends StrictLogging {
  val maxTotalThreads = settings.apiConfig.ai.maxTotalThreads
  val maxThreadsPerRoute = settings.apiConfig.ai.maxThreadsPerRoute
  val maxIdleTimeInSeconds = settings.apiConfig.ai.maxIdleTimeInSeconds

  implicit val executionContext: ExecutionContext =
    actorSystem.dispatcher

  /**
   * The streaming backend runs on the same actor system whose dispatcher serves as the implicit
   * context for mapping its Futures.
   */
  implicit val backend: SttpBackend[Future, PekkoStreams with WebSockets] =
    PekkoHttpBackend.usingActorSystem(actorSystem)

  /**
   * Built once per AiClient, so the total and per-route limits bound the concurrent connections of
   * every client created by the client method.
   */
  val connectionManager = new PoolingHttpClientConnectionManager()
  connectionManager.setMaxTotal(maxTotalThreads)
  connectionManager.setDefaultMaxPerRoute(maxThreadsPerRoute)

  /**
   * A new client is built per call and closed after it, which stops its eviction thread. All of them
   * share one connection manager, left open when a client closes, so its pool limits apply across
   * calls.
   */
  private def client: CloseableHttpClient = {
    HttpClients
      .custom()
      .setConnectionManager(connectionManager)
      .setConnectionManagerShared(true)
      .evictExpiredConnections()
      .evictIdleConnections(
        maxIdleTimeInSeconds,
        TimeUnit.SECONDS
      ) // Use a connection only if it has been idle for less than that
      .build()

  }

  /**
   * The request body is logged at info level before sending; the result is the response body
   * decoded as UTF-8.
   */
  def post(uri: String, connectionOptions: Map[String, String], jsonValue: String): Try[String] =
    Try {
      logger.info(jsonValue)

      val requestEntity = new StringEntity(jsonValue, ContentType.APPLICATION_JSON)
      val httpPost = new HttpPost(uri)
      httpPost.setHeader("Authorization", SlkApiSettings.apiConfig.ai.applicationKey)
      httpPost.setEntity(requestEntity)

      // The response closes before the client, and the body is read inside both blocks because the
      // entity is gone once the response closes.
      Utils.withResources(client) { httpClient =>
      Utils.withResources(httpClient.execute(httpPost)) { response =>
        // A 204 passes, while a 301 fails the Try with a message such as "301: Moved Permanently",
        // and no body is read.
        val ok = (200 to 299).contains(response.getStatusLine.getStatusCode)
        if (!ok) {
          throw new RuntimeException(
            s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
          )
        }
        val responseBody = EntityUtils.toString(response.getEntity, "UTF-8")
        logger.debug(s"Response from HTTP: $responseBody")
        responseBody
      }
      }
    }

  def getOpenAIModels(apiKey: String): Try[List[String]] =
    Try {

      val httpGet = new HttpGet(s"https://api.openai.com/v1/models")
      httpGet.setHeader("Authorization", s"Bearer $apiKey")
      httpGet.setHeader("Accept", s"*/*")
      val result = Utils.withResources(client) { httpClient =>
      Utils.withResources(httpClient.execute(httpGet)) { response =>
        val ok = (200 to 299).contains(response.getStatusLine.getStatusCode)
        // The body is read before the status check so a failure message carries the server's error
        // text as well as the status.
        val responseBody = EntityUtils.toString(response.getEntity, "UTF-8")
        if (!ok) {
          throw new RuntimeException(
            s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}\n$responseBody"
          )
        }
        val modelsNode = JsonSerializer.mapper.readTree(responseBody)
        // Jackson's findValues searches every node below "data" recursively, so nested "id" fields
        // are collected too.
        val modelsId = modelsNode.get("data").findValues("id")
        // The text node's toString yields quoted JSON such as "\"m1\"", so the quotes are stripped
        // to give m1.
        val models = modelsId.toArray.map(_.toString.replaceAll("\"", ""))
        val modelsStr = models.mkString("[", ",", "]")
        logger.debug(s"Response from HTTP: $modelsStr")
        models
      }
      }
      // The array is turned into a List only after both resources are closed.
      result.toList
    }

  def getGeminiModels(apiKey: String): Try[List[String]] =
    Try {
      // This endpoint takes the key as a query parameter, so no Authorization header is set.
      val httpGet = new HttpGet(s"https://generativelanguage.googleapis.com/v1beta/models?key=$apiKey")
      httpGet.setHeader("Accept", s"*/*")
      val result = Utils.withResources(client) { httpClient =>
      Utils.withResources(httpClient.execute(httpGet)) { response =>
        val ok = (200 to 299).contains(response.getStatusLine.getStatusCode)
        val responseBody = EntityUtils.toString(response.getEntity, "UTF-8")
        if (!ok) {
          throw new RuntimeException(
            s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}\n$responseBody"
          )
        }
        val modelsNode = JsonSerializer.mapper.readTree(responseBody)
        val modelsId = modelsNode.get("models").findValues("name")
        val names = modelsId.toArray.map(_.toString.replaceAll("\"", ""))
        // A name such as "models/gemini-pro" becomes "gemini-pro"; a name with no slash is kept
        // whole.
        val models = names.map(s => s.split('/').last)
        val modelsStr = models.mkString("[", ",", "]")
        logger.debug(s"Response from HTTP: $modelsStr")
        models
      }
      }
      result.toList
    }

  def stream_post(
    post_uri: String,
    jsonValue: String
  ): Future[PekkoStreams.BinaryStream] =
    // The Try only covers building and dispatching the request; the match below rethrows a
    // synchronous failure to the caller instead of returning a failed Future.
    Try {
      logger.info(jsonValue)
      val baseRequest = basicRequest
        .post(uri"$post_uri")
        .body(jsonValue)
        .contentType(MediaType.ApplicationJson)
      val request = baseRequest
        .header("Authorization", SlkApiSettings.apiConfig.ai.applicationKey)
        .response(asStreamUnsafe(PekkoStreams))
      backend
        .send(request)
        .map { response =>
          // Throwing inside map fails the returned Future, so callers see a non-2xx status as a
          // failed Future.
          if (!response.code.isSuccess) {
            throw new RuntimeException(
              s"${response.code} from $post_uri: ${response.statusText}"
            )
          }
          // A Left becomes a one-element source holding the bytes of "error"; a Right holding null
          // matches no case and fails the Future with a MatchError.
          response.body match {
            case Right(source) if source != null => source
            case Left(_) =>
              Source.single(ByteString("error"))
          }
        }
    } match {
      case Failure(exception) => throw exception
      case Success(value)     => value
    }

  /**
   * Default credentials must implement IdTokenProvider for the cast below, otherwise a
   * ClassCastException is thrown.
   */
  private def gcpTokenId(url: String): String = {
    // Fetches a Google ID token for the given audience using the default credentials
    val credentials = GoogleCredentials
      .getApplicationDefault()
    credentials
      .refreshIfExpired()

    val idTokenCredentials =
      IdTokenCredentials
        .newBuilder()
        .setIdTokenProvider(credentials.asInstanceOf[IdTokenProvider])
        .setTargetAudience(url)
        .setOptions(
          Arrays.asList(
            IdTokenProvider.Option.FORMAT_FULL,
            IdTokenProvider.Option.LICENSES_TRUE
          )
        )
        .build();
    idTokenCredentials.refreshAccessToken().getTokenValue()
  }

}
