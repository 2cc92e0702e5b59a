// Stand-in for the core library (ai.garmevik.serve): per-project settings cache and the in-process
// command line.
package ai.garmevik.serve

import ai.garmevik.config.Settings
import ai.garmevik.job.bootstrap.Bootstrap
import ai.garmevik.schema.generator.{DagGenerateCmd, DagGenerateConfig}
import ai.garmevik.schema.handlers.ValidateConfig
import com.fasterxml.jackson.databind.ObjectMapper
import com.typesafe.config.ConfigFactory

import java.util.concurrent.ConcurrentHashMap
import scala.util.Try

case class Response(message: String, code: Int)

object CaffeineSettingsManager {
  private val cache = new ConcurrentHashMap[String, Settings]()
  private val snowflakeTokens = new ConcurrentHashMap[String, String]()

  def uniqueId(root: String, env: Option[String]): String = s"$root,${env.getOrElse("")}"

  /** The settings of a project root and env, built on first use and kept until reloaded or removed.
    * The second element tells whether they were (re)built by this call. */
  def getUpdatedSettings(
    tenant: String,
    root: String,
    env: Option[String],
    reloadConfigNowAndReplaceIt: Boolean,
    aesSecretKey: Option[String],
    datasets: Option[String] = None
  ): (Settings, Boolean) = {
    val key = uniqueId(root, env)
    def build() = Settings(ConfigFactory.load(), env, Some(root), aesSecretKey, datasets)
    if (reloadConfigNowAndReplaceIt) {
      val s = build()
      cache.put(key, s)
      (s, true)
    } else {
      var built = false
      val s = cache.computeIfAbsent(key, _ => { built = true; build() })
      (s, built)
    }
  }

  def remove(root: String, env: Option[String]): Unit = cache.remove(uniqueId(root, env))

  def getSnowflakeUserToken(user: String): Option[String] = Option(snowflakeTokens.get(user))
  def setSnowflakeUserToken(user: String, token: String): Unit = snowflakeTokens.put(user, token)
}

object SingleUserMainServer {
  val mapper: ObjectMapper = ai.garmevik.utils.Utils.newJsonMapper()

  /** Runs a command of the command line in this process and returns its JSON response. This build
    * has the work of `validate`, `bootstrap` and `dag-generate`; any other command gets an error
    * response naming it. */
  def run(
    root: String,
    metadata: Option[String],
    args: Array[String],
    env: Option[String],
    gcpProject: Option[String],
    duckDbMode: Boolean
  ): String = {
    val command = args.headOption.getOrElse("")
    def arg(name: String): Option[String] = args.indexOf(name) match {
      case -1 => None
      case i  => args.lift(i + 1).filterNot(_.startsWith("--"))
    }
    lazy val settings: Settings = {
      val base = Settings(ConfigFactory.load(), env, Some(root), None, None)
      val withMeta = metadata.filter(m => m.nonEmpty && m != "None").map { m =>
        val path = if (new java.io.File(m).isAbsolute) m else s"$root/$m"
        base.copy(appConfig = base.appConfig.copy(metadata = path))
      }.getOrElse(base)
      if (duckDbMode) Settings.duckDBMode(withMeta) else withMeta
    }
    val response = Try {
      command match {
        case "bootstrap" =>
          Bootstrap.bootstrap(arg("--template").orElse(Some("empty-project")), Map.empty)(settings)
          Response(s"Project bootstrapped at $root", 0)
        case "dag-generate" =>
          val config = DagGenerateConfig(outputDir = arg("--outputDir"), clean = args.contains("--clean"), tags = arg("--tags").toList.flatMap(_.split(",")))
          val result = DagGenerateCmd.run(config, settings.schemaHandler())(settings).get
          Response(if (result.dagFiles.isEmpty) "No DAG generated" else result.dagFiles.map(_.toString).mkString("\n"), 0)
        case "validate" =>
          val reload = true
          val (messages, errorCount) = settings.schemaHandler().checkValidity(ValidateConfig(reload)).get
          val text = if (messages.isEmpty) "Validation succeeded: no errors or warnings" else messages.mkString("\n")
          Response(text, if (errorCount > 0) 1 else 0)
        case other =>
          Response(s"Command '$other' is not available in this build", 1)
      }
    }.recover { case e => Response(s"Command '$command' failed: ${Option(e.getMessage).getOrElse(e.toString)}", 1) }.get
    mapper.writeValueAsString(response)
  }
}
