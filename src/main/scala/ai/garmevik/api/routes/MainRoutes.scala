/*
 * Assembles the server's whole HTTP route tree. Route groups from many classes are joined into one
 * list of tapir server endpoints. That list is extended with MCP, Swagger, test-report and static
 * UI endpoints, and each endpoint is turned into a Pekko HTTP route by an interpreter whose
 * options add CORS, session interceptors and plain-text error bodies. Two raw Pekko routes, the
 * proxy and the generator, are tried before every tapir endpoint. The companion object is a
 * separate App that decodes a fixed cookie value with the session settings and prints one field.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.{ApiConfig, SlkApiSettings}
import ai.garmevik.api.model.SessionData
import ai.garmevik.api.services.GeneratorService
import com.softwaremill.pekkohttpsession.BasicSessionEncoder
import com.typesafe.scalalogging.StrictLogging
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import sttp.capabilities.WebSockets
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.StatusCode
import sttp.tapir.*
import sttp.tapir.files.{staticFilesGetServerEndpoint, staticFilesServerEndpoints, FilesOptions}
import sttp.tapir.server.ServerEndpoint
import sttp.tapir.server.interceptor.cors.CORSInterceptor
import sttp.tapir.server.model.ValuedEndpointOutput
import sttp.tapir.server.pekkohttp.{PekkoHttpServerInterpreter, PekkoHttpServerOptions}
import sttp.tapir.swagger.bundle.SwaggerInterpreter

import scala.concurrent.{ExecutionContext, Future}

/**
 * The execution context drives the interceptors and the tapir interpreter. The implicit actor
 * system is passed to SchemaRoutes and ProxyRoutes, while ProxyRoutes and McpRoutes run on the
 * global execution context instead.
 */
case class MainRoutes(apiConfig: ApiConfig, executionContext: ExecutionContext)(implicit
  val actorSystem: ActorSystem
) extends StrictLogging {

  /**
   * Although these are lazy, every group listed in apiRoutes is forced while apiRoutes is built
   * during construction. They are therefore created in apiRoutes' order rather than declaration
   * order, and a failing constructor fails MainRoutes itself.
   */
  private lazy val magicRoutes = new MagicRoutes().routes
  private lazy val authRoutes = new AuthRoutes(SlkApiSettings).routes
  private lazy val typeRoutes = new TypeRoutes().routes
  private lazy val folderRoutes = new FolderRoutes().routes
  private lazy val domainRoutes = new DomainRoutes().routes
  private lazy val schemaRoutes = new SchemaRoutes(SlkApiSettings, actorSystem).routes
  private lazy val projectRoutes = new ProjectRoutes().routes
  private lazy val diagramRoutes = new DiagramRoutes().routes
  private lazy val jobRoutes = new JobRoutes().routes
  private lazy val userRoutes = new UserRoutes().routes
  private lazy val taskRoutes = new TaskRoutes().routes
  private lazy val settingsRoutes = new SettingsRoute().routes
  private lazy val gitRoutes = new GitRoutes().routes
  private lazy val completionRoutes = new CompletionRoutes().routes
  private lazy val sqlTemplateRoutes = new SqlTemplateRoutes().routes
  private lazy val transpilerRoutes = new SqlTranspilerRoutes().routes
  private lazy val databaseRoutes = new DatabaseRoutes().routes
  private lazy val aiRoutes = new AiRoutes().routes
  private lazy val testRoutes = new TestRoutes().routes
  private lazy val orchestrationRoutes = new OrchestrationRoutes().routes
  private lazy val usersRoutes = new UsersRoutes().routes
  private lazy val projectInviteRoutes = new ProjectInviteRoute().routes
  private lazy val expectationRoutes = new ExpectationRoutes().routes
  private lazy val externalRoutes = new ExternalRoutes().routes
  private lazy val cliRoutes = new CliRoutes().routes
  private lazy val worksheetRoutes = new WorksheetRoutes().routes
  private lazy val extractRoutes = new ExtractRoutes(SlkApiSettings).routes
  private lazy val monitoringRoutes = new MonitoringRoutes().routes
  private lazy val dataBranchRoutes = new DataBranchRoute().routes
  private lazy val macroRoutes = new MacroRoutes(SlkApiSettings).routes
  private lazy val gizmoRoutes = new GizmoRoutes().routes
  private lazy val bucketRoutes = new BucketRoutes(SlkApiSettings).routes
  private lazy val siteRoutes = new SiteRoute().routes
  private lazy val shareRoutes = new ShareRoute().routes
  // Under the same api/v1 prefix as the tapir API endpoints
  private lazy val generatorRoutes: Route = pathPrefix("api")(pathPrefix("v1")(new GeneratorService().route))

  /**
   * This stays a raw Pekko route outside the tapir interpreter, so none of the interceptors or
   * error handlers configured below apply to it.
   */
  private lazy val proxyRoutes: Route =
    new ProxyRoutes()(actorSystem, ExecutionContext.Implicits.global).routes
  /**
   * This must stay lazy because it reads apiRoutes, a strict val declared later. A strict
   * initialiser here would see null, whereas this one is first forced inside routes, after
   * apiRoutes is set.
   */
  private lazy val mcpRoutes: List[ServerEndpoint[PekkoStreams with WebSockets, Future]] =
    new McpRoutes(apiRoutes.toList)(ExecutionContext.Implicits.global, actorSystem).routes

  /**
   * This is the single list used both for serving and for the Swagger docs, so an endpoint left
   * out here is neither served nor documented.
   */
  private val apiRoutes = new InitRoutes().routes ++
    userRoutes ++
    authRoutes ++
    projectRoutes ++
    settingsRoutes ++
    diagramRoutes ++
    typeRoutes ++
    domainRoutes ++
    folderRoutes ++
    jobRoutes ++
    taskRoutes ++
    schemaRoutes ++
    gitRoutes ++
    completionRoutes ++
    sqlTemplateRoutes ++
    transpilerRoutes ++
    databaseRoutes ++
    aiRoutes ++
    testRoutes ++
    orchestrationRoutes ++
    usersRoutes ++
    projectInviteRoutes ++
    expectationRoutes ++
    externalRoutes ++
    cliRoutes ++
    worksheetRoutes ++
    extractRoutes ++
    monitoringRoutes ++
    dataBranchRoutes ++
    macroRoutes ++
    gizmoRoutes ++
    magicRoutes ++
    bucketRoutes ++
    siteRoutes ++
    shareRoutes

  val options: FilesOptions[Future] = FilesOptions.default.defaultFile(List("home.html"))
  val uiRoutes: ServerEndpoint[Any, Future] = staticFilesGetServerEndpoint(emptyInput)(
    SlkApiSettings.apiConfig.uiFolder
  )
  /**
   * Serves files under the test-results path prefix from the projects root directory.
   */
  val testReportRoutes: List[ServerEndpoint[Any, Future]] = staticFilesServerEndpoints(
    stringToPath("test-results")
  )(SlkApiSettings.apiConfig.projectsRoot)

  /**
   * This is declared after apiRoutes so it sees the filled list. The docs cover only apiRoutes,
   * not the MCP, proxy, generator or static endpoints.
   */
  val docRoutes: List[ServerEndpoint[Any, Future]] =
    SwaggerInterpreter().fromServerEndpoints(apiRoutes.toList, "garmevik", "1.0.0")

  /**
   * The exception handler uses this, so a message such as boom becomes the body ERROR: boom, with
   * the status code chosen by the handler prepended as the response status.
   */
  def errorMessageOutput(str: String): ValuedEndpointOutput[String] = ValuedEndpointOutput(
    stringBody,
    s"ERROR: $str"
  )

  // Plain-text body returned by the default failure handlers
  def customFailureResponse(message: String): ValuedEndpointOutput[_] =
    // The message passes through unchanged, without the ERROR: prefix that errorMessageOutput
    // adds.
    ValuedEndpointOutput(
      stringBody,
      message
    )

  /**
   * Each prependInterceptor puts its interceptor at the front, so the final order is CORS,
   * SessionInterceptor, SessionExpiredInterceptor, then the customised defaults. CORS therefore
   * runs before either session interceptor.
   */
  private val customServerOptions: PekkoHttpServerOptions = PekkoHttpServerOptions
    .customiseInterceptors(executionContext)
    .defaultHandlers(customFailureResponse)
    .copy(
      exceptionHandler = Some(
        CustomExceptionHandler[Future](
          (s: StatusCode, m: String) =>
            errorMessageOutput(m)
              .prepend(statusCode, s)
        )
      )
    )
    .options
    .prependInterceptor(new SessionExpiredInterceptor())
    .prependInterceptor(new SessionInterceptor())
    .prependInterceptor(CORSInterceptor.default)

  private val pekkoHttpServerInterpreter = PekkoHttpServerInterpreter(
    customServerOptions
  )(executionContext)

  val routes: Route = {
    // The ~ operator tries routes left to right, so the proxy and generator routes win over any
    // tapir endpoint with the same path. uiRoutes matches from the root path, so it comes last and
    // answers only requests that no API endpoint took. List(uiRoutes) also keeps the list
    // non-empty, which reduce requires.
    proxyRoutes ~ generatorRoutes ~ (apiRoutes ++ mcpRoutes ++ docRoutes ++ testReportRoutes ++ List(uiRoutes))
      .map(se => pekkoHttpServerInterpreter.toRoute(se))
      .reduce(_ ~ _)
  }
}

/**
 * A standalone entry point separate from the route class. It decodes the fixed cookie value with
 * the same session configuration the server uses and prints field t on success. On failure it
 * prints the stack trace and throws.
 */
object MainRoutes extends App {
  val cookie =
    "827F50B7751FCAC68AA59AD4F6C45DA7BCB7E3E8-12AFF1CA91586883CEB13F0216BB96EFB4ADF4028AC4B12ECAD977DB421B11FB450F00CB476613AF4A99B70BEB0E3627BA49D0771A76DAE30564D9AF44632E63CF7BD71BE2DD17AB551AB6D3C1BE6AEC49572BED1DEEADB44FE4C4FE66C5908475B81828F73DB383F076B5B23B4A64BC2ABEC846143BA9004C7887762DCB1D761D83266A00B92C6749D9E39882812BAE7CF1E993FF6581BDB86DD8A06C1E5DB01F7F5B7D580B2B481AD522D9056DF1D5C4CAAE48526FA6E337D355B1C7247970FAF08EB2F9507D312ECB3AD34BDD87542D37CC82CF2EDE7A1F3B7E99E642D56C26CCC4AA6B9B26E83B7B412FB2A2A566962AD5F2CA72D33EAB1070B0497DCA130937D312081F74B2E15EAC11A3595393B746429DC7B03B13954C4B4AB96F511BB06AF488D73FACF9B8404FE3E733920F8AAF42B9E51F6A1E625F642C8959CFF1AA17AD0718BAF9F070B0B650916A6E562045B9E5B67101B3AC48947F030CC17F889BBDBAD9E3090FAA953876CAFA8F781115423E5F327764F653AF15707F47D125BA58DDA372B902FC1FE5D60FBF571C27C4D08E167C23EAB169BC4EE29994443E254B32169E558F799E428157AE440AD3857E2B0B89A495C6A4DD8093724C8918108C21B3F38D776486FC074A8C16F1A5FD24FF8C2CE82122A6F23984DFFEFCA1B4F790718668801BA8387C8033CA8311F477CAA77EBD885ADF8D95B31725B91203E896FD2CB7C1EB35C0311692E9BAA7BFB54577708C3DACA7E45C06B9F7B131A44B743B1C0C6DA9A1679D0C9F6AD4E4B715629165B487751384C81A8075832710487270CF42C4B57D063E5055F3F419B68744377B16BB6854FEA0C37ECC0E5092D30A723FF293CBAEB8EC98F328A0820AAEEFB50628AFB1A165CDF014544D15C42F99657EF1E16D3CAC64814E845392C57E683791B4DD2864325835607B9134157EEB070B1480B59C86C88673BF1389F2950C43AA6F59A77305D521E1DCDE9D78D251A95148D79B95AC0F3060F11EEB5B4FA44586BF49FA3A701432C2A821C06841D389C94DCC8A078ABF3074AA3F"
  import ai.garmevik.api.model.SessionData.serializer
  import scala.util.{Failure, Success}
  // decode session cookie
  new BasicSessionEncoder[SessionData].decode(
    cookie,
    SlkApiSettings.sessionConfig
  ) match {
    case Success(session) =>
      print(session.t)
    case Failure(e) =>
      e.printStackTrace()
      throw new Exception("Invalid session")
  }
}
