/*
 * Declares the tapir endpoints of the tables API. They read table configs as YAML or JSON; create,
 * rename, validate and delete them; set and remove primary and foreign keys; infer a config from
 * an uploaded sample; and list, count and move the files in a domain's landing areas. Each handler
 * receives its inputs as a tuple in the order of its .in calls, builds Settings from the session
 * and calls SchemaService. toFutureEither turns the service's Try into the body or an
 * ErrorMessage. The routes that write, upsert and inference, check the user's disk quota first.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.SchemaService
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.schema.model.{SchemaInfo, Severity, ValidationMessage}
import better.files.File
import com.fasterxml.jackson.databind.JsonNode
import org.apache.hadoop.fs.Path
import org.apache.pekko.actor.ActorSystem
import sttp.model.StatusCode
import sttp.tapir._
import sttp.tapir.generic.auto._
import sttp.tapir.json.jackson.TapirJackson._

import scala.util.Try

class SchemaRoutes(settings: SlkApiSettings, actorSystem: ActorSystem) extends SlkRoute {

  val service: SchemaService = new SchemaService()

  /**
   * Every table endpoint sits under "tables" behind the secure endpoint and is grouped under the
   * "Tables" tag.
   */
  val endpoint = secureEndpoint.in("tables").withTag("Tables")

  /**
   * An explicit Schema for Severity in implicit scope, used when tapir derives the schema of the
   * ValidationMessage list returned by validateRoute.
   */
  implicit val implicitSeverity: Schema[Severity] = Schema.derived[Severity]

  val namesRoute =
    endpoint.get
      .in("names")
      .in(path[String]("domain").description("Domain name"))
      .out(jsonBody[List[String]])
      .description("Returns the names of the tables of a domain")
      .serverLogic { session => domain =>
        // The domain whose table names are listed comes from the path.
        service.names(domain)(session.settings()).toFutureEither
      }

  val yamlByNameRoute =
    endpoint.get
      .in("source")
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Table name"))
      .out(plainBody[String])
      .description("Returns the table config in YAML format")
      .serverLogic { session => input =>
        val (domain, table) = input
        service.loadAsYaml(domain, table)(session.settings()).toFutureEither
      }

  val dictByNameRoute =
    endpoint.get
      .in("dict")
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Table name"))
      .out(jsonBody[JsonNode])
      .description("Returns the table config in JSON format")
      .serverLogic { session => input =>
        val (domain, table) = input
        // The outer Try catches an exception thrown before loadAsDict returns its own Try. The
        // result is then round-tripped through jsonMapper into a JsonNode.
        Try(service.loadAsDict(domain, table)(session.settings())).flatten
          .map(it => SlkApiSettings.jsonMapper.readTree(SlkApiSettings.jsonMapper.writeValueAsString(it)))
          .toFutureEither
      }

  val formatsRoute =
    endpoint.get
      .in("formats")
      .out(jsonBody[List[String]])
      .description("Returns the supported file formats")
      .serverLogic { session => _ =>
        service.formats()(session.settings()).toFutureEither
      }

  val inferSchemaRoute =
    endpoint.post
      .in("infer")
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Table name"))
      .in(query[Option[String]]("pattern").description("File name pattern, inferred from the file name if absent"))
      .in(query[Option[String]]("comment").description("Table description"))
      .in(query[Option[Boolean]]("withHeader").description("The sample has a header line"))
      .in(query[Option[String]]("format").description("File format, inferred if absent"))
      .in(query[Option[Boolean]]("variant").description("Keep semi-structured data as a variant column"))
      .in(multipartBody[MultipartData])
      .out(plainBody[String])
      .description(
        "Infers the table config from an uploaded sample file, saves it in the domain and returns it in YAML format"
      )
      .serverLogic { session => input =>
        // The eight inputs arrive as one tuple: two path segments, five optional query parameters
        // and the multipart form, in declaration order.
        val (domain, table, pattern, comment, withHeader, format, variant, data) = input
        // Checked before anything is inferred or written to storage.
        assertUserHasEnoughSpace(session.currentUserId())
        // Made implicit so that the storage handler calls in the map below get this session's
        // settings.
        implicit val settings: Settings = session.settings()
        // Inference works in a fresh temporary directory, which is removed further down.
        val tempDir = File.newTemporaryDirectory()
        // Absent options fall back to defaults: an empty pattern and comment, a header line
        // assumed present, and variant off. When no pattern is given, the uploaded part's file
        // name is passed so the pattern can be derived from it. For example, an upload named
        // orders.csv with no pattern passes the name orders.csv; when a pattern is given, no name
        // is passed.
        val result = Try(
          service.inferSchema(
            tempDir,
            domain,
            table,
            pattern.getOrElse(""),
            comment.getOrElse(""),
            "",
            withHeader.getOrElse(true),
            format,
            Some(data.file.body.toPath),
            variant.getOrElse(false),
            if (pattern.isDefined) None else data.file.fileName
          )
        ).flatten.map { file =>
          // The YAML is read from the returned file before the temporary directory is deleted
          // below.
          val content = file.contentAsString
          // The inferred table is added to the domain unless a table of that name exists.
          val tablePath = new Path(DatasetArea.load.toString + s"/$domain/$table.sl.yml")
          if (settings.storageHandler().exists(tablePath))
            throw new Exception(s"Table $domain.$table already exists")
          // Creates the domain's folder when this is its first table.
          settings.storageHandler().mkdirs(tablePath.getParent)
          settings.storageHandler().write(content, tablePath)
          content
        }
        // Runs after the Try has been evaluated, so the temporary directory and the uploaded
        // part's file are removed on success and failure alike. IO errors while deleting the
        // directory are ignored.
        tempDir.delete(swallowIOExceptions = true)
        data.file.body.delete()
        result.toFutureEither
      }

  val setPKRoute =
    endpoint.post
      .in("pk")
      .in(jsonBody[PKAddRequest])
      .description("Sets the primary key of a table")
      .serverLogic { session => request =>
        // domain, table and the key columns all come from the PKAddRequest JSON body.
        service.setTablePK(request.domain, request.table, request.columns)(session.settings()).toFutureEither
      }

  val deletePKRoute =
    endpoint.delete
      .in("pk")
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Table name"))
      .description("Removes the primary key of a table")
      .serverLogic { session => input =>
        val (domain, table) = input
        // Only domain and table identify the primary key to remove, since a table has at most this
        // one key here.
        service.deleteTablePK(domain, table)(session.settings()).toFutureEither
      }

  val setFKRoute =
    endpoint.post
      .in("fk")
      .in(jsonBody[FKAddRequest])
      .description("Sets a foreign key on a column of a table")
      .serverLogic { session => request =>
        // The column of domain.table is made to reference
        // foreignDomain.foreignTable.foreignColumn.
        service
          .setTableFK(
            request.domain,
            request.table,
            request.column,
            request.foreignDomain,
            request.foreignTable,
            request.foreignColumn
          )(session.settings())
          .toFutureEither
      }

  val deleteFKRoute =
    endpoint.delete
      .in("fk")
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Table name"))
      .in(path[String]("column").description("Column name"))
      .description("Removes the foreign key of a column")
      .serverLogic { session => input =>
        val (domain, table, column) = input
        // The foreign key to remove is identified by the column that holds it.
        service.deleteTableFK(domain, table, column)(session.settings()).toFutureEither
      }

  val validateRoute =
    endpoint.post
      .in("validate")
      .in(query[Option[String]]("domain").description("Domain name"))
      .in(jsonBody[SchemaInfo])
      .out(statusCode)
      .out(jsonBody[List[ValidationMessage]])
      .description("Check the validity of a table: 200 with no message, or 400 with the messages")
      .serverLogic { session => input =>
        // The domain is an optional query parameter and is passed on as an Option.
        val (domain, table) = input
        // Right becomes 200 with an empty list and Left becomes 400 with its messages. The Try
        // turns an exception thrown while checking into an ErrorMessage instead.
        Try(service.checkValidity(domain, table)(session.settings()) match {
          case Right(_)       => (StatusCode.Ok, Nil)
          case Left(messages) => (StatusCode.BadRequest, messages)
        }).toFutureEither
      }

  val enginesRoute =
    endpoint.get
      .in("engines")
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Table name"))
      .out(jsonBody[List[String]])
      .description("Returns the source format and the sink engine of a table")
      .serverLogic { session => input =>
        val (domain, table) = input
        // The (format, engine) pair becomes a two-element JSON array with the format first, so (f,
        // e) is sent as [f, e].
        service
          .engines(domain, table)(session.settings())
          .map { case (format, engine) => List(format, engine) }
          .toFutureEither
      }

  val supportsJsonRoute =
    endpoint.get
      .in("supports-json")
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Table name"))
      .out(jsonBody[Boolean])
      .description("Whether the sink engine of a table supports JSON columns")
      .serverLogic { session => input =>
        val (domain, table) = input
        // The answer is a bare JSON boolean.
        service.supportsJson(domain, table)(session.settings()).toFutureEither
      }

  val deleteRoute =
    endpoint.delete
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Table name"))
      .in(query[Option[Boolean]]("drop").description("Also drop the table in the database"))
      .out(jsonBody[Boolean])
      .description("Deletes a table config")
      .serverLogic { session => input =>
        // When the drop parameter is absent it counts as false, so only the config is deleted. The
        // session's data branch is passed along to the service.
        val (domain, table, drop) = input
        service
          .delete(session.dataBranch(), domain, table, drop.getOrElse(false))(session.settings())
          .toFutureEither
      }

  val upsertRoute =
    endpoint.post
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Current name of the table, the new one is in the body"))
      .in(query[Boolean]("upsert").description("If true, overwrite any existing table with the same name"))
      .in(jsonBody[SchemaInfo].description("The table config"))
      .out(jsonBody[Boolean])
      .description("Creates or updates a table config")
      .serverLogic { session => input =>
        // oldTable from the path names the config to replace, while the SchemaInfo body carries
        // the table's new definition and name.
        val (domain, oldTable, upsert, table) = input
        // The quota check comes before the service writes the config.
        assertUserHasEnoughSpace(session.currentUserId())
        service.upsert(domain, oldTable, table, upsert)(session.settings()).toFutureEither
      }

  val renameRoute =
    endpoint.put
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("table").description("Table name"))
      .in(jsonBody[String].description("New name of the table"))
      .out(jsonBody[Boolean])
      .description("Renames a table")
      .serverLogic { session => input =>
        val (domain, table, newName) = input
        // The new name arrives as a JSON string in the body, not as a path segment.
        service.rename(domain, table, newName)(session.settings()).toFutureEither
      }

  val listFilesRoute =
    endpoint.get
      .in("files")
      .in(path[String]("domain").description("Domain name"))
      .in(path[String]("area").description("incoming, stage, ingesting, archive or unresolved"))
      .out(jsonBody[List[String]])
      .description("Returns the names of the files in a landing area of a domain")
      .serverLogic { session => input =>
        val (domain, area) = input
        // listFiles takes the area before the domain, the reverse of the path order. Each entry is
        // reduced to the last component of its path, the bare file name.
        service.listFiles(area, domain)(session.settings()).map(_.map(_.path.getName)).toFutureEither
      }

  /**
   * The literal "count" segment sits where listFilesRoute has its area segment. countFilesRoute
   * comes before listFilesRoute in routes, so under tapir's first-match routing
   * files/<domain>/count reaches this endpoint rather than being read as an area named count.
   */
  val countFilesRoute =
    endpoint.get
      .in("files")
      .in(path[String]("domain").description("Domain name"))
      .in("count")
      .out(jsonBody[Map[String, Int]])
      .description("Returns the number of files in each landing area of a domain")
      .serverLogic { session => domain =>
        service.countFiles(domain)(session.settings()).toFutureEither
      }

  val moveFileRoute =
    endpoint.post
      .in("files")
      .in(path[String]("domain").description("Domain name"))
      .in("move")
      .in(query[String]("from").description("Area the file is in"))
      .in(query[String]("to").description("Area to move the file to"))
      .in(query[String]("file").description("File name"))
      .out(jsonBody[Boolean])
      .description("Moves a file from one landing area of a domain to another")
      .serverLogic { session => input =>
        val (domain, from, to, file) = input
        implicit val settings: Settings = session.settings()
        // domainArea resolves each area name to its folder in the domain. The outer Try catches an
        // exception thrown by domainArea, or by moveFile before it returns, and flatten merges it
        // with moveFile's own Try.
        Try(service.moveFile(service.domainArea(from, domain), service.domainArea(to, domain), file)).flatten.toFutureEither
      }

  val tableFromFilenameRoute =
    endpoint.get
      .in("from-filename")
      .in(query[String]("filename").description("File name"))
      .out(jsonBody[Option[String]])
      .description("Returns domain.table of the first table whose pattern matches the file name")
      .serverLogic { session => filename =>
        // A matching (domain, table) pair is joined with a dot, so (sales, orders) gives
        // "sales.orders". No match gives an empty Option.
        service
          .tableFromFilename(filename)(session.settings())
          .map(_.map { case (domain, table) => s"$domain.$table" })
          .toFutureEither
      }

  /**
   * Collects the endpoints of this group. countFilesRoute must stay ahead of listFilesRoute, as
   * explained at its declaration.
   */
  val routes = Seq(
    namesRoute,
    yamlByNameRoute,
    dictByNameRoute,
    formatsRoute,
    inferSchemaRoute,
    setPKRoute,
    deletePKRoute,
    setFKRoute,
    deleteFKRoute,
    validateRoute,
    enginesRoute,
    supportsJsonRoute,
    countFilesRoute,
    listFilesRoute,
    moveFileRoute,
    tableFromFilenameRoute,
    deleteRoute,
    upsertRoute,
    renameRoute
  )
}
