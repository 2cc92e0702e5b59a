/*
 * Exposes a JSON-RPC endpoint at /mcp that turns the application's own HTTP operations into
 * callable tools. At construction it renders the given server endpoints to an OpenAPI document and
 * keeps only the operations tagged "mcp". For each one it builds a JSON input schema and metadata
 * recording the method, the path template and which arguments go to the path, the query or the
 * body. A POST is checked for its Accept and session headers and then dispatched by method name;
 * "tools/call" replays the matching operation as an HTTP request to localhost on the configured
 * port, attaching session cookies cached per session ID and API key. A GET always answers 405.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.typesafe.scalalogging.StrictLogging
import org.apache.pekko.actor.ActorSystem
import sttp.apispec.openapi.ParameterIn
import sttp.client3.pekkohttp.PekkoHttpBackend
import sttp.model.{Method, StatusCode}
import sttp.tapir._
import sttp.tapir.docs.openapi.OpenAPIDocsInterpreter
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson
import sttp.tapir.server.ServerEndpoint

import scala.concurrent.{ExecutionContext, Future}
import java.util.UUID
import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

/**
 * Wraps the tool list so "tools/list" returns an object holding a "tools" array rather than a bare
 * array.
 */
case class McpToolList(tools: List[McpTool])

/**
 * allEndpoints is only rendered to OpenAPI; tools reach those endpoints over HTTP, not by calling
 * their logic directly. The implicit ActorSystem is what PekkoHttpBackend requires.
 */
class McpRoutes(allEndpoints: List[ServerEndpoint[_, Future]])(implicit
  ec: ExecutionContext,
  actorSystem: ActorSystem
) extends StrictLogging {

  private val objectMapper = new ObjectMapper()
  objectMapper.registerModule(DefaultScalaModule)
  // NON_ABSENT leaves null and None fields out of serialized output, so a response with error =
  // None carries no "error" key.
  objectMapper.setSerializationInclusion(JsonInclude.Include.NON_ABSENT)

  /**
   * Exposed implicitly so the JSON body codecs below use this configured mapper.
   */
  implicit val om: ObjectMapper = objectMapper

  /**
   * Describes a raw JsonNode as an opaque product with no fields; it only serves schema derivation
   * and documentation.
   */
  implicit val jsonNodeSchema: Schema[JsonNode] =
    Schema[JsonNode](SchemaType.SProduct(Nil), Some(Schema.SName("JsonNode")))

  /**
   * Any-typed values are documented as strings; Jackson still serializes the real runtime value.
   */
  implicit val anySchema: Schema[Any] = Schema.string.as[Any]

  /**
   * Holds what executeTool needs to rebuild a call; pathTemplate keeps OpenAPI placeholders such
   * as {id}.
   */
  case class ToolMetadata(
    method: Method,
    pathTemplate: String,
    pathParams: Set[String],
    queryParams: Set[String],
    hasBody: Boolean
  )

  /**
   * A single backend is shared by the sign-in calls and the tool calls.
   */
  private val backend = PekkoHttpBackend()

  // --- Dynamic Discovery Logic ---

  private val openApi = OpenAPIDocsInterpreter().toOpenAPI(
    allEndpoints.map(_.endpoint),
    "Garmevik API",
    "1.0.0"
  )

  /**
   * Built once per instance, with both maps keyed by tool name. If two operations yield the same
   * name, the later one replaces the earlier in both maps, because both are filled in the same
   * order.
   */
  private val (generatedTools, generatedMetadata) = {
    val tools    = scala.collection.mutable.ListBuffer[(String, McpTool)]()
    val metadata = scala.collection.mutable.Map[String, ToolMetadata]()

    // Converts an OpenAPI schema into a JSON schema node for the tool input description
    def convertSchema(schema: sttp.apispec.Schema): ObjectNode = {
      import sttp.apispec.SchemaType

      // Recurses into properties and items, so nested inline schemas become nested nodes.
      val node = objectMapper.createObjectNode()
      schema.`type`.foreach { types =>
        // Only the first listed type is used; for example, a type list of [Integer, Null] yields
        // "integer".
        val typeStr = types.headOption
          .map {
            case SchemaType.String  => "string"
            case SchemaType.Integer => "integer"
            case SchemaType.Number  => "number"
            case SchemaType.Boolean => "boolean"
            case SchemaType.Array   => "array"
            case SchemaType.Object  => "object"
            case SchemaType.Null    => "null"
            case _                  => "string"
          }
          .getOrElse("string")
        node.put("type", typeStr)
      }

      schema.description.foreach(d => node.put("description", d))
      schema.format.foreach(f => node.put("format", f))
      // Only non-null single values are kept, and each is written as text; for example, enum
      // values 1 and 2 become ["1","2"].
      if (schema.`enum`.nonEmpty) {
        val enumArray = node.putArray("enum")
        schema.`enum`.foreach(_.foreach {
          case sttp.apispec.ExampleSingleValue(e) if e != null => enumArray.add(e.toString)
          case _                                               =>
        })
      }

      // Only inline property schemas are converted; properties given as references are left out of
      // the tool schema.
      if (schema.properties.nonEmpty) {
        val propsNode = node.putObject("properties")
        schema.properties.foreach { case (name, propSchemaRef) =>
          propSchemaRef match {
            case s: sttp.apispec.Schema =>
              propsNode.set[JsonNode](name, convertSchema(s))
            case _ =>
          }
        }
      }

      if (schema.required.nonEmpty) {
        val reqArray = node.putArray("required")
        schema.required.foreach(r => reqArray.add(r))
      }

      // Array items follow the same rule: an inline schema is converted and a reference is
      // skipped.
      schema.items.foreach {
        case s: sttp.apispec.Schema =>
          node.set[JsonNode]("items", convertSchema(s))
        case _ =>
      }

      node
    }

    openApi.paths.pathItems.foreach { case (path, pathItem) =>
      // Only these five methods are considered, so HEAD, OPTIONS and TRACE operations never become
      // tools.
      val operations = Map(
        Method.GET    -> pathItem.get,
        Method.PUT    -> pathItem.put,
        Method.POST   -> pathItem.post,
        Method.DELETE -> pathItem.delete,
        Method.PATCH  -> pathItem.patch
      )

      // The collect is run for its side effects on the buffers; its result is discarded.
      operations.collect { case (method, Some(op)) if op.tags.contains("mcp") =>
        // Example: GET /api/v1/projects/{id} without an operationId becomes "api-v1-projects-id"
        // and then the tool name "get-api-v1-projects-id".
        val cleanPath = path.stripPrefix("/").replace("/", "-").replaceAll("[{}]", "")
        val toolName  = op.operationId.getOrElse(s"${method.method.toLowerCase}-$cleanPath")
        // The summary is preferred; the description may be None if the operation has neither.
        val description = op.summary.orElse(op.description)

        val schema = objectMapper.createObjectNode()
        schema.put("type", "object")
        val properties = schema.putObject("properties")
        // The required array is always present, even when it stays empty.
        val required   = schema.putArray("required")

        val pathParams  = scala.collection.mutable.Set[String]()
        val queryParams = scala.collection.mutable.Set[String]()

        // Parameters given as references (Left) are skipped entirely.
        op.parameters.collect { case Right(p) =>
          p
        }.foreach { param =>
          // Without an inline schema, a schema holding only the description is used, which gives a
          // node with no "type".
          val paramSchema = param.schema
            .collect { case s: sttp.apispec.Schema =>
              s
            }
            .getOrElse(sttp.apispec.Schema(description = param.description))

          val node = convertSchema(paramSchema)
          if (!node.has("description") && param.description.isDefined) {
            node.put("description", param.description.get)
          }
          properties.set(param.name, node)
          if (param.required.contains(true)) {
            required.add(param.name)
          }

          // Header and cookie parameters appear in the input schema but are not recorded, so
          // executeTool never sends them.
          param.in match {
            case ParameterIn.Path  => pathParams.add(param.name)
            case ParameterIn.Query => queryParams.add(param.name)
            case _                 =>
          }
        }

        // hasBody is true for any declared body, even one given as a reference; in that case no
        // __body__ property is added, and executeTool sends the whole arguments object.
        val hasBody = op.requestBody.isDefined
        if (hasBody) {
          op.requestBody.collect { case Right(rb) => rb }.foreach { rb =>
            // Only application/json content is read; any other media type falls back to a bare
            // object schema.
            val bodySchema = rb.content
              .get("application/json")
              .flatMap(_.schema)
              .collect { case s: sttp.apispec.Schema =>
                s
              }

            val bodyNode = bodySchema match {
              case Some(s) => convertSchema(s)
              case None =>
                val n = objectMapper.createObjectNode()
                n.put("type", "object")
                n
            }
            if (!bodyNode.has("description")) {
              bodyNode.put(
                "description",
                "JSON Body for the request. Please provide valid JSON matching this schema."
              )
            }
            // "__body__" is the reserved argument name that executeTool looks for to extract the
            // request body.
            properties.set("__body__", bodyNode)
            required.add("__body__")
          }
        }

        tools += (toolName -> McpTool(toolName, description, schema))
        metadata += (toolName -> ToolMetadata(
          method,
          path,
          pathParams.toSet,
          queryParams.toSet,
          hasBody
        ))
      }
    }
    (tools.toMap, metadata.toMap)
  }

  /**
   * Shared base path for the POST and GET endpoints.
   */
  val mcpEndpoint = endpoint.in("mcp")

  implicit val jsonRpcRequestSchema: Schema[McpJsonRpcRequest] =
    Schema.derived[McpJsonRpcRequest]
  implicit val jsonRpcResponseSchema: Schema[McpJsonRpcResponse] =
    Schema.derived[McpJsonRpcResponse]

  /**
   * Reported to clients in the initialize result.
   */
  private val MCP_PROTOCOL_VERSION = "2025-06-18"

  /**
   * Compares the media types with their parameters stripped, case-insensitively. For example,
   * "text/html, application/json;q=0.9" yields [text/html, application/json] and passes, while
   * "text/html" alone fails.
   */
  private def isValidAcceptHeader(accept: Option[String]): Boolean = {
    accept match {
      case None => true // Allow requests without Accept header
      case Some(value) =>
        val acceptedTypes = value.toLowerCase.split(",").map(_.trim.split(";").head.trim)
        acceptedTypes.exists(t =>
          t == "*/*" || t == "application/*" || t == "application/json" || t == "text/event-stream"
        )
    }
  }

  /**
   * The inputs bind, in order, to the tuple in serverLogic. The single error output is 406 with a
   * text body, so a missing session header is also answered with 406.
   */
  val messagesEndpoint = mcpEndpoint.post
    .in(TapirJackson.jsonBody[McpJsonRpcRequest])
    .in(header[Option[String]]("apiKey"))
    .in(header[Option[String]]("projectId"))
    .in(header[Option[String]]("Accept"))
    .in(header[Option[String]]("Mcp-Session-Id"))
    .out(TapirJackson.jsonBody[McpJsonRpcResponse])
    .out(header[String]("Content-Type"))
    .out(header[Option[String]]("Mcp-Session-Id"))
    .errorOut(statusCode(StatusCode.NotAcceptable).and(stringBody))
    .serverLogic { case (request, apiKey, projectIdOpt, accept, sessionIdHeader) =>
      // An absent projectId becomes "", which later suppresses the cookie fetch but is still
      // forwarded as an empty header.
      val projectId = projectIdOpt.getOrElse("")

      // Validate Accept header - must be application/json or text/event-stream
      if (!isValidAcceptHeader(accept)) {
        logger.warn(s"MCP Request rejected - invalid Accept header: $accept")
        Future.successful(Left("Accept header must include application/json or text/event-stream"))
      } else {
        // Logs the full request, including the tool arguments.
        logger.info(s"MCP Request: ${objectMapper.writeValueAsString(request)}")

        // Session handling
        // For 'initialize', generate a new session ID.
        // For other methods, session ID must be provided.
        val isInitialize = request.method == "initialize"
        // Initialize always gets a fresh UUID, even if the client sent one; every other method
        // needs the header, and its value is used as given.
        val (finalSessionId, error) =
          if (isInitialize) {
            (Some(UUID.randomUUID().toString), None)
          } else {
            sessionIdHeader match {
              case Some(sid) =>
                (Some(sid), None)
              case None =>
                (None, Some("Missing Mcp-Session-Id header"))
            }
          }

        error match {
          case Some(errMsg) =>
            Future.successful(Left(errMsg))
          case None =>
            // The session ID is echoed in Mcp-Session-Id on every successful response, together
            // with a fixed JSON content type.
            handleRequest(request, apiKey, projectId, finalSessionId).map { response =>
              logger.info(s"MCP Response: ${objectMapper.writeValueAsString(response)}")
              Right((response, "application/json", finalSessionId))
            }
        }
      }
    }

  /**
   * Dispatches on the JSON-RPC method name. Only tools/call does I/O; an unknown method gets error
   * code -32601 inside a normal response rather than an HTTP error.
   */
  private def handleRequest(
    req: McpJsonRpcRequest,
    apiKey: Option[String],
    projectId: String,
    sessionId: Option[String]
  ): Future[McpJsonRpcResponse] = req.method match {

    case "notifications/initialized" =>
      // Client notification that it has initialized - return success (this is a notification, no response needed but we return one anyway)
      Future.successful(
        McpJsonRpcResponse(
          jsonrpc = "2.0",
          id = req.id,
          result = Some(true),
          error = None
        )
      )

    case "ping" =>
      // Keep-alive ping - return pong
      Future.successful(
        McpJsonRpcResponse(
          jsonrpc = "2.0",
          id = req.id,
          result = Some("pong"),
          error = None
        )
      )

    // Missing params act as an empty object. A missing name reads as "", which gives "Tool  not
    // found". Missing arguments pass null, which executeTool treats as an empty object.
    case "tools/call" =>
      val params = req.params.getOrElse(objectMapper.createObjectNode())
      val name   = params.path("name").asText()
      val args   = params.get("arguments")

      executeTool(name, args, apiKey, projectId, sessionId).map { result =>
        McpJsonRpcResponse(
          jsonrpc = "2.0",
          id = req.id,
          result = Some(result),
          error = None
        )
      }

    // Tools are listed in map order, not in OpenAPI order.
    case "tools/list" =>
      Future.successful(
        McpJsonRpcResponse(
          jsonrpc = "2.0",
          id = req.id,
          result = Some(McpToolList(generatedTools.values.toList)),
          error = None
        )
      )

    // Advertises a tools capability with no options and fixed server info.
    case "initialize" =>
      Future.successful(
        McpJsonRpcResponse(
          jsonrpc = "2.0",
          id = req.id,
          result = Some(
            Map(
              "protocolVersion" -> MCP_PROTOCOL_VERSION,
              "capabilities"    -> Map("tools" -> Map()),
              "serverInfo"      -> Map("name" -> "Garmevik API", "version" -> "1.0.0")
            )
          ),
          error = None
        )
      )

    case _ =>
      Future.successful(
        McpJsonRpcResponse(
          jsonrpc = "2.0",
          id = req.id,
          result = None,
          error = Some(McpJsonRpcError(-32601, "Method not found"))
        )
      )
  }

  // Store session cookies: (SessionID, API key) -> (CookieName -> CookieValue)
  private val sessionCookies = TrieMap[(String, Option[String]), Map[String, String]]()

  /**
   * Two steps: sign in with the API key as a Bearer token, then GET the project using those
   * cookies and merge in any re-issued values for names already held. Example: sign-in gives
   * _sessiondata=a and _sessiontime=t1, and the project call re-issues _sessiontime=t2, giving
   * {_sessiondata=a, _sessiontime=t2}. Failures never propagate; they end in an empty map.
   */
  private def fetchSessionCookies(
    projectId: String,
    apiKey: Option[String]
  ): Future[Map[String, String]] = {
    import sttp.client3._
    import sttp.model.Uri

    // Calls go back to this same server over loopback on its configured port.
    val port = SlkApiSettings.apiConfig.http.port
    // Use the api-key-signin endpoint to create a session from the API key
    val url  = s"http://localhost:$port/api/v1/auth/basic/api-key-signin"

    // We just need to trigger the login
    val requestBase  = basicRequest.post(Uri.parse(url).getOrElse(throw new IllegalArgumentException(s"Invalid URI: $url")))
    
    // Add the API key to the login request if available
    val requestWithAuth = apiKey.fold(requestBase)(k => requestBase.header("Authorization", s"Bearer $k"))
    
    logger.info(s"Fetching session cookies from $url")
    // The goal is to get the _sessiondata and _sessiontime cookies.
    requestWithAuth.send(backend).map { response =>
      // Only the _sessiondata and _sessiontime cookies are kept; a non-success status gives an
      // empty map, and the project request then runs with an empty Cookie header.
      if (response.code.isSuccess) {
         // Extract cookies from response
         val cookies = response.cookies.collect { case Right(c) => c }
           .filter(c => c.name == "_sessiondata" || c.name == "_sessiontime")
           .map(c => c.name -> c.value)
           .toMap
         logger.info(s"Fetched cookies: ${cookies.keys.mkString(", ")}")
         cookies
      } else {
         logger.warn(s"Failed to fetch session cookies: ${response.code} ${response.body}")
         Map.empty[String, String]
      }
    }.flatMap { cookies =>
      // Open the project with the cookies of this sign-in (ownership is checked) and keep the ones it re-issues
      basicRequest
        .get(uri"http://localhost:$port/api/v1/projects/$projectId")
        .header("Cookie", cookies.map { case (k, v) => s"$k=$v" }.mkString("; "))
        .send(backend)
        .map(r => cookies ++ r.cookies.collect { case Right(c) if cookies.contains(c.name) => c.name -> c.value })
    }.recover { case e: Throwable =>
      // Any exception from either request ends as an empty map, which executeTool does not cache,
      // so the next call tries again.
      logger.error(s"Error fetching session cookies: ${e.getMessage}", e)
      Map.empty[String, String]
    }
  }

  /**
   * Resolves the tool's metadata, spreads the arguments into path, query and body, adds cookies
   * and headers, sends the request to localhost and wraps the response text as a tool result. HTTP
   * and transport failures become results with isError set rather than failed Futures.
   */
  private def executeTool(
    name: String,
    args: JsonNode,
    apiKey: Option[String],
    projectId: String,
    sessionId: Option[String]
  ): Future[McpCallToolResult] = {
    import sttp.client3._
    import sttp.model.{MediaType, Uri}

    generatedMetadata.get(name) match {
      case Some(meta) =>
        var path        = meta.pathTemplate
        val queryParams = scala.collection.mutable.Map[String, String]()
        var body        = Option.empty[String]

        // Values are read with asText: the number 5 becomes "5", and object or array values become
        // "".
        val argsMap = if (args != null && args.isObject) {
          args.fields().asScala.map(e => e.getKey -> e.getValue.asText()).toMap
        } else {
          Map.empty[String, String]
        }

        val argsNode = if (args != null && args.isObject) {
          args
        } else {
          objectMapper.createObjectNode()
        }

        // Placeholders are replaced textually; a path argument that is not supplied leaves its
        // {name} in the path.
        meta.pathParams.foreach { p =>
          if (argsMap.contains(p)) {
            path = path.replace(s"{$p}", argsMap(p))
          }
        }

        // Query values are added only for names recorded as query parameters; any other argument
        // is not sent in the query.
        meta.queryParams.foreach { p =>
          if (argsMap.contains(p)) {
            queryParams += (p -> argsMap(p))
          }
        }

        // Example: {"id":"7","__body__":{"x":1}} sends {"x":1}; without __body__ the whole
        // arguments object, path and query values included, becomes the body.
        if (meta.hasBody) {
          if (argsNode.has("__body__")) {
            body = Some(argsNode.get("__body__").toString)
          } else {
            body = Some(argsNode.toString)
          }
        }

        // Construct request
        // We use localhost and the configured port
        val port    = SlkApiSettings.apiConfig.http.port
        val baseUrl = s"http://localhost:$port"

        // A path that does not parse becomes an error result instead of a request.
        Uri.parse(s"$baseUrl$path") match {
          case Right(baseUri) =>
            val uri = baseUri.addParams(queryParams.toMap)
            
            // Retrieve stored cookies if we have a session
            val storedCookies =
              // Keyed by session and API key, so one session used with different keys keeps
              // separate cookies.
              sessionId.flatMap(k => sessionCookies.get((k, apiKey))).getOrElse(Map.empty)
            
            // If we have a session ID and a project but no stored cookies, fetch them
            val cookiesFuture: Future[Map[String, String]] = {
               // Fetches only when nothing is cached, a session exists and a project was given;
               // without a project, calls go out with no cookies.
               if (storedCookies.isEmpty && sessionId.isDefined && projectId.nonEmpty) {
                  fetchSessionCookies(projectId, apiKey).map { fetchedCookies =>
                    if (fetchedCookies.nonEmpty) {
                      // Cache them for future use in this session
                      sessionId.foreach { sid => 
                        val current = sessionCookies.getOrElse((sid, apiKey), Map.empty)
                        // Merges into any entry already present instead of replacing it.
                        sessionCookies.put((sid, apiKey), current ++ fetchedCookies)
                      }
                      fetchedCookies
                    } else {
                      Map.empty[String, String]
                    }
                  }
               } else {
                 Future.successful(storedCookies)
               }
            }

            cookiesFuture.flatMap { cookies =>
              // Format cookies for Cookie header
              val cookieHeaderValue = if (cookies.nonEmpty) {
                 // Formats the cookies as "name=value" pairs joined by "; ", for example
                 // "_sessiondata=a; _sessiontime=t".
                 Some(cookies.map { case (k, v) => s"$k=$v" }.mkString("; "))
              } else {
                 None
              }

              val requestBase = basicRequest
                .method(meta.method, uri)
              
              val requestWithCookie = cookieHeaderValue.fold(requestBase)(c => requestBase.header("Cookie", c))
              
              // Here the key travels in an "apiKey" header, whereas the sign-in sends it as a
              // Bearer token.
              val requestWithAuth = apiKey.fold(requestWithCookie)(k => requestWithCookie.header("apiKey", k))

              // Always set, even when projectId is "".
              val requestWithProject = requestWithAuth.header("projectId", projectId)

              // Propagate session ID if present
              val requestWithSession = sessionId.fold(requestWithProject)(s => requestWithProject.header("Mcp-Session-Id", s))

              val request = body match {
                case Some(b) =>
                  requestWithSession.body(b).contentType(MediaType.ApplicationJson)
                case None =>
                  requestWithSession
              }

              // Cookies re-issued by the tool response are merged into the cache so later calls in
              // this session send them.
              request.send(backend).map { response =>
                // CAPTURE NEW COOKIES
                // If the backend sends back new session cookies, we save them
                sessionId.foreach { sid =>
                  val newCookies = response.cookies.collect { case Right(c) => c }
                    .filter(c => c.name == "_sessiondata" || c.name == "_sessiontime")
                    .map(c => c.name -> c.value)
                    .toMap
                  
                  if (newCookies.nonEmpty) {
                    val current = sessionCookies.getOrElse((sid, apiKey), Map.empty)
                    sessionCookies.put((sid, apiKey), current ++ newCookies)
                  }
                }

                // basicRequest gives the body as an Either of strings, so both branches yield the
                // raw text.
                if (response.code.isSuccess) {
                  McpCallToolResult(
                    content = List(McpContent("text", response.body.fold(identity, identity)))
                  )
                } else {
                  // Example: a 404 response becomes "Error 404: <body>" with isError set.
                  McpCallToolResult(
                    content = List(
                      McpContent(
                        "text",
                        s"Error ${response.code}: ${response.body.fold(identity, identity)}"
                      )
                    ),
                    isError = true
                  )
                }
              }.recover { case e: Throwable =>
                // Connection and send failures are turned into an error result here.
                McpCallToolResult(
                  content = List(McpContent("text", s"Exception: ${e.getMessage}")),
                  isError = true
                )
              }
            }
          case Left(err) =>
            Future.successful(
              McpCallToolResult(List(McpContent("text", s"Invalid URI: $err")), isError = true)
            )
        }

      // Reached for names not in the generated tools, including "".
      case None =>
        Future.successful(
          McpCallToolResult(List(McpContent("text", s"Tool $name not found")), isError = true)
        )
    }
  }

  // Return 405 Method Not Allowed for GET requests - SSE not supported
  val getEndpoint = mcpEndpoint.get
    .in(header[Option[String]]("Accept"))
    .errorOut(statusCode(StatusCode.MethodNotAllowed).and(stringBody))
    .serverLogic[Future] { _ =>
      // The Accept header is read but ignored; every GET gets 405.
      logger.info("MCP GET request received - SSE not supported, returning 405")
      Future.successful(Left("SSE streaming not supported. Use POST for requests."))
    }

  /**
   * Both endpoints are meant to be mounted together on the server.
   */
  val routes = List(
    messagesEndpoint,
    getEndpoint
  )
}
