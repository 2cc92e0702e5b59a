// Stand-in for com.softwaremill.sttp.tapir:tapir-swagger-ui-bundle_2.13 (not served here): GET endpoints under
// `docs` that serve the OpenAPI document of the given endpoints (docs/docs.json, written with apispec's circe
// encoders) and a Swagger UI page showing it (docs, docs/ or docs/index.html), with the UI's files taken from the
// org.webjars:swagger-ui jar.
package sttp.tapir.swagger.bundle

import io.circe.Printer
import io.circe.syntax._
import org.apache.pekko.http.scaladsl.model.{ContentType, HttpCharsets, MediaTypes}
import sttp.apispec.openapi.OpenAPI
import sttp.apispec.openapi.circe._
import sttp.model.{HeaderNames, StatusCode}
import sttp.monad.MonadError
import sttp.tapir._
import sttp.tapir.docs.openapi.OpenAPIDocsInterpreter
import sttp.tapir.server.ServerEndpoint

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Properties

/** @param pathPrefix
  *   where the page and the document are served
  * @param docsFileName
  *   name, under the prefix, of the OpenAPI document (JSON)
  */
case class SwaggerInterpreter(pathPrefix: List[String] = List("docs"), docsFileName: String = "docs.json") {

  def fromServerEndpoints[F[_]](endpoints: List[ServerEndpoint[_, F]], title: String, version: String): List[ServerEndpoint[Any, F]] =
    fromEndpoints[F](endpoints.map(_.endpoint), title, version)

  def fromEndpoints[F[_]](endpoints: List[AnyEndpoint], title: String, version: String): List[ServerEndpoint[Any, F]] =
    fromOpenAPI[F](OpenAPIDocsInterpreter().toOpenAPI(endpoints, title, version))

  def fromOpenAPI[F[_]](openApi: OpenAPI): List[ServerEndpoint[Any, F]] = {
    // The document is printed as compact JSON with null fields dropped and served under
    // docsFileName (docs.json by default), whereas the library's bundle serves it as YAML,
    // docs.yaml by default.
    val json = Printer.noSpaces.copy(dropNullValues = true).print(openApi.asJson).getBytes(UTF_8)
    val prefixInput: EndpointInput[Unit] = pathPrefix.map(stringToPath).reduceLeft[EndpointInput[Unit]](_.and(_))
    val base = "/" + pathPrefix.mkString("/")
    val page = SwaggerUiFiles.page(base, s"$base/$docsFileName").getBytes(UTF_8)

    val e = endpoint.get
      .in(prefixInput)
      .in(paths)
      .errorOut(statusCode(StatusCode.NotFound))
      .out(header[String](HeaderNames.ContentType))
      .out(byteArrayBody)

    List(
      ServerEndpoint.public(
        e,
        (monad: MonadError[F]) =>
          (rest: List[String]) =>
            monad.blocking {
              rest.filter(_.nonEmpty) match {
                case Nil | List("index.html")        => Right(("text/html; charset=UTF-8", page))
                case List(name) if name == docsFileName => Right(("application/json", json))
                case List(name)                        => SwaggerUiFiles.file(name).toRight(())
                case _                                 => Left(())
              }
            }
      )
    )
  }
}

private[bundle] object SwaggerUiFiles {
  private val webjar = "META-INF/resources/webjars/swagger-ui"

  private lazy val version: String = {
    val props = new Properties()
    val in = getClass.getClassLoader.getResourceAsStream("META-INF/maven/org.webjars/swagger-ui/pom.properties")
    if (in == null) throw new IllegalStateException("org.webjars:swagger-ui is not on the classpath")
    try props.load(in)
    finally in.close()
    props.getProperty("version")
  }

  /** (content type, bytes) of a file of the Swagger UI distribution. */
  def file(name: String): Option[(String, Array[Byte])] =
    if (name.contains("/") || name.contains("\\") || name.startsWith(".")) None
    else
      Option(getClass.getClassLoader.getResourceAsStream(s"$webjar/$version/$name")).map { in =>
        val bytes =
          try in.readAllBytes()
          finally in.close()
        val ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase
        val ct = MediaTypes
          .forExtensionOption(ext)
          .map(mt => ContentType(mt, () => HttpCharsets.`UTF-8`).toString())
          .getOrElse("application/octet-stream")
        (ct, bytes)
      }

  def page(base: String, docsUrl: String): String =
    s"""<!DOCTYPE html>
       |<html lang="en">
       |<head>
       |  <meta charset="UTF-8">
       |  <title>Swagger UI</title>
       |  <link rel="stylesheet" type="text/css" href="$base/swagger-ui.css" />
       |  <link rel="stylesheet" type="text/css" href="$base/index.css" />
       |  <link rel="icon" type="image/png" href="$base/favicon-32x32.png" sizes="32x32" />
       |</head>
       |<body>
       |  <div id="swagger-ui"></div>
       |  <script src="$base/swagger-ui-bundle.js" charset="UTF-8"></script>
       |  <script src="$base/swagger-ui-standalone-preset.js" charset="UTF-8"></script>
       |  <script>
       |    window.onload = function() {
       |      window.ui = SwaggerUIBundle({
       |        url: "$docsUrl",
       |        dom_id: "#swagger-ui",
       |        deepLinking: true,
       |        presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],
       |        plugins: [SwaggerUIBundle.plugins.DownloadUrl],
       |        layout: "StandaloneLayout"
       |      });
       |    };
       |  </script>
       |</body>
       |</html>
       |""".stripMargin
}
