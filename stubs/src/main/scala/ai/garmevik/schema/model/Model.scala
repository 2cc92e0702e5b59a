// Stand-in for the core library (ai.garmevik.schema.model): the metadata model of a project
// (domains, tables, tasks, jobs, types, env, refs, DAG configs) as read from and written to its
// YAML files, with light validity checks.
package ai.garmevik.schema.model

import ai.garmevik.config.Settings
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.schema.handlers.{SchemaHandler, StorageHandler}
import ai.garmevik.schema.serde.{Checks, PatternDeser, PatternSer, Unwrapping}
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonSerialize}

import java.util.regex.Pattern
import scala.util.Try

case class ValidationMessage(severity: Severity, target: String, message: String) {
  override def toString: String = s"[$severity] $target: $message"
}

case class Sink(connectionRef: Option[String] = None, options: Option[Map[String, String]] = None)

case class Metadata(
  format: Option[Format] = None,
  encoding: Option[String] = None,
  multiline: Option[Boolean] = None,
  array: Option[Boolean] = None,
  withHeader: Option[Boolean] = None,
  separator: Option[String] = None,
  quote: Option[String] = None,
  escape: Option[String] = None,
  directory: Option[String] = None,
  ack: Option[String] = None,
  options: Option[Map[String, String]] = None,
  emptyIsNull: Option[Boolean] = None,
  dagRef: Option[String] = None,
  schedule: Option[String] = None,
  sink: Option[Sink] = None
) {
  def resolveFormat(): Format = format.getOrElse(Format.DSV)

  /** This metadata with every unset field taken from `parent`. */
  def orElse(parent: Metadata): Metadata = Metadata(
    format.orElse(parent.format), encoding.orElse(parent.encoding), multiline.orElse(parent.multiline),
    array.orElse(parent.array), withHeader.orElse(parent.withHeader), separator.orElse(parent.separator),
    quote.orElse(parent.quote), escape.orElse(parent.escape), directory.orElse(parent.directory),
    ack.orElse(parent.ack), options.orElse(parent.options), emptyIsNull.orElse(parent.emptyIsNull),
    dagRef.orElse(parent.dagRef), schedule.orElse(parent.schedule), sink.orElse(parent.sink)
  )

  def getSinkConnectionRef()(implicit settings: Settings): String =
    sink.flatMap(_.connectionRef).filter(_.nonEmpty).getOrElse(settings.appConfig.connectionRef)

  def getSinkConnection()(implicit settings: Settings): ConnectionInfo =
    settings.appConfig.connection(getSinkConnectionRef())
      .getOrElse(throw new Exception(s"Connection ${getSinkConnectionRef()} not found"))
}

case class TableAttribute(
  name: String,
  `type`: String = "string",
  array: Option[Boolean] = None,
  required: Option[Boolean] = None,
  privacy: Option[String] = None,
  comment: Option[String] = None,
  rename: Option[String] = None,
  sample: Option[String] = None,
  default: Option[String] = None,
  script: Option[String] = None,
  foreignKey: Option[String] = None,
  ignore: Option[Boolean] = None,
  attributes: List[TableAttribute] = Nil
) {
  @JsonIgnore def isDeep(): Boolean = attributes.nonEmpty
}

case class AccessControlEntry(role: String, grants: List[String] = Nil, name: Option[String] = None)

case class RowLevelSecurity(name: String, predicate: Option[String] = None, grants: List[String] = Nil, description: Option[String] = None)

@JsonDeserialize(using = classOf[SchemaInfo.Deser])
case class SchemaInfo(
  name: String = "",
  @JsonSerialize(using = classOf[PatternSer]) @JsonDeserialize(using = classOf[PatternDeser])
  pattern: Pattern = Pattern.compile(".*"),
  attributes: List[TableAttribute] = Nil,
  metadata: Option[Metadata] = None,
  comment: Option[String] = None,
  presql: List[String] = Nil,
  postsql: List[String] = Nil,
  tags: Set[String] = Set.empty,
  rls: List[RowLevelSecurity] = Nil,
  expectations: List[String] = Nil,
  primaryKey: List[String] = Nil,
  acl: List[AccessControlEntry] = Nil,
  rename: Option[String] = None,
  sample: Option[String] = None
) {
  @JsonIgnore def finalName: String = rename.filter(_.nonEmpty).getOrElse(name)
  @JsonIgnore def isDeep(): Boolean = attributes.exists(_.isDeep())

  def mergedMetadata(domainMetadata: Option[Metadata]): Metadata =
    (metadata, domainMetadata) match {
      case (Some(t), Some(d)) => t.orElse(d)
      case (t, d)             => t.orElse(d).getOrElse(Metadata())
    }

  def checkValidity(domainName: String, schemaHandler: SchemaHandler): Either[List[ValidationMessage], Boolean] = {
    val settings = schemaHandler.settings
    val target = s"table $domainName.$name"
    val attrs = attributes.flatMap { a =>
      Checks.name(s"$target.${a.name}", a.name, "") ++
      (if (schemaHandler.types().exists(_.name == a.`type`) || a.`type` == "struct") Nil
       else List(Checks.warn(s"$target.${a.name}", s"unknown type ${a.`type`}")))
    }
    val dups = attributes.groupBy(_.name).collect { case (n, l) if l.size > 1 => Checks.err(target, s"duplicate attribute $n") }
    val pk = primaryKey.filterNot(k => attributes.exists(_.name == k)).map(k => Checks.err(target, s"primary key $k is not an attribute"))
    Checks.toEither(
      Checks.name(target, name, settings.appConfig.forceTablePattern) ++ Checks.regex(target, pattern.pattern()) ++
      attrs ++ dups ++ pk ++ Checks.connection(target, metadata.flatMap(_.sink).flatMap(_.connectionRef))(settings) ++
      Checks.cron(target, metadata.flatMap(_.schedule), settings.appConfig.schedulePresets)
    )
  }
}

object SchemaInfo { class Deser extends Unwrapping[SchemaInfo]("table", classOf[SchemaInfo]) }

case class TableDesc(version: Int, table: SchemaInfo)

@JsonDeserialize(using = classOf[DomainInfo.Deser])
case class DomainInfo(
  name: String = "",
  metadata: Option[Metadata] = None,
  tables: List[SchemaInfo] = Nil,
  comment: Option[String] = None,
  tags: Set[String] = Set.empty,
  rename: Option[String] = None,
  database: Option[String] = None
) {
  @JsonIgnore def finalName: String = rename.filter(_.nonEmpty).getOrElse(name)

  def checkValidity(schemaHandler: SchemaHandler)(implicit settings: Settings): Either[List[ValidationMessage], Boolean] = {
    val target = s"domain $name"
    val dups = tables.groupBy(_.name.toLowerCase).collect { case (n, l) if l.size > 1 => Checks.err(target, s"duplicate table $n") }
    val tableMsgs = tables.flatMap(t => t.checkValidity(name, schemaHandler).left.toOption.getOrElse(Nil))
    Checks.toEither(
      Checks.name(target, name, settings.appConfig.forceDomainPattern) ++ dups ++ tableMsgs ++
      Checks.connection(target, metadata.flatMap(_.sink).flatMap(_.connectionRef)) ++
      Checks.cron(target, metadata.flatMap(_.schedule), settings.appConfig.schedulePresets)
    )
  }
}

object DomainInfo { class Deser extends Unwrapping[DomainInfo]("load", classOf[DomainInfo]) }

@JsonDeserialize(using = classOf[AutoTaskInfo.Deser])
case class AutoTaskInfo(
  name: String = "",
  sql: Option[String] = None,
  database: Option[String] = None,
  domain: String = "",
  table: String = "",
  presql: List[String] = Nil,
  postsql: List[String] = Nil,
  sink: Option[Sink] = None,
  rls: List[RowLevelSecurity] = Nil,
  expectations: List[String] = Nil,
  acl: List[AccessControlEntry] = Nil,
  comment: Option[String] = None,
  tags: Set[String] = Set.empty,
  schedule: Option[String] = None,
  dagRef: Option[String] = None,
  parseSQL: Option[Boolean] = None,
  attributes: List[TableAttribute] = Nil,
  primaryKey: List[String] = Nil,
  python: Option[String] = None,
  connectionRef: Option[String] = None,
  _auditTableName: Option[String] = None
) {
  /** Where the result is written: the sink's connection, else the task's, else the default. */
  def getSinkConnectionRef()(implicit settings: Settings): String =
    sink.flatMap(_.connectionRef).orElse(connectionRef).filter(_.nonEmpty).getOrElse(settings.appConfig.connectionRef)

  /** Where the query runs: the task's connection, else the default. */
  def getRunConnectionRef()(implicit settings: Settings): String =
    connectionRef.filter(_.nonEmpty).getOrElse(settings.appConfig.connectionRef)

  def getRunConnectionRef(settings: Settings)(implicit d: DummyImplicit): String = getRunConnectionRef()(settings)

  private def conn(ref: String)(implicit settings: Settings): ConnectionInfo =
    settings.appConfig.connection(ref).getOrElse(throw new Exception(s"Connection $ref not found"))

  def getRunConnection()(implicit settings: Settings): ConnectionInfo = conn(getRunConnectionRef())
  def getSinkConnection()(implicit settings: Settings): ConnectionInfo = conn(getSinkConnectionRef())

  def getRunEngine()(implicit settings: Settings): Engine = {
    val c = getRunConnection()
    if (c.isBigQuery()) Engine.BQ else if (c.isJdbcUrl()) Engine.JDBC else Engine.SPARK
  }

  def checkValidity(implicit settings: Settings): Either[List[ValidationMessage], Boolean] = {
    val target = s"task $domain.$name"
    Checks.toEither(
      Checks.name(target, name, settings.appConfig.forceTaskPattern) ++
      Checks.connection(target, connectionRef) ++ Checks.connection(target, sink.flatMap(_.connectionRef)) ++
      Checks.cron(target, schedule, settings.appConfig.schedulePresets) ++
      primaryKey.filter(_ => attributes.nonEmpty).filterNot(k => attributes.exists(_.name == k))
        .map(k => Checks.err(target, s"primary key $k is not an attribute"))
    )
  }

  /** The declared attributes against the columns of the task's table on its sink connection. */
  def diffYamlAttributesWithDB(accessToken: Option[String])(implicit settings: Settings): List[(TableAttribute, AttributeStatus)] =
    ai.garmevik.schema.handlers.DbColumns.diff(attributes, ai.garmevik.schema.handlers.DbColumns.ofTable(getSinkConnection(), domain, table))
}

object AutoTaskInfo { class Deser extends Unwrapping[AutoTaskInfo]("task", classOf[AutoTaskInfo]) }

@JsonDeserialize(using = classOf[AutoJobInfo.Deser])
case class AutoJobInfo(
  name: String = "",
  tasks: List[AutoTaskInfo] = Nil,
  comment: Option[String] = None
) {
  def checkValidity()(implicit schemaHandler: SchemaHandler, settings: Settings): Either[List[ValidationMessage], Boolean] = {
    val target = s"job $name"
    val taskMsgs = tasks.flatMap(t => t.copy(domain = Option(t.domain).filter(_.nonEmpty).getOrElse(name)).checkValidity.left.toOption.getOrElse(Nil))
    Checks.toEither(Checks.name(target, name, settings.appConfig.forceJobPattern) ++ taskMsgs)
  }
}

object AutoJobInfo { class Deser extends Unwrapping[AutoJobInfo]("transform", classOf[AutoJobInfo]) }

case class EnvDesc(version: Int = 1, env: Map[String, String] = Map.empty)

object EnvDesc {
  /** Generic so that `EnvDesc(Map.empty)` (a `Map[Nothing, Nothing]`) resolves against this overload. */
  def apply[K <: String, V <: String](env: Map[K, V]): EnvDesc = new EnvDesc(1, env.asInstanceOf[Map[String, String]])

  /** Checks every env file of the project's metadata folder: readable YAML with an `env` map. */
  def checkValidity(storage: StorageHandler)(implicit settings: Settings): List[ValidationMessage] = {
    val folder = ai.garmevik.config.DatasetArea.metadata
    storage.list(folder, ".sl.yml", recursive = false)
      .map(_.path)
      .filter(p => p.getName == "env.sl.yml" || p.getName.startsWith("env."))
      .flatMap { p =>
        Try(ai.garmevik.utils.YamlSerde.deserializeYamlEnvConfig(storage.read(p), p.toString)).failed.toOption
          .map(e => Checks.err(s"env ${p.getName}", Option(e.getMessage).getOrElse(e.toString)))
      }
  }
}

case class RefInput(table: String, domain: Option[String] = None, database: Option[String] = None)
case class RefOutput(table: String, domain: String, database: String)
case class Ref(input: RefInput, output: RefOutput)
case class RefDesc(version: Int = 1, refs: List[Ref] = Nil)

case class Type(
  name: String,
  pattern: String = ".+",
  primitiveType: Option[String] = None,
  zone: Option[String] = None,
  sample: Option[String] = None,
  comment: Option[String] = None,
  ddlMapping: Option[Map[String, String]] = None
)

case class TypesInfo(version: Int = 1, types: List[Type] = Nil) {
  def checkValidity(): Either[List[ValidationMessage], Boolean] = {
    val dups = types.groupBy(_.name).collect { case (n, l) if l.size > 1 => Checks.err("types", s"duplicate type $n") }
    Checks.toEither(types.flatMap(t => Checks.name(s"type ${t.name}", t.name, "") ++ Checks.regex(s"type ${t.name}", t.pattern)) ++ dups)
  }
}

@JsonDeserialize(using = classOf[DagInfo.Deser])
case class DagInfo(comment: String = "", template: String, filename: String, options: Map[String, String] = Map.empty) {
  def checkValidity()(implicit settings: Settings): List[ValidationMessage] = {
    val target = s"dag $filename"
    val tpl = if (template == null || template.isEmpty) List(Checks.err(target, "template is empty")) else Nil
    val file = if (filename == null || filename.isEmpty) List(Checks.err(target, "filename is empty")) else Nil
    tpl ++ file
  }
}

object DagInfo { class Deser extends Unwrapping[DagInfo]("dag", classOf[DagInfo]) }

case class ObjectSchedule(domain: String, table: String, cron: Option[String], comment: Option[String] = None, typ: String)

case class JDBCTable(name: String, columns: List[String] = Nil, sql: Option[String] = None)

case class JDBCSchema(
  catalog: Option[String] = None,
  schema: String = "",
  tableRemarks: Option[String] = None,
  columnRemarks: Option[String] = None,
  tables: List[JDBCTable] = Nil,
  tableTypes: List[String] = List("TABLE")
)
