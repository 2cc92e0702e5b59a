// Stand-in for the core library (ai.garmevik.job.gizmo): HTTP client of the Gizmo process
// service (the service that starts and stops GizmoSQL processes on demand). Endpoints:
// POST {base}/api/v1/processes/start, POST {base}/api/v1/processes/stop,
// GET {base}/api/v1/processes, POST {base}/api/v1/processes/stop-all; JSON bodies; the API key
// goes in the X-API-Key header. stubs.gizmo.GizmoStandIn answers the same API.
package ai.garmevik.job.gizmo

import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper}
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Duration
import scala.util.{Failure, Success, Try}

case class StartProcessRequest(
  processName: String,
  connectionName: String,
  port: Option[Int],
  envVars: Map[String, String]
)
case class StopProcessRequest(processName: String)

case class GizmoProcessInfo(processName: String, connectionName: String, port: Int, status: String, startedAt: Long)
case class StartProcessResponse(message: String, processName: String, port: Int)
case class StopProcessResponse(message: String, stopped: List[String])
case class ListProcessesResponse(processes: List[GizmoProcessInfo])
case class GizmoErrorResponse(error: String)

object GizmoProcessClient {
  val mapper: ObjectMapper = new ObjectMapper()
    .registerModule(DefaultScalaModule)
    .setSerializationInclusion(JsonInclude.Include.NON_ABSENT)
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
}

class GizmoProcessClient(baseUrl: String, apiKey: Option[String]) {
  import GizmoProcessClient.mapper

  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
  private val root = baseUrl.stripSuffix("/") + "/api/v1/processes"

  private def send[T](path: String, body: Option[AnyRef], cls: Class[T]): Either[GizmoErrorResponse, T] = {
    val builder = HttpRequest.newBuilder(URI.create(root + path)).timeout(Duration.ofSeconds(60))
      .header("Content-Type", "application/json")
    apiKey.filter(_.nonEmpty).foreach(k => builder.header("X-API-Key", k))
    val request = body match {
      case Some(b) => builder.POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(b))).build()
      case None    => builder.GET().build()
    }
    Try(client.send(request, HttpResponse.BodyHandlers.ofString())) match {
      case Failure(e) => Left(GizmoErrorResponse(s"Gizmo process service unreachable at $root: ${e.getMessage}"))
      case Success(resp) if resp.statusCode() / 100 == 2 =>
        Try(mapper.readValue(resp.body(), cls)).toEither.left.map(e => GizmoErrorResponse(e.getMessage))
      case Success(resp) =>
        val msg = Try(mapper.readTree(resp.body()).path("error").asText("")).toOption.filter(_.nonEmpty)
        Left(GizmoErrorResponse(msg.getOrElse(s"HTTP ${resp.statusCode()}: ${resp.body()}")))
    }
  }

  def startProcess(request: StartProcessRequest): Either[GizmoErrorResponse, StartProcessResponse] =
    send("/start", Some(request), classOf[StartProcessResponse])

  def stopProcess(request: StopProcessRequest): Either[GizmoErrorResponse, StopProcessResponse] =
    send("/stop", Some(request), classOf[StopProcessResponse])

  def listProcesses(): Either[GizmoErrorResponse, ListProcessesResponse] =
    send("", None, classOf[ListProcessesResponse])

  def stopAll(): Either[GizmoErrorResponse, StopProcessResponse] =
    send("/stop-all", Some(Map.empty[String, String]), classOf[StopProcessResponse])
}
