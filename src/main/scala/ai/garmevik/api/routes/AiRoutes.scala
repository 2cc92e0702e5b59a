/*
 * Exposes HTTP endpoints under the "ai" path that hand each request to one shared AiService, after
 * authentication by secureEndpoint supplies the caller's SessionData. Most handlers build database
 * connection options from the session's default connection and read AI credentials from the
 * session. Non-streaming handlers turn the service result into an Either through toFutureEither.
 * The chat and agent handlers instead stream plain text through Pekko Streams and wrap the
 * streamed result in Right. The routes value collects all nine endpoints.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.errors.ErrorInfo
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.services.ask.AskLLMTypes.{Agent, Chat}
import ai.garmevik.api.services.ask._
import ai.garmevik.api.utils.MultiDbUtils
import org.apache.pekko.actor.ActorSystem
import sttp.capabilities.pekko.PekkoStreams
import sttp.tapir.server.PartialServerEndpoint
import sttp.tapir.CodecFormat.TextPlain
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson.jsonBody

import scala.concurrent.{ExecutionContext, Future}

class AiRoutes()(implicit
  val actorSystem: ActorSystem
) extends SlkRoute {

  val service = new AiService(SlkApiSettings)

  /**
   * Supplies the implicit ExecutionContext that the Future map calls in the chat and agent
   * handlers need.
   */
  implicit val executionContext: ExecutionContext = actorSystem.dispatcher

  /**
   * Combines the settings' default connection with the session's Snowflake user and the session
   * itself, then keeps only the resulting option map. Handlers call it on every request, so the
   * options follow the current session.
   */
  private def getConnectionOptions(session: SessionData): Map[String, String] = {
    val connection = MultiDbUtils.fromConnectionInfo(
      session.settings().appConfig.getDefaultConnection(),
      session.snowflakeUser(),
      session
    )
    connection.options
  }

  /**
   * Every route starts from this base: authenticated, prefixed with "ai" and tagged "AI". It is
   * lazy, so it is built on the first access by any route value, whatever the order of
   * initialisation.
   */
  lazy val serviceEndpoint
    : PartialServerEndpoint[String, SessionData, Unit, ErrorInfo, Unit, Any, Future] =
    secureEndpoint.in("ai").tags(List("AI"))

  lazy val testConnectionRoute = {
    serviceEndpoint
      .in("test-connection")
      .post
      .in(jsonBody[TestModelParams])
      .out(jsonBody[String])
      .description("Tests the AI provider connection")
      .serverLogic { session => params =>
        // Everything here comes from the request body: provider, model, key and connection
        // options. The session contributes only its settings.
        service
          .testConnection(
            params.provider,
            params.model,
            params.apiKey,
            params.connectionOptions
          )(session.settings())
          .toFutureEither
      }
  }

  lazy val modelsRoute = {
    serviceEndpoint
      .in("models")
      .post
      .in(jsonBody[ListModelsParams])
      .out(jsonBody[List[String]])
      .description("Returns the available models")
      .serverLogic { session => params =>
        // An empty option map in the body means the session's default connection is used, so
        // clients may send {} to rely on the server's configuration.
        val connectionOptions = if (params.connectionOptions.isEmpty) {
          getConnectionOptions(session)
        } else {
          params.connectionOptions
        }
        // A missing or masked key falls back to the session's stored credentials
        val apikey = if (params.apiKey.getOrElse("...").contains("...")) {
          session.aiApiCredentials()
            .map(_.apiKey)
        } else {
          params.apiKey
        }
        service
          .availableModels(params.provider, apikey, connectionOptions)(session.settings())
          .toFutureEither
      }
  }

  val colDescFromSampleRoute = {
    serviceEndpoint
      .in("col-desc-from-sample")
      .post
      .in(jsonBody[ColDesc])
      .out(jsonBody[ColDesc])
      .description("Returns the column description")
      .serverLogic { session => colDesc =>
        val connectionOptions = getConnectionOptions(session)
        // If no credentials exist, the exception is thrown directly from the logic function rather
        // than returned as a Left ErrorInfo. The same pattern repeats in the handlers below.
        val credentials = session.aiApiCredentials().getOrElse(
          throw new Exception("No AI API credentials found")
        )
        // The ColDesc that comes in is the same type that goes out, carrying the generated
        // description.
        service.colDescFromSample(credentials, connectionOptions, colDesc).toFutureEither
      }
  }

  val colDescFromSqlRoute = {
    serviceEndpoint
      .in("col-desc-from-sql")
      .post
      .in(jsonBody[ColDesc])
      .out(jsonBody[ColDesc])
      .description("Returns the column description")
      .serverLogic { session => colDesc =>
        val connectionOptions = getConnectionOptions(session)
        val credentials = session.aiApiCredentials().getOrElse(
          throw new Exception("No AI API credentials found")
        )
        service.colDescFromSql(credentials, connectionOptions, colDesc).toFutureEither
      }
  }

  val fixRoute = {
    serviceEndpoint
      .in("fix")
      .post
      .in(jsonBody[IncorrectStatement])
      .out(jsonBody[SqlFixOutput])
      .description("Returns the correct statement")
      .serverLogic { session => statement =>
        val connectionOptions = getConnectionOptions(session)
        val credentials = session.aiApiCredentials().getOrElse(
          throw new Exception("No AI API credentials found")
        )
        // The failing query and its error message are passed separately, so the service can use
        // both to produce the fix.
        service
          .sqlFix(
            credentials,
            connectionOptions,
            statement.query,
            statement.error
          )(session.settings())
          .toFutureEither
      }
  }

  /**
   * The query arrives as a JSON string, and the explanation goes back as plain text rather than
   * JSON.
   */
  val explainRoute = {
    serviceEndpoint
      .in("explain")
      .post
      .in(jsonBody[String])
      .out(plainBody[String])
      .description("Returns the correct statement")
      .serverLogic { session => query =>
        val connectionOptions = getConnectionOptions(session)
        val credentials = session.aiApiCredentials().getOrElse(
          throw new Exception("No AI API credentials found")
        )
        service
          .explain(
            credentials,
            connectionOptions,
            query
          )(session.settings())
          .toFutureEither
      }
  }

  private val describeTableFromSample = {
    serviceEndpoint
      .in("describe-table-from-sample")
      .in(plainBody[String])
      .out(jsonBody[TableDescOutput])
      .post
      .serverLogic { session => sample =>
        // The space check runs before any connection or credential lookup, so it is the first
        // thing evaluated for this endpoint.
        assertUserHasEnoughSpace(session.currentUserId())
        val connectionOptions = getConnectionOptions(session)
        val credentials = session.aiApiCredentials().getOrElse(
          throw new Exception("No AI API credentials found")
        )
        val result =
          service.describeTableFromSample(credentials, connectionOptions, sample)
        result.toFutureEither
      }
  }

  private val chatRoute = {
    // The response is a byte stream declared as text/plain, so clients receive model output chunk
    // by chunk as it is produced.
    val streamBody = streamBinaryBody(PekkoStreams)(TextPlain())
    serviceEndpoint
      .in("chat")
      .in(jsonBody[ConvInput])
      .out(streamBody)
      .post
      .serverLogic { session => convInput =>
        val credentials = session.aiApiCredentials().getOrElse(
          throw new Exception("No AI API credentials found")
        )
        logger.info(s"Chat request: $convInput")
        val connectionOptions = getConnectionOptions(session)
        // stream_llm returns a Future of the stream. Mapping it to Right means only a successful
        // Future produces a response. The Chat argument selects the conversation mode.
        service
          .stream_llm(
            session,
            credentials,
            convInput,
            connectionOptions,
            Chat
          )(session.settings())
          .map(Right(_))
      }
  }

  /**
   * Matches chatRoute except for the log prefix and the Agent mode passed to stream_llm.
   */
  private val agentRoute = {
    val streamBody = streamBinaryBody(PekkoStreams)(TextPlain())
    serviceEndpoint
      .in("agent")
      .in(jsonBody[ConvInput])
      .out(streamBody)
      .post
      .serverLogic { session => convInput =>
        val credentials = session.aiApiCredentials().getOrElse(
          throw new Exception("No AI API credentials found")
        )
        logger.info(s"Agent request: $convInput")
        val connectionOptions = getConnectionOptions(session)
        service
          .stream_llm(
            session,
            credentials,
            convInput,
            connectionOptions,
            Agent
          )(session.settings())
          .map(Right(_))
      }
  }

  /**
   * The order of this list does not affect path matching, because each endpoint has a distinct
   * path segment.
   */
  lazy val routes = {
    Seq(
      colDescFromSampleRoute,
      modelsRoute,
      colDescFromSqlRoute,
      fixRoute,
      explainRoute,
      describeTableFromSample,
      chatRoute,
      agentRoute,
      testConnectionRoute
    )
  }
}
