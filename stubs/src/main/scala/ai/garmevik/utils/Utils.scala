// Stand-in for the core library (ai.garmevik.utils): general helpers (mappers, resources, external
// processes, log text, {{var}} templates).
package ai.garmevik.utils

import ai.garmevik.config.Settings
import com.fasterxml.jackson.annotation.JsonInclude.Include
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper, SerializationFeature}
import com.fasterxml.jackson.dataformat.yaml.{YAMLFactory, YAMLGenerator}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.typesafe.scalalogging.Logger

import java.io.{PrintWriter, StringWriter}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

object ProcessRunner {
  case class CommandOutput(exit: Int, output: String, error: String)
}

object Utils {
  type CommandOutput = ProcessRunner.CommandOutput
  val CommandOutput = ProcessRunner.CommandOutput

  private def configure(m: ObjectMapper): ObjectMapper =
    m.registerModule(DefaultScalaModule)
      .setSerializationInclusion(Include.NON_ABSENT)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)

  def newJsonMapper(): ObjectMapper = configure(new ObjectMapper())

  def newYamlMapper(): ObjectMapper = configure(
    new ObjectMapper(
      new YAMLFactory()
        .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
        .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
        .enable(YAMLGenerator.Feature.LITERAL_BLOCK_STYLE)
    )
  )

  def withResources[R <: AutoCloseable, T](r: => R)(f: R => T): T = {
    val resource = r
    try f(resource)
    finally if (resource != null) resource.close()
  }

  private def run(cmd: Seq[String], envVars: Map[String, String], out: Option[better.files.File], err: Option[better.files.File]): Try[CommandOutput] =
    Try {
      val pb = new ProcessBuilder(cmd.asJava)
      pb.environment().putAll(envVars.asJava)
      val p = pb.start()
      p.getOutputStream.close()
      var stderr = ""
      val errReader = new Thread(() => stderr = new String(p.getErrorStream.readAllBytes(), "UTF-8"))
      errReader.start()
      val stdout = new String(p.getInputStream.readAllBytes(), "UTF-8")
      val exit = p.waitFor()
      errReader.join()
      out.foreach(_.createFileIfNotExists(createParents = true).overwrite(stdout))
      err.foreach(_.createFileIfNotExists(createParents = true).overwrite(stderr))
      CommandOutput(exit, stdout, stderr)
    }

  private def shell(cmd: String): Seq[String] = Seq("sh", "-c", cmd)

  def runCommand(cmd: Seq[String]): Try[CommandOutput] = run(cmd, Map.empty, None, None)
  def runCommand(cmd: String, envVars: Map[String, String]): Try[CommandOutput] = run(shell(cmd), envVars, None, None)
  def runCommand(cmd: String, envVars: Map[String, String], outFile: better.files.File, errFile: better.files.File): Try[CommandOutput] =
    run(shell(cmd), envVars, Some(outFile), Some(errFile))
  def runCommand(cmd: Seq[String], envVars: Map[String, String], outFile: better.files.File, errFile: better.files.File): Try[CommandOutput] =
    run(cmd, envVars, Some(outFile), Some(errFile))

  private val secret = "(?i).*(password|passwd|pwd|secret|token|key|credential).*"

  def obfuscate(env: Map[String, String]): Map[String, String] =
    env.map { case (k, v) => if (k.matches(secret)) k -> "********" else k -> v }

  def exceptionAsString(e: Throwable): String = {
    val sw = new StringWriter()
    e.printStackTrace(new PrintWriter(sw))
    sw.toString
  }

  def logException(logger: Logger, e: Throwable): Unit = logger.error(exceptionAsString(e))

  def logFailure(t: Try[_], logger: Logger): Try[_] = {
    t match { case Failure(e) => logException(logger, e); case _ => }
    t
  }

  private val varRegex = "\\{\\{\\s*([A-Za-z_][A-Za-z0-9_.]*)\\s*\\}\\}".r

  /** `{{ name }}` replaced by `params(name)`; unknown names are left as they are. */
  def substitute(template: String, params: Map[String, Any]): String =
    if (template == null) template
    else varRegex.replaceAllIn(template, m => java.util.regex.Matcher.quoteReplacement(params.get(m.group(1)).map(String.valueOf).getOrElse(m.matched)))

  def parseJinja(template: String, params: Map[String, Any])(implicit settings: Settings): String =
    substitute(template, params)

  /** Renders with the project's env vars; throws on unbalanced `{{ }}` / `{% %}` / `{# #}` delimiters. */
  def renderJinja(template: String)(implicit settings: Settings): String = {
    val tags = "\\{\\{|\\}\\}|\\{%|%\\}|\\{#|#\\}".r.findAllIn(template).toList
    val closing = Map("}}" -> "{{", "%}" -> "{%", "#}" -> "{#")
    val left = tags.foldLeft(List.empty[String]) {
      case (stack, t) if closing.contains(t) =>
        if (stack.headOption.contains(closing(t))) stack.tail
        else throw new IllegalArgumentException(s"Template syntax error: unexpected '$t'")
      case (stack, t) => t :: stack
    }
    if (left.nonEmpty) throw new IllegalArgumentException(s"Template syntax error: unclosed '${left.head}'")
    substitute(template, settings.schemaHandler().activeEnvVars())
  }
}
