/*
 * Serves two authenticated GET downloads under the site path, each streaming a file built by
 * SiteService as an octet-stream with a Content-Disposition header. The service runs with the
 * caller's session settings, and its Try result is adapted to tapir's asynchronous server logic.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.services._
import sttp.model.{Header, HeaderNames, MediaType}
import sttp.tapir._

class SiteRoute extends SlkRoute {
  val service = new SiteService()

  /**
   * Both routes build on this, sharing secureEndpoint's authentication, path prefix and tag.
   */
  private val siteEndpoint = secureEndpoint.in("site").withTag("Site")

  val downloadSiteRoute =
    siteEndpoint.in("download")
      .get
      .out(header(Header.contentType(MediaType.ApplicationOctetStream)))
      .out(fileBody)
      .out(header[String](HeaderNames.ContentDisposition))
      .description("Generate the project documentation site and download it as a zip archive.")
      .serverLogic(
        session => _ => TryToFutureEither(service.generateSiteZipped()(session.settings()))
          .toFutureEither
      )

  val downloadAclRoute =
    siteEndpoint.in("acl-export")
      .get
      .out(header(Header.contentType(MediaType.ApplicationOctetStream)))
      .out(fileBody)
      .out(header[String](HeaderNames.ContentDisposition))
      .description("Export project ACL (access control) definitions and download as a YAML file.")
      .serverLogic(
        session => _ => TryToFutureEither(service.exportAcl()(session.settings()))
          .toFutureEither
      )

  /**
   * Only the routes listed here are exposed.
   */
  val routes = Seq(downloadSiteRoute, downloadAclRoute)
}
