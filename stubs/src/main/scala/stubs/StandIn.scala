// Shared plumbing for the stand-ins of outside servers (stubs.ai, stubs.airflow, stubs.mail, stubs.oidc,
// stubs.s3): a handle on a started stand-in, and a small JDK HttpServer helper.
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.Executors

/** A started stand-in: the port it listens on (the real one when started on port 0) and how to stop it. */
final class Running(val port: Int, stopper: () => Unit) {
  def url: String = s"http://localhost:$port"
  def stop(): Unit = stopper()
}

object StandIn {

  /** Starts a JDK HttpServer on localhost:port (0 = a free port) sending every request to handle. */
  def http(port: Int)(handle: HttpExchange => Unit): Running = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    val pool = Executors.newCachedThreadPool()
    server.setExecutor(pool)
    server.createContext(
      "/",
      exchange =>
        try handle(exchange)
        catch {
          case e: Throwable =>
            try reply(exchange, 500, "text/plain", s"${e.getClass.getName}: ${e.getMessage}")
            catch { case _: Throwable => }
        } finally exchange.close()
    )
    server.start()
    new Running(server.getAddress.getPort, () => { server.stop(0); pool.shutdownNow(); () })
  }

  def body(exchange: HttpExchange): String =
    new String(exchange.getRequestBody.readAllBytes(), UTF_8)

  def reply(
    exchange: HttpExchange,
    status: Int,
    contentType: String,
    text: String,
    headers: Seq[(String, String)] = Nil
  ): Unit = {
    val bytes = text.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", contentType)
    headers.foreach { case (k, v) => exchange.getResponseHeaders.add(k, v) }
    if (exchange.getRequestMethod == "HEAD" || status == 204 || status == 304) {
      exchange.sendResponseHeaders(status, -1)
    } else {
      exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length.toLong)
      if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    }
  }

  /** Port from the first argument, 0 (a free port) when absent. */
  def portArg(args: Array[String], default: Int): Int = args.headOption.map(_.toInt).getOrElse(default)

  /** Keeps a main() alive until the JVM is stopped. */
  def block(running: Running, what: String): Unit = {
    println(s"$what listening on ${running.url}")
    sys.addShutdownHook(running.stop())
    Thread.currentThread().join()
  }
}
