/*
 * Serves GET and POST endpoints under "cli" that check a cli-key header, read a JSON array of
 * command-line arguments and act on the first argument. Both endpoints go through runCli, which
 * resolves the project root, remapping it to a mount directory inside Docker. It then hands the
 * arguments to SingleUserMainServer.run, registers the project, or for "load" runs an external
 * command and condenses its output. "bootstrap" and "init" also call registerOrRestoreProject,
 * which reuses a project found by id or root path or else creates one owned by the local admin
 * member.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{SessionData, SlkMember, SlkProject, SlkProjectAccess}
import ai.garmevik.api.services.{CompletionService, ProjectService, SlkProjectCreate}
import ai.garmevik.api.utils.Utils
import ai.garmevik.config.SparkEnv
import ai.garmevik.extract.JdbcDbUtils
import ai.garmevik.schema.handlers.StorageHandler
import ai.garmevik.serve.{Response, SingleUserMainServer}
import ai.garmevik.utils.{JsonSerializer, YamlSerde}
import better.files.File
import org.apache.hadoop.fs.Path
import sttp.tapir._
import sttp.tapir.json.jackson.TapirJackson.jsonBody

import java.util.UUID
import scala.util.{Failure, Success, Try}

class CliRoutes() extends SlkRoute {

  val service = new CompletionService()

  private val projectService = new ProjectService()

  lazy val serviceEndpoint = unsecureEndpoint.in("cli").tags(List("cli"))

  /**
   * POST takes its parameters from a JSON object body, while the GET endpoint below takes the same
   * keys from the query string.
   */
  val cliPost = serviceEndpoint.post
    .in(header[String]("cli-key"))
    .in(jsonBody[Map[String, String]].description("CLI parameters"))
    .out(plainBody[String])
    .out(statusCode)
    .serverLogic { case (cliKey, queryParams) =>
      // Any exception thrown in runCli is captured by its Try and becomes the endpoint's error
      // result.
      TryToFutureEither(runCli(queryParams, cliKey)).toFutureEither
    }

  val cliGet = serviceEndpoint.get
    .in(queryParams)
    .in(header[String]("cli-key"))
    .out(plainBody[String])
    .out(statusCode)
    .serverLogic { case (query, cliKey) =>
      TryToFutureEither(runCli(query.toMap, cliKey)).toFutureEither
    }

  import ai.garmevik.serve.SingleUserMainServer.{mapper => Mapper}

  private def runCli(
    queryMap: Map[String, String],
    cliKey: String
  ): Try[(String, sttp.model.StatusCode)] = {
    Try {
      // A mismatched key throws before any argument is read, so nothing runs with a wrong key.
      val apiCliKey = apiSettings.apiConfig.cliKey
      if (cliKey != apiCliKey) {
        throw new Exception(
          s"Invalid CLI_KEY $cliKey. Set the SL_API_CLI_KEY environment variable and the extension setting for the cli key to the same value."
        )
      }
      // ARGUMENTS must be a JSON string array, e.g. ["load","--domains","sales"] gives command
      // "load"; an empty array makes params(0) throw inside the Try.
      val params = queryMap
        .get("ARGUMENTS")
        .map(args => JsonSerializer.mapper.readValue(args, classOf[Array[String]]))
        .getOrElse(throw new Exception("No PARAMS found"))

      val command = params(0)

      // A missing ROOT and the literal string "None" both fall back to /tmp.
      val root = queryMap.get("ROOT") match {
        case None | Some("None") => "/tmp"
        case Some(root) =>
          File(root) match {
            case file if !file.exists() && Utils.isRunningInDocker =>
              Option(System.getenv("FILESTORE_MNT_DIR")) match {
                case None =>
                  throw new Exception(
                    s"Root path '$root' does not exist and FILESTORE_MNT_DIR is not set. Cannot resolve the mount directory. This is required when running Garmevik inside Docker."
                  )
                case Some(mntDir) =>
                  // Only used when the path is absent and the code runs in Docker, e.g. root
                  // "/home/u/projects/mnt/demo" with mntDir "/mnt" gives index 16 and "/mnt/demo".
                  val index = root.indexOf(mntDir)
                  if (index >= 0) {
                    // keep the path starting at the mount directory
                    root.substring(index)
                  } else {
                    throw new Exception(
                      s"Cannot map root path '$root' to mount directory '$mntDir'. The path does not contain the expected mount directory prefix. This is required when running Garmevik inside Docker."
                    )
                  }
              }
            case file => root
          }
      }
      // As with ROOT, the literal string "None" counts as no environment.
      val env = queryMap.get("ENV") match {
        case None          => None
        case Some("None")  => None
        case Some(other)   => Some(other)
      }
      val metadata = queryMap.get("METADATA")
      // SL_DUCKDB_MODE wins over SL_DUAL_MODE and the default is false; toBoolean throws on
      // anything but true or false in any case.
      val duckDbMode =
        queryMap
          .get("SL_DUCKDB_MODE")
          .orElse(queryMap.get("SL_DUAL_MODE"))
          .getOrElse("false")
          .toBoolean
      // An empty SL_DATABASE is treated as absent.
      val gcpProject =
        queryMap.get("SL_DATABASE").filter(_.nonEmpty)

      val queryIndex = params.indexOf("--query")

      println(s"ARGUMENTS=${params.toList}")
      println(s"HOST_ROOT=${queryMap.getOrElse("ROOT", "")}")
      println(s"ROOT=$root")
      println(s"METADATA=${metadata.getOrElse("metadata")}")
      println(s"ENV=$env")
      println(s"SL_DATABASE=$gcpProject")
      println(s"SL_DUCKDB_MODE=$duckDbMode")
      // Both names print the same value because one flag drives both modes.
      println(s"SL_DUAL_MODE=$duckDbMode")
        command match {
          case "bootstrap" =>
            val response = SingleUserMainServer.run(root, metadata, params, env, gcpProject, duckDbMode)
            println(response)
            // Registration happens after the run so the project is recorded against the
            // bootstrapped root.
            registerOrRestoreProject(root)
            (response, sttp.model.StatusCode.Ok)
          case "init" =>
            registerOrRestoreProject(root)
            val response = Mapper.writeValueAsString(Response(s"Project initialized at $root", 0))
            println(response)
            (response, sttp.model.StatusCode.Ok)
          case "load" =>
            // DuckDB mode forces SL_SPARK_NO_CATALOG to true; otherwise the process environment
            // value or false is passed.
            val envMap = Map(
              "SL_APP_TYPE"         -> SlkApiSettings.apiConfig.appType,
              "SL_SPARK_NO_CATALOG" -> (if (duckDbMode) "true" else sys.env.getOrElse("SL_SPARK_NO_CATALOG", "false")),
              "SL_DUCKDB_MODE"      -> duckDbMode.toString,
              "SL_ROOT"             -> root,
              "SL_API"              -> "true",
              "SL_DATABASE"         -> gcpProject.getOrElse(""),
              "SL_DUAL_MODE"        -> duckDbMode.toString
            ) ++ {
              env.map { e => Map("SL_ENV" -> e) }.getOrElse(Map.empty[String, String])
            }
            // With ++ the right-hand map wins, so these request values override core variables
            // sharing a key.
            val allEnvVars = SlkApiSettings.apiConfig.garmevikCore.coreEnvVarsMap ++ envMap
            logger.info(s"Environment variables: ${ai.garmevik.utils.Utils.obfuscate(allEnvVars).mkString(", ")}")
            // Closes the in-process Spark session and empties the DuckDB pool before the external
            // command runs.
            SparkEnv.closeSession()
            JdbcDbUtils.GarmevikConnectionPool().clearDuckdbPool()
            val outputDir = StorageHandler.localFile(new Path(new Path(root), "output"))
            outputDir.createDirectoryIfNotExists()
            // Takes the argument after --domains, or "__ignore__" when the flag is absent; a
            // trailing --domains makes params(n + 1) throw.
            val domainName = params.indexWhere(_ == "--domains") match {
              case -1 => "__ignore__"
              case n  => params(n + 1)
            }
            val tableName = params.indexWhere(_ == "--tables") match {
              case -1 => "__ignore__"
              case n  => params(n + 1)
            }
            // Log names combine both values, e.g. "sales.__ignore__.err.log" when only --domains
            // is given.
            val errFile = outputDir / s"$domainName.$tableName.err.log"
            val outFile = outputDir / s"$domainName.$tableName.out.log"
            // Falls back to "garmevik" on the PATH when no core path is configured, then appends
            // the arguments joined by spaces.
            val cmdLine = SlkApiSettings.apiConfig.garmevikCore.path.getOrElse(
              "garmevik"
            ) + " " + params.mkString(" ")
            val runResult = ai.garmevik.utils.Utils.runCommand(cmdLine, allEnvVars, outFile, errFile)
            logger.info(s"Err file: ${errFile.pathAsString}")
            logger.info(s"Output file: ${outFile.pathAsString}")
            // Missing log files read as empty strings so the error message below can still be
            // built.
            val errData = if (errFile.exists) errFile.contentAsString else ""
            val outData = if (outFile.exists) outFile.contentAsString else ""
            runResult match {
              case Success(commandOutput) =>
                // A nonzero exit fails the request with the error log followed by the output log.
                if (commandOutput.exit != 0) {
                  throw new Exception(s"$errData\n$outData")
                }
                val response =
                  // Output containing "IngestionCounters:" is parsed as JSON, e.g.
                  // {"inputCount":10,"acceptedCount":8,"rejectedCount":2} becomes lines "Input
                  // records: 10", "Accepted: 8", "Rejected: 2"; otherwise the text after ">>>>>>"
                  // is used, or the whole output.
                  outData.indexOf("IngestionCounters:") match {
                    case -1 =>
                      outData.indexOf(">>>>>>") match {
                        case -1 =>
                          outData
                        case index =>
                          outData.substring(index + ">>>>>>".length)
                      }
                    case index =>
                      val json = outData.substring(index + "IngestionCounters:".length)
                      val map = Mapper.readValue(json, classOf[Map[String, Any]])
                      s"""
                         |Input records: ${map("inputCount")}
                         |Accepted: ${map("acceptedCount")}
                         |Rejected: ${map("rejectedCount")}
                         |""".stripMargin
                  }
                val jsonResponse = Mapper.writeValueAsString(Response(response.trim, 0))
                println(jsonResponse)
                (jsonResponse, sttp.model.StatusCode.Ok)
              // Rethrowing lets the surrounding Try turn a failure to start the command into an
              // error response.
              case Failure(e) =>
                throw e
            }
          // Any other command, including an empty string, goes straight to
          // SingleUserMainServer.run with no project registration.
          case _ =>
            val response = SingleUserMainServer.run(root, metadata, params, env, gcpProject, duckDbMode)
            println(response)
            (response, sttp.model.StatusCode.Ok)
        }
    }
  }

  private def registerOrRestoreProject(root: String): Unit = {
    val localUser = "admin@localhost.local"
    val member = SlkMember.byEmail(localUser) match {
      case Some(member) => member
      case None =>
        throw new Exception(s"The member $localUser doesn't exist.")
    }
    val session = SessionData.build(
      "basic",
      scala.collection.immutable.Map("email" -> member.email)
    ).withMemberId(member.id)

    // The project name is the last segment of the root path.
    val projectName = File(root).name

    // A numeric SL_PROJECT_ID under env in metadata/env.sl.yml that matches a stored project is
    // used first; a missing or non-numeric id falls back to a lookup by root path.
    val existingProject = {
      val envFile = File(root) / "metadata" / "env.sl.yml"
      val envProject = if (envFile.exists) {
        val envDesc = YamlSerde.mapper.readTree(envFile.contentAsString)
        Option(envDesc.path("env").path("SL_PROJECT_ID").asText(null))
          .flatMap(id => Try(id.toLong).toOption)
          .flatMap(id => SlkProject.byId(id))
      } else None

      envProject.orElse(SlkProject.byExternalProject(root))
    }

    existingProject match {
      case Some(existingProject) =>
        logger.info(s"Project $projectName already registered with id ${existingProject.id}")
        // Stores the current root as the project's external path before restoring, so a moved
        // folder is found by path next time.
        SlkProject.updateExternalProject(existingProject.id, root)
        projectService.restoreExternalProject(
          session.currentUserId,
          existingProject.copy(external_project = Some(root)),
          root
        )(session.settings())
      case None =>
        // Id 0 marks a new record; the code is a fresh random UUID and the local admin gets ADMIN
        // access.
        val project = SlkProject(
          id = 0,
          code = UUID.randomUUID().toString,
          name = projectName,
          repository = "",
          description = "",
          pat = None,
          owner = session.currentUserId,
          owner_email = localUser,
          access = SlkProjectAccess.ADMIN,
          airflow_role = "DEV:OP,STAGING:OP,PROD:OP",
          external_project = Some(root)
        )
        val slkProject = SlkProjectCreate(
          project,
          pat = "",
          projectLocation = Some(root)
        )
        logger.info(s"Registering project $projectName at $root")
        projectService.create(
          session.currentUserId,
          session.email,
          slkProject,
          sampleZipProjectFile = None
        )(session.settings())
    }
  }

  /**
   * Both endpoints exposed, GET first.
   */
  lazy val routes = Seq(cliGet, cliPost)

}
