/*
 * Builds JSON requests for a remote AI service and turns its replies into typed results. The
 * requests carry SQL, schema statements, column metadata, sample data or chat history. Most
 * methods follow the same path. They gather context, such as schema strings from the settings'
 * schema handler or a CREATE TABLE built from column metadata. They then fill an input case class,
 * log it with the API key masked, post it to the configured AI URL plus an endpoint path, and
 * parse the reply. Model listing bypasses that service: it asks Gemini or OpenAI through AiClient,
 * or queries Snowflake over JDBC.
 */
package ai.garmevik.api.services.ask

import ai.garmevik.api.config.{AiApiCredentials, SlkApiSettings}
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.routes.ConvInput
import ai.garmevik.api.services.DatabaseService
import ai.garmevik.api.utils.genai.AiClient
import ai.garmevik.config.Settings
import ai.garmevik.extract.JdbcDbUtils
import ai.garmevik.sql.SQLUtils
import ai.garmevik.utils.JsonSerializer
import com.manticore.jsqlformatter.JSQLFormatter.OutputFormat
import com.typesafe.scalalogging.StrictLogging
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * Holds one shared AiClient for the column-description and SQL-fix calls. The other methods build
 * a fresh client on each call.
 */
class AiService(apiSettings: SlkApiSettings)(implicit val actorSystem: ActorSystem)
    extends StrictLogging {

  private val aiClient: AiClient = new AiClient(apiSettings)
  val dbService: DatabaseService = new DatabaseService()

  /**
   * Lists model names for a provider; both Google provider ids use the Gemini listing. A missing
   * key throws from getOrElse outside any Try, so the exception escapes the call instead of
   * becoming a Failure.
   */
  def availableModels(
    provider: String,
    apiKey: Option[String],
    connectionOptions: Map[String, String]
  )(implicit settings: Settings): Try[List[String]] = {
    provider match {
      case "google_genai" | "google_vertexai" =>
        new AiClient(apiSettings).getGeminiModels(
          apiKey.getOrElse(throw new Exception("API key is required for Google GenAI"))
        )
      case "openai" =>
        new AiClient(apiSettings).getOpenAIModels(
          apiKey.getOrElse(throw new Exception("API key is required for OpenAI"))
        )
      // Opens a JDBC connection from connectionOptions, runs SHOW MODELS, collects the name column
      // and returns the names sorted; any SQL error becomes a Failure.
      case "snowflake" =>
        Try {
          JdbcDbUtils.withJDBCConnection(None, connectionOptions, None) { conn =>
            val stmt = conn.createStatement()
            val rs = stmt.executeQuery(s"SHOW MODELS IN SNOWFLAKE.MODELS")
            var models = List.empty[String]
            while (rs.next()) {
              models :+= rs.getString("name")
            }
            models.sorted
          }
        }
      // Any other provider string returns a Failure and makes no network call.
      case _ =>
        Try(throw new Exception(s"Provider $provider not supported"))
    }
  }

  /**
   * Same pipeline as colDescFromSql; only the endpoint path differs.
   */
  def colDescFromSample(
    credentials: AiApiCredentials,
    connectionOptions: Map[String, String],
    colDesc: ColDesc
  ): Try[ColDesc] = {
    colDescFromService(credentials, connectionOptions, colDesc, "/ask/col-desc-from-sample")
  }

  def colDescFromSql(
    credentials: AiApiCredentials,
    connectionOptions: Map[String, String],
    colDesc: ColDesc
  ): Try[ColDesc] = {
    colDescFromService(credentials, connectionOptions, colDesc, "/ask/col-desc-from-sql")
  }

  /**
   * Describes the columns as one CREATE TABLE statement and sends it with the sample data. The
   * reply sets each column's comment.
   */
  private def colDescFromService(
    credentials: AiApiCredentials,
    connectionOptions: Map[String, String],
    colDesc: ColDesc,
    serviceName: String
  ): Try[ColDesc] = {
    Try {
      val columns =
        colDesc.columns.map { col =>
          // Wraps the type of array columns only for the statement. For example, domain sales,
          // table orders, columns id int and tags string with array Some(true) give "CREATE TABLE
          // sales.orders (id int, tags array<string>)".
          val normalizedCol = col.array match {
            case Some(true) =>
              col.copy(`type` = s"array<${col.`type`}>")
            case _ =>
              col
          }
          s"${normalizedCol.name} ${normalizedCol.`type`}"
        } mkString (", ")
      val createTable =
        s"CREATE TABLE ${colDesc.domain}.${colDesc.table} ($columns)"
      val input = ColDescInput(
        credentials.modelName,
        credentials.apiKey,
        create_table_statements = createTable,
        sample_data = colDesc.data,
        options = Some(connectionOptions)
      )
      logger.info(s"${input.copy(api_key = "***")}")
      val aiResponse = aiClient.post(
        s"${apiSettings.apiConfig.ai.url}$serviceName",
        connectionOptions,
        JsonSerializer.mapper.writeValueAsString(input)
      )
      aiResponse match {
        case Success(response) =>
          // The reply must be a JSON object mapping column name to description; anything else
          // throws inside the Try and becomes a Failure.
          val colDescMap = JsonSerializer.mapper.readValue(response, classOf[Map[String, String]])
          // Uses the original, unwrapped columns. Any column absent from the reply gets comment
          // None, which replaces whatever comment it had.
          val colsWithDescriptions = colDesc.columns.map { col =>
            col.copy(comment = colDescMap.get(col.name))
          }
          colDesc.copy(columns = colsWithDescriptions)
        case Failure(e) => throw e
      }

    }
  }

  /**
   * Asks the AI service to correct a failing query. It sends the query, the error text and the
   * schema of the tables the query depends on, then reformats the corrected query as plain SQL.
   */
  def sqlFix(
    credentials: AiApiCredentials,
    connectionOptions: Map[String, String],
    query: String,
    error: String
  )(implicit settings: Settings): Try[SqlFixOutput] = {

    Try {
      // Labels the query with its engine on a leading comment line. A JDBC connection gives "--
      // <engine name> query " and a connection that is neither BigQuery nor JDBC gives "-- Spark
      // query ". An unknown connectionRef logs a warning and leaves the first line blank.
      val enginePrefix =
        settings.appConfig.connections.get(settings.appConfig.connectionRef) match {
          case Some(connection) =>
            val engine =
              if (connection.isBigQuery())
                "bigquery"
              else if (connection.isJdbcUrl()) {
                connection.getJdbcEngineName()
              } else
                "Spark"
            s"-- $engine query "
          case None =>
            logger.warn(
              s"Connection ${settings.appConfig.connectionRef} not found in the configuration"
            )
            ""
        }
      val schemaHandler = settings.schemaHandler()
      val schemaString = schemaHandler.dependenciesAsSchemaString(query)
      val input = SqlFixInput(
        credentials.modelName,
        credentials.apiKey,
        sql_query = s"$enginePrefix\n$query",
        error_message = error,
        create_table_statements = schemaString,
        options = Some(connectionOptions)
      )
      logger.info(s"${input.copy(api_key = "***")}")
      val aiResponse = aiClient.post(
        s"${apiSettings.apiConfig.ai.url}/ask/sql-fix",
        connectionOptions,
        JsonSerializer.mapper.writeValueAsString(input)
      )
      aiResponse match {
        case Success(response) =>
          val aiResponse = JsonSerializer.mapper.readValue(response, classOf[SqlFixOutput])
          val correctedQueryFormatted =
            // Only corrected_query is reformatted; the modifications list is passed through
            // unchanged.
            SQLUtils.format(aiResponse.corrected_query, OutputFormat.PLAIN)
          aiResponse.copy(corrected_query = correctedQueryFormatted)
        case Failure(e) => throw e
      }
    }
  }

  /**
   * Returns the reply body as raw text without parsing it. Schema statements for the query's
   * dependencies go along as context.
   */
  def explain(
    credentials: AiApiCredentials,
    connectionOptions: Map[String, String],
    query: String
  )(implicit settings: Settings): Try[String] = {
    Try {
      val aiClient = new AiClient(apiSettings)
      val schemaHandler = settings.schemaHandler()
      val createTables = schemaHandler.dependenciesAsSchemaString(query)
      val input = SqlExplainInput(
        credentials.modelName,
        credentials.apiKey,
        sql_query = query,
        create_table_statements = createTables,
        options = Some(connectionOptions)
      )
      logger.info(s"${input.copy(api_key = "***")}")
      val aiResponse = aiClient.post(
        s"${apiSettings.apiConfig.ai.url}/ask/sql-explain",
        connectionOptions,
        JsonSerializer.mapper.writeValueAsString(input)
      )
      aiResponse match {
        case Success(response) => response
        case Failure(e)        => throw e
      }
    }
  }

  /**
   * Posts only when AI is enabled for the session, sending the user id and no connection options.
   * Otherwise it returns Success with a message and makes no call.
   */
  def clear(sessionData: SessionData): Try[String] = {

    if (sessionData.isAiEnabled()) {
      val aiClient = new AiClient(apiSettings)
      val input = ClearInput(sessionData.currentUserId().toString)
      aiClient.post(
        s"${apiSettings.apiConfig.ai.url}/ask/clear",
        Map.empty,
        JsonSerializer.mapper.writeValueAsString(input)
      )
    } else {
      Success("AI not enabled for this user")
    }
  }

  /**
   * Sends sample text and parses the reply into a table name and description.
   */
  def describeTableFromSample(
    credentials: AiApiCredentials,
    connectionOptions: Map[String, String],
    sample: String
  ): Try[TableDescOutput] = {
    Try {
      val aiClient = new AiClient(apiSettings)
      val input = TableDescInput(
        credentials.modelName,
        credentials.apiKey,
        sample = sample,
        Some(connectionOptions)
      )
      logger.info(s"${input.copy(api_key = "***")}")
      val aiResponse = aiClient.post(
        s"${apiSettings.apiConfig.ai.url}/ask/table-desc",
        connectionOptions,
        JsonSerializer.mapper.writeValueAsString(input)
      )
      aiResponse match {
        case Success(response) =>
          JsonSerializer.mapper.readValue(response, classOf[TableDescOutput])
        case Failure(e) => throw e
      }
    }
  }

  /**
   * Chooses the sql separator whenever "<<<sql>>>" occurs, else the yaml one. It splits on it and
   * returns (before, after, type). For example, "a<<<sql>>>select 1" gives ("a", "select 1",
   * "sql"). With no separator the whole content lands in the second slot. Because split drops a
   * trailing empty part, "x<<<sql>>>" gives ("", "x", "sql"). Parts beyond the second are ignored.
   */
  private def extractYamlAndSql(content: String): (String, String, String) = {
    val (separator, typ) = if (content.indexOf("<<<sql>>>") >= 0) ("<<<sql>>>", "sql")
    else ("<<<yaml>>>", "yaml")
    val parts = content.split(separator)

    if (parts.length == 1) {
      // If only one part is found, return it as the 2nd part
      ("", parts(0), typ)
    }
    else {
      // If two parts are found, return them in their respective places
      (parts(0), parts(1), typ)
    }
  }

  /**
   * Builds a chat request and returns the streamed response from the endpoint named by
   * llmType.uri. Any exception while building the request is rethrown from this method itself
   * rather than returned as a failed Future.
   */
  def stream_llm(
    session: SessionData,
    credentials: AiApiCredentials,
    convInput: ConvInput,
    connectionOptions: Map[String, String],
    llmType: AskLLMType
  )(implicit settings: Settings): Future[Source[ByteString, Any]] = {
    Try {
      val aiClient = new AiClient(apiSettings)
      val rawHistory = convInput.history.map(RawConvHistoryItem.from)
      // Adds schema context only when content exists and holds an sql section. Dependency
      // statements are joined with ";\n"; an empty list logs a warning and sends None.
      val schemaString =
        convInput.content.flatMap { content =>
          val (_, sqlPart, typ) = extractYamlAndSql(content)
          if (typ == "sql") {
            val schemaString =
              settings.schemaHandler().dependenciesAsSchemaString(sqlPart)
            if (schemaString.isEmpty) {
              logger.warn("No schema found in the SQL query")
              None
            }
            else {
              Some(schemaString.mkString(";\n"))
            }
          }
          else {
            None
          }
        }

      val input = RawConvInput(
        section = convInput.section,
        domain = convInput.domain,
        table = convInput.model,
        history = rawHistory,
        prompt = convInput.prompt,
        content = convInput.content,
        user_model_name = credentials.modelName,
        api_key = credentials.apiKey,
        schema_string = schemaString,
        session_id = session.currentUserId().toString,
        project_id = Some(session.projectId().toString),
        session_data = Some(
          SessionData.sessionEncoder.encode(
            session,
            System.currentTimeMillis(),
            SlkApiSettings.sessionConfig
          )
        ),
        prompt_type = convInput.promptType,
        options = Some(connectionOptions)
      )
      logger.info(
        s"Chat request: ${input.copy(api_key = "***", session_data = input.session_data.map(_ => "***"))}"
      )
      aiClient.stream_post(
        s"${apiSettings.apiConfig.ai.url}${llmType.uri}",
        JsonSerializer.mapper.writeValueAsString(input)
      )
    } match {
      case Success(response) => response
      case Failure(e)        => throw e
    }
  }

  /**
   * Checks a provider and model by posting a placeholder prompt to /ask/hello, with the model
   * named "provider:model". A failed post stays inside the returned Try, while errors building the
   * request are rethrown.
   */
  def testConnection(
    modelProvider: String,
    modelName: String,
    apiKey: String,
    connectionOptions: Map[String, String]
  )(implicit settings: Settings): Try[String] = {
    Try {
      val aiClient = new AiClient(apiSettings)
      val input = RawConvInput(
        section = None,
        domain = None,
        table = None,
        history = Nil,
        prompt = "ignore",
        content = None,
        user_model_name = modelProvider + ":" + modelName,
        api_key = apiKey,
        schema_string = None,
        session_id = "ignore",
        project_id = None,
        session_data = None,
        prompt_type = None,
        options = Some(connectionOptions)
      )
      logger.info(s"testConnection request: ${input.copy(api_key = "***")}")
      aiClient.post(
        s"${apiSettings.apiConfig.ai.url}/ask/hello",
        Map.empty,
        JsonSerializer.mapper.writeValueAsString(input)
      )
    } match {
      case Success(response) => response
      case Failure(e)        => throw e
    }
  }
}

object AiService {

  def main(args: Array[String]): Unit = {}
}
