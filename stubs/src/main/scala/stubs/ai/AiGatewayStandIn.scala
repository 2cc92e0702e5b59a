// Stand-in for the AI gateway at `ai.url` (called by AiClient and AiService): answers every path that
// AiService posts to (/ask/hello, /ask/col-desc-from-sample, /ask/col-desc-from-sql, /ask/sql-fix,
// /ask/sql-explain, /ask/table-desc, /ask/clear) with an answer built from the request, and streams
// /ask/chat and /ask/agent as chunked text/plain (AiClient passes the bytes through as they come).
// Chat history is kept in memory per session_id, and /ask/clear forgets it. When started with an
// application key, requests must carry it as their Authorization header (`ai.application-key`).
package stubs.ai

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.sun.net.httpserver.HttpExchange
import stubs.{Running, StandIn}

import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters._

object AiGatewayStandIn {
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  /** session_id -> prompts received on /ask/chat and /ask/agent */
  private val sessions = new ConcurrentHashMap[String, List[String]]()

  /** java stubs.ai.AiGatewayStandIn [port] [application key] */
  def main(args: Array[String]): Unit =
    StandIn.block(start(StandIn.portArg(args, 8000), args.lift(1).getOrElse("")), "AI gateway stand-in")

  def start(port: Int): Running = start(port, "")

  /** applicationKey "" accepts any Authorization header. */
  def start(port: Int, applicationKey: String): Running = StandIn.http(port)(handle(applicationKey))

  private def handle(applicationKey: String)(ex: HttpExchange): Unit = {
    val path = ex.getRequestURI.getPath.stripSuffix("/")
    if (applicationKey.nonEmpty && ex.getRequestHeaders.getFirst("Authorization") != applicationKey)
      StandIn.reply(ex, 401, "text/plain", "Wrong application key")
    else if (ex.getRequestMethod != "POST") StandIn.reply(ex, 405, "text/plain", s"POST expected on $path")
    else {
      val in = mapper.readTree(StandIn.body(ex))
      path match {
        case "/ask/hello" =>
          StandIn.reply(ex, 200, "text/plain; charset=UTF-8",
            s"Hello from ${text(in, "user_model_name")}: connection ok (prompt '${text(in, "prompt")}')")
        case "/ask/col-desc-from-sample" | "/ask/col-desc-from-sql" =>
          json(ex, colDescriptions(in, fromSample = path.endsWith("sample")))
        case "/ask/sql-fix"     => json(ex, sqlFix(in))
        case "/ask/sql-explain" => StandIn.reply(ex, 200, "text/plain; charset=UTF-8", explain(in))
        case "/ask/table-desc"  => json(ex, tableDesc(text(in, "sample")))
        case "/ask/clear" =>
          val id = text(in, "session_id")
          val dropped = Option(sessions.remove(id)).map(_.size).getOrElse(0)
          json(ex, Map("session_id" -> id, "cleared" -> dropped))
        case "/ask/chat" | "/ask/agent" => stream(ex, in, agent = path.endsWith("agent"))
        case _                          => StandIn.reply(ex, 404, "text/plain", s"No such path: $path")
      }
    }
  }

  private def text(in: JsonNode, field: String): String =
    Option(in.get(field)).filterNot(_.isNull).map(n => if (n.isTextual) n.asText() else n.toString).getOrElse("")

  private def texts(in: JsonNode, field: String): List[String] =
    Option(in.get(field)).filter(_.isArray).map(_.elements().asScala.map(_.asText()).toList).getOrElse(Nil)

  private def json(ex: HttpExchange, value: Any): Unit =
    StandIn.reply(ex, 200, "application/json", mapper.writeValueAsString(value))

  /** "CREATE TABLE d.t (a string, b array<int>)" -> ("d.t", List("a" -> "string", "b" -> "array<int>")) */
  private def parseCreateTable(ddl: String): (String, List[(String, String)]) = {
    val open = ddl.indexOf('(')
    val name = ddl.take(if (open < 0) ddl.length else open).trim.split("\\s+").last
    if (open < 0) (name, Nil)
    else {
      val inner = ddl.substring(open + 1, ddl.lastIndexOf(')') max (open + 1))
      var depth = 0
      val parts = scala.collection.mutable.ListBuffer(new StringBuilder)
      inner.foreach {
        case c @ ('<' | '(') => depth += 1; parts.last.append(c)
        case c @ ('>' | ')') => depth -= 1; parts.last.append(c)
        case ',' if depth == 0 => parts += new StringBuilder
        case c                 => parts.last.append(c)
      }
      val cols = parts.map(_.toString.trim).filter(_.nonEmpty).toList.map { p =>
        val i = p.indexWhere(_.isWhitespace)
        if (i < 0) p -> "" else p.take(i) -> p.drop(i).trim
      }
      (name, cols)
    }
  }

  private def colDescriptions(in: JsonNode, fromSample: Boolean): Map[String, String] = {
    val (table, cols) = parseCreateTable(text(in, "create_table_statements"))
    val sample = text(in, "sample_data")
    cols.map { case (col, typ) =>
      val seen =
        if (fromSample && sample.contains(col)) " (named in the sample data)" else ""
      col -> s"${col.replace('_', ' ')}: ${if ("aeiou".contains(typ.take(1).toLowerCase)) "an" else "a"} $typ column of $table$seen"
    }.toMap
  }

  private val Tables = """(?i)\b(?:from|join)\s+([A-Za-z_][\w.\"`]*)""".r

  /**
   * No SQL is parsed or run here. The only corrections are dropping comment lines and a trailing
   * semicolon, and re-casing a name that the error message quotes when a given CREATE TABLE spells
   * it differently.
   */
  private def sqlFix(in: JsonNode): Map[String, Any] = {
    val query = text(in, "sql_query").linesIterator.filterNot(_.trim.startsWith("--")).mkString("\n").trim
    val error = text(in, "error_message")
    // Identifiers the schema knows, to fix wrongly cased or quoted names quoted in the error
    val known = texts(in, "create_table_statements").flatMap { ddl =>
      val (t, cols) = parseCreateTable(ddl)
      t :: t.split('.').toList ::: cols.map(_._1)
    }
    val quoted = """['"`]([^'"`]+)['"`]""".r.findAllMatchIn(error).map(_.group(1)).toList.distinct
    val fixes = quoted.flatMap(q => known.find(k => k.equalsIgnoreCase(q) && k != q).map(q -> _))
    val fixed = fixes.foldLeft(query.stripSuffix(";").trim) { case (sql, (from, to)) => sql.replace(from, to) }
    val mods =
      (if (query.trim.endsWith(";")) List("Removed the trailing semicolon") else Nil) :::
        fixes.map { case (from, to) => s"Replaced $from with $to" } :::
        List(s"Checked against the error: $error")
    Map("corrected_query" -> fixed, "modifications" -> mods)
  }

  private def explain(in: JsonNode): String = {
    val query = text(in, "sql_query")
    val tables = Tables.findAllMatchIn(query).map(_.group(1)).toList.distinct
    val schemas = texts(in, "create_table_statements")
    val kind = query.trim.split("\\s+").headOption.getOrElse("").toUpperCase
    s"This $kind statement reads ${if (tables.isEmpty) "no table" else tables.mkString(", ")}" +
      s" (${schemas.size} table definition(s) given).\n" +
      query.linesIterator.map(_.trim).filter(_.nonEmpty).map(l => s"- $l").mkString("\n")
  }

  private def tableDesc(sample: String): Map[String, String] = {
    val lines = sample.linesIterator.map(_.trim).filter(_.nonEmpty).toList
    val header = lines.headOption.map(_.split("[,;\t|]").map(_.trim.replaceAll("[^\\w]", "")).filter(_.nonEmpty).toList)
      .getOrElse(Nil)
    val name = if (header.isEmpty) "sample" else header.take(3).mkString("_").toLowerCase
    Map(
      "table_name"        -> name,
      "table_description" -> s"Table of ${lines.size - 1 max 0} sample row(s) with column(s) ${header.mkString(", ")}"
    )
  }

  /** Streams the answer word by word as chunked text/plain. */
  private def stream(ex: HttpExchange, in: JsonNode, agent: Boolean): Unit = {
    val session = text(in, "session_id")
    val prompt = text(in, "prompt")
    val before = sessions.getOrDefault(session, Nil)
    sessions.put(session, before :+ prompt)
    val history = Option(in.get("history")).filter(_.isArray).map(_.size()).getOrElse(0)
    val where = List("section", "domain", "table").map(f => f -> text(in, f)).filter(_._2.nonEmpty)
      .map { case (k, v) => s"$k $v" }.mkString(", ")
    val content = text(in, "content")
    val schema = text(in, "schema_string")
    // The reply is fixed template text filled in from the request fields, with no model behind it.
    // A repeated request gives the same words except for the count of kept turns.
    val answer =
      (if (agent) List(s"Agent plan for: $prompt", "Step 1: read the request.", "Step 2: answer it.")
       else List(s"You asked: $prompt")) :::
        List(
          s"Model ${text(in, "user_model_name")}, ${history} earlier turn(s) sent, ${before.size} kept for session $session" +
            (if (where.nonEmpty) s", about $where." else ".")
        ) :::
        (if (schema.nonEmpty) List(s"Known tables:\n```sql\n$schema\n```") else Nil) :::
        (if (content.nonEmpty) List(s"Your content:\n```${if (content.contains("<<<yaml>>>")) "yaml" else "sql"}\n$content\n```")
         else Nil)
    ex.getResponseHeaders.set("Content-Type", "text/plain; charset=UTF-8")
    ex.sendResponseHeaders(200, 0) // chunked
    val out = ex.getResponseBody
    answer.mkString("\n\n").split("(?<= )").foreach { word =>
      out.write(word.getBytes(UTF_8))
      out.flush()
      Thread.sleep(5)
    }
    out.close()
  }
}
