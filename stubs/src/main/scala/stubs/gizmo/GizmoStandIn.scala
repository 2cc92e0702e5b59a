// Stand-in for the Gizmo process service (the on-demand GizmoSQL process manager that
// `gizmo-on-demand-url` points to). It answers the API of ai.garmevik.job.gizmo.GizmoProcessClient
// and keeps the processes it was asked to start (name, connection, port, start time); it does not
// launch GizmoSQL itself. Start: java -cp target/classes:$(cat cp.txt) stubs.gizmo.GizmoStandIn 9911
// If the environment variable GIZMO_API_KEY is set, requests must carry it in X-API-Key.
package stubs.gizmo

import ai.garmevik.job.gizmo._
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import scala.collection.concurrent.TrieMap
import scala.util.Try

object GizmoStandIn {
  private val mapper = GizmoProcessClient.mapper
  private val processes = TrieMap.empty[String, GizmoProcessInfo]
  private val firstPort = 31337

  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(9911)
    val server = start(port, Option(System.getenv("GIZMO_API_KEY")).filter(_.nonEmpty))
    println(s"Gizmo process service stand-in listening on http://localhost:${server.getAddress.getPort}")
  }

  def start(port: Int, apiKey: Option[String]): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/api/v1/processes", (ex: HttpExchange) => handle(ex, apiKey))
    server.start()
    server
  }

  private def reply(ex: HttpExchange, code: Int, body: AnyRef): Unit = {
    val bytes = mapper.writeValueAsString(body).getBytes(StandardCharsets.UTF_8)
    ex.getResponseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.length.toLong)
    ex.getResponseBody.write(bytes)
    ex.close()
  }

  private def freePort(): Int = {
    val used = processes.values.map(_.port).toSet
    // A port counts as free when no process recorded here holds it. Whether the port is open on
    // the machine is never checked.
    Iterator.from(firstPort).find(!used.contains(_)).get
  }

  private def handle(ex: HttpExchange, apiKey: Option[String]): Unit = Try {
    val path = ex.getRequestURI.getPath.stripPrefix("/api/v1/processes").stripSuffix("/")
    val body = new String(ex.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
    lazy val json = mapper.readTree(if (body.isBlank) "{}" else body)
    if (apiKey.exists(k => ex.getRequestHeaders.getFirst("X-API-Key") != k))
      reply(ex, 401, GizmoErrorResponse("Invalid API key"))
    else (ex.getRequestMethod, path) match {
      case ("GET", "") =>
        reply(ex, 200, ListProcessesResponse(processes.values.toList.sortBy(_.processName)))
      case ("POST", "/start") =>
        val name = json.path("processName").asText("")
        if (name.isEmpty) reply(ex, 400, GizmoErrorResponse("processName is required"))
        else if (processes.contains(name)) reply(ex, 409, GizmoErrorResponse(s"Process $name is already running"))
        else {
          val port = if (json.path("port").canConvertToInt && !json.path("port").isNull) json.path("port").asInt() else freePort()
          if (processes.values.exists(_.port == port)) reply(ex, 409, GizmoErrorResponse(s"Port $port is already in use"))
          else {
            // The status is always "running" and the start time is the moment of the request,
            // because no process is launched or watched.
            val info = GizmoProcessInfo(name, json.path("connectionName").asText(""), port, "running", System.currentTimeMillis())
            processes.put(name, info)
            reply(ex, 200, StartProcessResponse(s"Process $name started", name, port))
          }
        }
      case ("POST", "/stop") =>
        val name = json.path("processName").asText("")
        processes.remove(name) match {
          case Some(_) => reply(ex, 200, StopProcessResponse(s"Process $name stopped", List(name)))
          case None    => reply(ex, 404, GizmoErrorResponse(s"Process $name not found"))
        }
      case ("POST", "/stop-all") =>
        val names = processes.keys.toList.sorted
        names.foreach(processes.remove)
        reply(ex, 200, StopProcessResponse(s"${names.size} process(es) stopped", names))
      case _ => reply(ex, 404, GizmoErrorResponse(s"No route for ${ex.getRequestMethod} ${ex.getRequestURI.getPath}"))
    }
  }.recover { case e => Try(reply(ex, 500, GizmoErrorResponse(String.valueOf(e.getMessage)))) }
}
