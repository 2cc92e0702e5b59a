/*
 * Starts the API service once per test JVM and gives tests an HTTP client to drive it. The lazy
 * vals fix the start order: baseUrl forces configured, which forces jdbcUrl (dropping and
 * recreating the test database) and the SMTP, AI, Airflow, gizmo and OIDC servers from the stubs
 * package, writes their addresses into system properties and clears the Typesafe config cache;
 * only then does Application.start run and MainRoutes get bound. Each Client keeps its own cookie
 * jar, so each acts as a separate user, and signedIn, createProject and openProject chain the auth
 * and project routes, stopping with require on any non-200 answer.
 */
package ai.garmevik.api

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.routes.MainRoutes
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.typesafe.config.ConfigFactory
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.RouteResult.routeToFlow

import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{CookieManager, CookiePolicy, ServerSocket, URI}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.sql.DriverManager
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
 * The service as Application joins it, started once per test JVM: a fresh API database on the local
 * PostgreSQL server (role garmevik, as .ci/run sets it up), a temporary projects root, the stand-ins
 * of stubs/ on free local ports, and MainRoutes bound on a free port.
 */
object TestApi {
  /**
   * DefaultScalaModule lets Jackson write Scala Maps, Seqs and Options as JSON objects and arrays;
   * json and Res.json both go through this one mapper.
   */
  val mapper: ObjectMapper = new ObjectMapper().registerModule(DefaultScalaModule)
  val Admin = "admin@localhost.local"
  val AdminPassword = "admin"

  /**
   * Binding port 0 lets the OS pick an unused port; the socket is closed at once so the service
   * can bind that port later.
   */
  private def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  private val serverUrl = "jdbc:postgresql://localhost:5432/"
  /**
   * The GARMEVIK_TEST_DB environment variable overrides the default database name.
   */
  val dbName: String = sys.env.getOrElse("GARMEVIK_TEST_DB", "garmevik_test")
  /**
   * One temporary root per JVM; its three subfolders are created when the object initialises, so
   * they exist before configured points the settings at them.
   */
  val root: Path = Files.createTempDirectory("garmevik-test")
  val projectsRoot: Path = Files.createDirectories(root.resolve("projects"))
  val dagFolder: Path = Files.createDirectories(root.resolve("dags"))
  val orchestratorState: Path = Files.createDirectories(root.resolve("orchestrator"))

  /**
   * Each server binds port 0 on first access; configured reads their ports and urls, which is what
   * starts them.
   */
  lazy val smtp = stubs.mail.SmtpStandIn.start(0)
  lazy val ai = stubs.ai.AiGatewayStandIn.start(0)
  lazy val airflow = stubs.airflow.AirflowStandIn.start(0)
  lazy val gizmo = stubs.gizmo.GizmoStandIn.start(0, None)
  lazy val oidc = stubs.oidc.OidcStandIn.start(0)

  /**
   * Opens a new connection for each statement and closes it even when execute throws; the default
   * database is the administrative one, because PostgreSQL cannot drop or create the database a
   * session is connected to.
   */
  def adminSql(sql: String, db: String = "garmevik"): Unit = {
    val conn = DriverManager.getConnection(serverUrl + db, "garmevik", "garmevik")
    try conn.createStatement().execute(sql)
    finally conn.close()
  }

  /** The API database's url: created afresh the first time it is asked for. */
  lazy val jdbcUrl: String = {
    // WITH (FORCE) ends sessions still connected to a database left over from an earlier run, so
    // the drop does not fail on them.
    adminSql(s"DROP DATABASE IF EXISTS $dbName WITH (FORCE)")
    adminSql(s"CREATE DATABASE $dbName")
    serverUrl + dbName
  }

  /** Points the settings at this JVM's database, folders and stand-ins; must run before SlkApiSettings loads. */
  lazy val configured: Unit = {
    // Paths resolve against the working directory, so the tests must run from the directory
    // holding stubs/, ui and src/main/git-scripts.
    val cwd = Paths.get("").toAbsolutePath
    // Every orchestrator command runs dag-command.sh with the orchestrator state folder as its
    // first argument, followed by the action.
    val command = s"bash $cwd/stubs/orchestrator/dag-command.sh $orchestratorState"
    val props = Map(
      "api.jdbc-options.url"                       -> jdbcUrl,
      "api.projects-root"                          -> projectsRoot.toString,
      "api.dag-folder"                             -> dagFolder.toString,
      "api.ui-folder"                              -> cwd.resolve("ui").toString,
      "api.git.command-root"                       -> cwd.resolve("src/main/git-scripts").toString,
      "api.http.api-interface"                     -> "127.0.0.1",
      "api.http.port"                              -> freePort().toString,
      "api.max-user-space-mb"                      -> "50",
      "api.email.smtp.host"                        -> "localhost",
      "api.email.smtp.port"                        -> smtp.port.toString,
      "api.email.smtp.user"                        -> stubs.mail.SmtpStandIn.DefaultUser,
      "api.email.smtp.password"                    -> stubs.mail.SmtpStandIn.DefaultPassword,
      "api.ai.url"                                 -> ai.url,
      "api.orchestrator-private-url"               -> s"${airflow.url}/airflow",
      "api.airflow-auth-credentials"               -> "Basic YWRtaW46YWRtaW4=",
      "api.gizmo-on-demand-url"                    -> s"http://localhost:${gizmo.getAddress.getPort}",
      "api.auth.providers.oidc.client-id"          -> "garmevik",
      "api.auth.providers.oidc.client-secret"      -> "garmevik",
      "api.auth.providers.oidc.open-id-discovery-url" -> stubs.oidc.OidcStandIn.discoveryUrl(oidc)
    ) ++ Seq("airflow", "dagster", "snowflake").flatMap { o =>
      // Three orchestrator names times five commands gives fifteen properties; {{file}},
      // {{startDate}} and {{endDate}} stay as literal text for the service to fill in, e.g.
      // api.airflow.dag-run-command becomes "bash <cwd>/stubs/orchestrator/dag-command.sh <state>
      // run '{{file}}'".
      Seq(
        s"api.$o.dag-deploy-command"   -> s"$command deploy '{{file}}'",
        s"api.$o.dag-delete-command"   -> s"$command delete '{{file}}'",
        s"api.$o.dag-run-command"      -> s"$command run '{{file}}'",
        s"api.$o.dag-dry-run-command"  -> s"$command dry-run '{{file}}'",
        s"api.$o.dag-backfill-command" -> s"$command backfill '{{file}}' {{startDate}} {{endDate}}"
      )
    }
    // System properties take precedence over the config files when Typesafe config loads;
    // invalidateCaches makes the next load read them, but settings loaded earlier keep their old
    // values.
    props.foreach { case (k, v) => System.setProperty(k, v) }
    ConfigFactory.invalidateCaches()
  }

  /** The base url of the running service (started on first use). */
  lazy val baseUrl: String = {
    // Forcing configured first ensures Application.start and SlkApiSettings see the test
    // properties.
    configured
    Application.start()
    import Application.actorSystem
    val http = SlkApiSettings.apiConfig.http
    val routes = new MainRoutes(SlkApiSettings.apiConfig, actorSystem.dispatcher)(actorSystem).routes
    // Waiting up to 60 seconds makes a bind failure throw on the first access to baseUrl; a lazy
    // val whose initialiser throws is retried on the next access.
    Await.result(Http().newServerAt(http.apiInterface, http.port).bindFlow(routeToFlow(routes)), 60.seconds)
    s"http://${http.apiInterface}:${http.port}"
  }

  /**
   * json parses the body anew on every call and throws if the body is not JSON; header matches
   * names case-insensitively and returns only the first value.
   */
  case class Res(status: Int, body: String, headers: Map[String, List[String]]) {
    def json: JsonNode = mapper.readTree(body)
    def header(name: String): Option[String] =
      headers.collectFirst { case (k, v) if k.equalsIgnoreCase(name) => v.head }
  }

  /** An HTTP client with its own cookie jar: a browser of one user. */
  class Client {
    /**
     * A null store gives the manager its default in-memory store; ACCEPT_ALL keeps every cookie
     * the service sets, including the session cookie that cookie(name) reads.
     */
    val cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL)
    val http: HttpClient =
      // Redirects are not followed, so tests can check 302 and 307 statuses and the Location
      // header themselves.
      HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build()

    /**
     * Returns the value of the first stored cookie with that name, whatever its domain or path.
     */
    def cookie(name: String): Option[String] =
      cookies.getCookieStore.getCookies.asScala.find(_.getName == name).map(_.getValue)

    /**
     * The string body is encoded as UTF-8; the default empty string becomes a request with no body
     * and no Content-Type.
     */
    def send(
      method: String,
      path: String,
      body: String = "",
      contentType: String = "application/json",
      headers: Seq[(String, String)] = Nil
    ): Res = sendBytes(method, path, body.getBytes(UTF_8), contentType, headers)

    def sendBytes(
      method: String,
      path: String,
      body: Array[Byte],
      contentType: String,
      headers: Seq[(String, String)] = Nil
    ): Res = {
      // Every request has a 120-second timeout, after which send throws.
      val b = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(java.time.Duration.ofSeconds(120))
      headers.foreach { case (k, v) => b.header(k, v) }
      if (body.nonEmpty) b.header("Content-Type", contentType)
      // The method is passed by name, so a DELETE can carry a body, which the other helpers cannot
      // send.
      b.method(method, if (body.isEmpty) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body))
      val r = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
      // The Java header lists are copied into an immutable Scala map of lists.
      Res(r.statusCode(), r.body(), r.headers().map().asScala.map { case (k, v) => k -> v.asScala.toList }.toMap)
    }

    def get(path: String): Res = send("GET", path)
    def post(path: String, json: String = ""): Res = send("POST", path, json)
    def put(path: String, json: String = ""): Res = send("PUT", path, json)
    def delete(path: String): Res = send("DELETE", path)

    /** A multipart/form-data POST of one file part. */
    def upload(path: String, part: String, fileName: String, content: Array[Byte], method: String = "POST"): Res = {
      // The boundary is made distinct per call from System.nanoTime.
      val boundary = "----garmevik" + System.nanoTime()
      val head =
        s"--$boundary\r\nContent-Disposition: form-data; name=\"$part\"; filename=\"$fileName\"\r\n" +
        "Content-Type: application/octet-stream\r\n\r\n"
      // One part: the part headers, the raw content bytes, then the closing delimiter ending in
      // two dashes.
      val bytes = head.getBytes(UTF_8) ++ content ++ s"\r\n--$boundary--\r\n".getBytes(UTF_8)
      sendBytes(method, path, bytes, s"multipart/form-data; boundary=$boundary")
    }

    def signIn(email: String, password: String): Res =
      post("/api/v1/auth/basic/signin", json(Map("email" -> email, "password" -> password)))
  }

  def json(value: Any): String = mapper.writeValueAsString(value)

  /** A new project of the client's user, created through the project routes: its id. */
  def createProject(c: Client, name: String): Long = {
    val project = Map(
      "id" -> 0, "code" -> "", "name" -> name, "description" -> s"$name project", "repository" -> "",
      "owner" -> 0, "owner_email" -> "", "access" -> "ADMIN", "airflow_role" -> "DEV:OP,STAGING:OP,PROD:OP"
    )
    val created = c.post("/api/v1/projects", json(Map("project" -> project, "pat" -> "")))
    // require throws IllegalArgumentException with the status and body, so a failed setup step
    // shows why it failed.
    require(created.status == 200, s"project $name not created: ${created.status} ${created.body}")
    created.json.get("id").asLong()
  }

  /** A new project, created and opened (made the session's current project): its id. */
  def openProject(c: Client, name: String): Long = {
    val id = createProject(c, name)
    val opened = c.get(s"/api/v1/projects/$id")
    require(opened.status == 200, s"project $name not opened: ${opened.status} ${opened.body}")
    id
  }

  /** A client signed in with a password (the seeded local admin unless told otherwise). */
  def signedIn(email: String = Admin, password: String = AdminPassword): Client = {
    // Each call builds a new Client, so every signed-in client has a session of its own.
    val c = new Client
    val r = c.signIn(email, password)
    require(r.status == 200, s"sign-in of $email failed: ${r.status} ${r.body}")
    c
  }
}
