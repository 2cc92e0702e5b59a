/*
 * Loads ApiConfig once, on first use, from the api section of the application config. It also
 * exposes JSON and YAML mappers, the session config, and helpers that build absolute URLs from a
 * request URI. snowflakeCallbackUrl builds on urlPrefix, which prefers the configured front URL.
 */
package ai.garmevik.api.config

import ai.garmevik.utils.Utils
import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.StrictLogging
import com.softwaremill.pekkohttpsession.SessionConfig
import pureconfig.generic.auto.*
import sttp.model.Uri

trait SlkApiSettings extends StrictLogging {
  val jsonMapper = Utils.newJsonMapper()

  val yamlMapper = Utils.newYamlMapper()

  lazy val apiConfig: ApiConfig = {
    // Keys from the standard config files win and reference-api.conf only fills gaps; a missing or
    // ill-typed key throws on first access.
    pureconfig.ConfigSource
      .fromConfig(ConfigFactory.load()) // Load reference.conf, application.conf, system properties, etc.
      .withFallback(
        pureconfig.ConfigSource.fromConfig(
          ConfigFactory.load("reference-api.conf") // Load reference-api.conf
        )
      )
      .at("api")
      .loadOrThrow[ApiConfig]
  }
}

object SlkApiSettings extends SlkApiSettings with StrictLogging {
  val sessionConfig: SessionConfig = SessionConfig.fromConfig()

  def snowflakeCallbackUrl(uri: Uri): String = {
    val prefix = urlPrefix(uri)
    if (prefix.endsWith("/")) {
      s"${prefix}api/v1/auth/snowflake/callback"
    } else {
      s"$prefix/api/v1/auth/snowflake/callback"
    }
  }

  def urlPrefix(uri: Uri): String = {
    val scheme = if (apiConfig.isSnowflakeNativeApp) "https" else uri.scheme.getOrElse("https")
    val host = uri.host.getOrElse("localhost")
    val port = if (apiConfig.isSnowflakeNativeApp) "" else uri.port.map(":" + _).getOrElse("")
    val protocolAndHost = s"$scheme://$host$port/"
    if (apiConfig.http.frontUrl.isEmpty)
      protocolAndHost
    else
      apiConfig.http.frontUrl
  }
}
