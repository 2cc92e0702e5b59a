// Stand-in for the Airflow REST API and web login (called by AirflowClient: /auth/token,
// /auth/fab/v1/users[/<email>], /auth/fab/v1/roles[/<role>], /auth/login/ and /auth/) and for the
// Airflow pages that ProxyRoutes forwards under /airflow. Users and roles it is sent are kept in
// memory; it starts with Airflow's built-in roles (Admin, Op, User, Viewer, Public) and one admin
// user (the credentials that `airflow-auth-credentials` holds as "Basic base64(user:password)").
// Paths may carry a prefix (e.g. /airflow/auth/token), as `orchestrator-private-url` has one.
package stubs.airflow

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import stubs.{Running, StandIn}

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Base64, UUID}
import java.util.concurrent.ConcurrentHashMap

object AirflowStandIn {
  private val mapper = new ObjectMapper()

  /** java stubs.airflow.AirflowStandIn [port] [adminUser] [adminPassword] */
  def main(args: Array[String]): Unit = {
    val running = start(StandIn.portArg(args, 9921), args.lift(1).getOrElse("admin"), args.lift(2).getOrElse("admin"))
    StandIn.block(running, "Airflow stand-in")
  }

  def start(port: Int): Running = start(port, "admin", "admin")

  def start(port: Int, adminUser: String, adminPassword: String): Running = {
    val state = new State(adminUser, adminPassword)
    StandIn.http(port)(state.handle)
  }

  private final class State(adminUser: String, adminPassword: String) {
    val users = new ConcurrentHashMap[String, ObjectNode]()
    val roles = new ConcurrentHashMap[String, ObjectNode]()
    val tokens = ConcurrentHashMap.newKeySet[String]()
    val loginCsrf = new ConcurrentHashMap[String, String]() // pre-login session -> csrf token
    val signedIn = new ConcurrentHashMap[String, String]() // session -> username

    /**
     * Each built-in role here carries only a handful of permissions, while Airflow gives its
     * built-in roles other than Public far longer permission lists.
     */
    private val builtIn = Map(
      "Admin"  -> List("can_read" -> "DAGs", "can_edit" -> "DAGs", "can_delete" -> "DAGs", "can_read" -> "Users"),
      "Op"     -> List("can_read" -> "DAGs", "can_edit" -> "DAGs", "can_create" -> "DAG Runs"),
      "User"   -> List("can_read" -> "DAGs", "can_edit" -> "DAGs"),
      "Viewer" -> List("can_read" -> "DAGs", "can_read" -> "DAG Runs"),
      "Public" -> Nil
    )
    builtIn.foreach { case (name, perms) =>
      val role = mapper.createObjectNode().put("name", name)
      val actions = role.putArray("actions")
      perms.foreach { case (a, r) =>
        val p = actions.addObject()
        p.putObject("action").put("name", a)
        p.putObject("resource").put("name", r)
      }
      roles.put(name, role)
    }
    users.put(adminUser, {
      val u = mapper.createObjectNode().put("username", adminUser).put("email", adminUser).put("password", adminPassword)
      u.putArray("roles").addObject().put("name", "Admin")
      u
    })

    def handle(ex: HttpExchange): Unit = {
      val full = ex.getRequestURI.getRawPath
      val at = Seq(full.indexOf("/auth/"), full.indexOf("/api/")).filter(_ >= 0).sorted.headOption
      val (prefix, path) = at match {
        case Some(i) => (full.take(i), full.drop(i))
        case None =>
          val seg = full.split("/").filter(_.nonEmpty).headOption.map("/" + _).getOrElse("")
          (seg, full.drop(seg.length))
      }
      val method = ex.getRequestMethod
      val parts = path.split("/").filter(_.nonEmpty).map(p => URLDecoder.decode(p, UTF_8)).toList
      parts match {
        case "auth" :: "token" :: Nil if method == "POST" =>
          val in = mapper.readTree(StandIn.body(ex))
          if (passwordOk(in.path("username").asText(), in.path("password").asText())) {
            // The access token is a random UUID kept in memory with no expiry, whereas Airflow's
            // /auth/token returns a signed JWT.
            val token = UUID.randomUUID().toString
            tokens.add(token)
            json(ex, 201, mapper.createObjectNode().put("access_token", token))
          } else json(ex, 401, problem(401, "Invalid credentials"))
        case "auth" :: "fab" :: "v1" :: _ if !authorized(ex) =>
          json(ex, 401, problem(401, "Unauthorized"))
        case "auth" :: "fab" :: "v1" :: kind :: rest if kind == "users" || kind == "roles" =>
          val (store, key) = if (kind == "users") (users, "username") else (roles, "name")
          (method, rest) match {
            case ("GET", Nil) =>
              val out = mapper.createObjectNode()
              val arr = out.putArray(kind)
              store.values().forEach(v => arr.add(publicView(v)))
              out.put("total_entries", store.size())
              json(ex, 200, out)
            case ("GET", name :: Nil) =>
              Option(store.get(name)).fold(json(ex, 404, problem(404, s"$kind $name not found")))(v =>
                json(ex, 200, publicView(v))
              )
            case ("POST", Nil) =>
              val in = mapper.readTree(StandIn.body(ex)).asInstanceOf[ObjectNode]
              val name = in.path(key).asText()
              if (name.isEmpty) json(ex, 400, problem(400, s"$key is required"))
              else if (store.putIfAbsent(name, in) != null) json(ex, 409, problem(409, s"$name already exists"))
              else json(ex, 200, publicView(in))
            case ("PATCH", name :: Nil) =>
              Option(store.get(name)) match {
                case None => json(ex, 404, problem(404, s"$kind $name not found"))
                case Some(current) =>
                  val in = mapper.readTree(StandIn.body(ex)).asInstanceOf[ObjectNode]
                  // The whole request body is merged into the stored record and any update_mask
                  // query parameter is ignored, whereas Airflow's user and role API uses it to
                  // limit which fields change.
                  current.setAll[ObjectNode](in)
                  json(ex, 200, publicView(current))
              }
            case ("DELETE", name :: Nil) =>
              if (store.remove(name) != null) StandIn.reply(ex, 204, "application/json", "")
              else json(ex, 404, problem(404, s"$kind $name not found"))
            case _ => json(ex, 405, problem(405, s"$method not allowed on $path"))
          }
        case "auth" :: "login" :: Nil if method == "GET" =>
          val session = UUID.randomUUID().toString
          val csrf = UUID.randomUUID().toString
          loginCsrf.put(session, csrf)
          StandIn.reply(ex, 200, "text/html; charset=UTF-8", loginPage(prefix, csrf), cookie("session", session, prefix))
        case "auth" :: "login" :: Nil if method == "POST" =>
          val form = StandIn.body(ex).split("&").filter(_.contains("=")).map { kv =>
            val Array(k, v) = kv.split("=", 2)
            URLDecoder.decode(k, UTF_8) -> URLDecoder.decode(v, UTF_8)
          }.toMap
          val session = cookies(ex).getOrElse("session", "")
          val user = form.getOrElse("username", "")
          if (Option(loginCsrf.get(session)).contains(form.getOrElse("csrf_token", "")) &&
              passwordOk(user, form.getOrElse("password", ""))) {
            loginCsrf.remove(session)
            val signed = UUID.randomUUID().toString
            signedIn.put(signed, user)
            StandIn.reply(ex, 302, "text/html", "", Seq("Location" -> s"${base(ex)}$prefix/") ++ cookie("session", signed, prefix))
          } else StandIn.reply(ex, 200, "text/html; charset=UTF-8", loginPage(prefix, loginCsrf.getOrDefault(session, "")))
        case "auth" :: Nil =>
          val session = cookies(ex).getOrElse("session", "")
          Option(signedIn.get(session)) match {
            case Some(user) =>
              // The _token cookie is base64 of user:session, not the JWT that Airflow sets after a
              // web sign-in.
              val token = Base64.getUrlEncoder.withoutPadding.encodeToString(s"$user:$session".getBytes(UTF_8))
              StandIn.reply(ex, 302, "text/html", "", Seq("Location" -> s"${base(ex)}$prefix/") ++ cookie("_token", token, prefix))
            case None => StandIn.reply(ex, 401, "text/plain", "Not signed in")
          }
        // Every other path, /api/ ones included, gets a placeholder HTML page or a redirect to the
        // login form, so neither the Airflow web UI nor its REST API is served here.
        case _ =>
          // a page of the web UI, as ProxyRoutes forwards it
          Option(signedIn.get(cookies(ex).getOrElse("session", ""))) match {
            case Some(user) =>
              val q = Option(ex.getRequestURI.getRawQuery).map("?" + _).getOrElse("")
              StandIn.reply(ex, 200, "text/html; charset=UTF-8",
                s"<html><body><h1>Airflow</h1><p>Signed in as $user</p><p>Page $full$q ($method)</p></body></html>")
            case None =>
              StandIn.reply(ex, 302, "text/html", "", Seq("Location" -> s"${base(ex)}$prefix/auth/login/?next=$full"))
          }
      }
    }

    /** Absolute redirects, to the host the caller used (ProxyRoutes rewrites it to the front url) */
    private def base(ex: HttpExchange): String =
      "http://" + Option(ex.getRequestHeaders.getFirst("Host")).getOrElse(s"localhost:${ex.getLocalAddress.getPort}")

    private def passwordOk(user: String, password: String): Boolean =
      Option(users.get(user)).exists(u => u.path("password").asText(null) == password)

    private def authorized(ex: HttpExchange): Boolean =
      Option(ex.getRequestHeaders.getFirst("Authorization")).exists {
        case h if h.startsWith("Bearer ") => tokens.contains(h.drop(7))
        case h if h.startsWith("Basic ") =>
          new String(Base64.getDecoder.decode(h.drop(6).trim), UTF_8).split(":", 2) match {
            case Array(u, p) => passwordOk(u, p)
            case _           => false
          }
        case _ => false
      }

    private def publicView(v: ObjectNode): ObjectNode = { val c = v.deepCopy(); c.remove("password"); c }

    private def cookies(ex: HttpExchange): Map[String, String] =
      Option(ex.getRequestHeaders.get("Cookie")).map(_.toArray.toList.map(_.toString)).getOrElse(Nil)
        .flatMap(_.split(";")).map(_.trim).filter(_.contains("=")).map { c =>
          val Array(k, v) = c.split("=", 2); k -> v
        }.toMap

    private def cookie(name: String, value: String, prefix: String): Seq[(String, String)] =
      Seq("Set-Cookie" -> s"$name=$value; Path=${if (prefix.isEmpty) "/" else prefix}; HttpOnly")

    private def problem(status: Int, detail: String): ObjectNode =
      mapper.createObjectNode().put("status", status).put("title", detail).put("detail", detail)

    private def json(ex: HttpExchange, status: Int, node: ObjectNode): Unit =
      StandIn.reply(ex, status, "application/json", mapper.writeValueAsString(node))

    private def loginPage(prefix: String, csrf: String): String =
      s"""<html><body><form method="post" action="$prefix/auth/login/">
         |<input id="csrf_token" name="csrf_token" type="hidden" value="$csrf">
         |<input name="username"><input name="password" type="password"><input type="submit" value="Sign in">
         |</form></body></html>""".stripMargin
  }
}
