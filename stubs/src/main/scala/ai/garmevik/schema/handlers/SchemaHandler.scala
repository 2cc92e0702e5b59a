// Stand-in for the core library (ai.garmevik.schema.handlers): reads and edits a project's metadata
// files (domains and tables under metadata/load, jobs and tasks under metadata/transform, externals,
// types, env files, DAG configs).
package ai.garmevik.schema.handlers

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.schema.model._
import ai.garmevik.schema.serde.Checks
import ai.garmevik.utils.{Utils, YamlSerde}
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.{ArrayNode, ObjectNode}
import org.apache.hadoop.fs.Path

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

case class DomainWithNameOnly(name: String, tables: List[String])

case class ValidateConfig(reload: Boolean = false)

class SchemaHandler(val storage: StorageHandler)(implicit val settings: Settings) {
  private val mapper = YamlSerde.mapper
  // Parsed domains and jobs, kept while the files of their folder are unchanged (see fingerprint).
  @volatile private var _domains: Option[(Int, List[DomainInfo])] = None
  @volatile private var _jobs: Option[(Int, List[AutoJobInfo])] = None

  private def fingerprint(dir: Path): Int =
    (storage.listDirectories(dir).map(_.toString),
     storage.list(dir, recursive = true).map(f => (f.path.toString, f.modificationInstant, f.fileSizeInBytes))).hashCode
  private val loadErrors = ListBuffer.empty[ValidationMessage]

  private def ymlFiles(dir: Path): List[Path] =
    storage.list(dir, ".sl.yml", recursive = false, sortByName = true).map(_.path)

  private def recordError(target: String, e: Throwable): Unit = loadErrors.synchronized {
    loadErrors += Checks.err(target, Option(e.getMessage).getOrElse(e.toString))
  }

  // ---------------------------------------------------------------- domains and tables

  private def loadDomain(dir: Path): DomainInfo = {
    val cfg = new Path(dir, "_config.sl.yml")
    val domain =
      if (storage.exists(cfg)) mapper.treeToValue(mapper.readTree(storage.read(cfg)), classOf[DomainInfo])
      else DomainInfo(dir.getName)
    val tables = ymlFiles(dir).filterNot(_.getName.startsWith("_")).flatMap { p =>
      Try(YamlSerde.deserializeYamlTables(storage.read(p), p.toString).map(_.table)) match {
        case Success(ts) => ts.map(t => if (t.name == null || t.name.isEmpty) t.copy(name = p.getName.stripSuffix(".sl.yml")) else t)
        case Failure(e)  => recordError(p.toString, e); Nil
      }
    }
    val name = Option(domain.name).filter(_.nonEmpty).getOrElse(dir.getName)
    domain.copy(name = name, tables = domain.tables ++ tables)
  }

  private def loadDomains(area: Path): List[DomainInfo] =
    storage.listDirectories(area).flatMap { d =>
      Try(loadDomain(d)) match {
        case Success(v) => List(v)
        case Failure(e) => recordError(d.toString, e); Nil
      }
    }

  def domains(domainNames: List[String] = Nil, tableNames: List[String] = Nil, reload: Boolean = false): List[DomainInfo] = {
    val fp = fingerprint(DatasetArea.load)
    if (reload || !_domains.exists(_._1 == fp)) _domains = Some(fp -> loadDomains(DatasetArea.load))
    _domains.get._2
      .filter(d => domainNames.isEmpty || domainNames.contains(d.name))
      .map { d =>
        if (tableNames.isEmpty) d
        else d.copy(tables = d.tables.filter(t => tableNames.contains(t.name) || tableNames.contains(s"${d.name}.${t.name}")))
      }
  }

  def externals(): List[DomainInfo] = loadDomains(DatasetArea.external)

  private def split(name: String): (String, String) = {
    val i = name.lastIndexOf('.')
    if (i <= 0) throw new IllegalArgumentException(s"Expected <domain>.<name>, got $name")
    (name.substring(0, i).split('.').last, name.substring(i + 1))
  }

  def table(name: String): Option[SchemaInfo] = {
    val (d, t) = split(name)
    domains().find(_.name.equalsIgnoreCase(d)).flatMap(_.tables.find(_.name.equalsIgnoreCase(t)))
  }

  def loadTableRef(fileName: String, isTable: Boolean, domainPath: Path): TableDesc = {
    val p = new Path(domainPath, fileName)
    YamlSerde.deserializeYamlTables(storage.read(p), p.toString).headOption
      .map(td => if (td.table.name == null || td.table.name.isEmpty) td.copy(table = td.table.copy(name = fileName.stripSuffix(".sl.yml"))) else td)
      .getOrElse(throw new Exception(s"No table in $p"))
  }

  def tableOnly(name: String): Try[TableDesc] = Try {
    val (d, t) = split(name)
    val domainPath = new Path(DatasetArea.load, d)
    if (storage.exists(new Path(domainPath, s"$t.sl.yml"))) loadTableRef(s"$t.sl.yml", isTable = true, domainPath)
    else table(name).map(TableDesc(1, _)).getOrElse(throw new Exception(s"Table $name not found"))
  }

  // ---------------------------------------------------------------- jobs and tasks

  private val sqlExtensions = List(".sql", ".sql.j2", ".py")

  private def loadTask(jobDir: Path, taskName: String, job: AutoJobInfo): AutoTaskInfo = {
    val yml = new Path(jobDir, s"$taskName.sl.yml")
    val base =
      if (storage.exists(yml)) YamlSerde.deserializeYamlTask(storage.read(yml), yml.toString)
      else AutoTaskInfo(taskName)
    val code = sqlExtensions.map(e => new Path(jobDir, taskName + e)).find(storage.exists)
    val withCode = code match {
      case Some(p) if p.getName.endsWith(".py") => base.copy(python = base.python.orElse(Some(p.toString)))
      case Some(p)                             => base.copy(sql = Some(storage.read(p))) // the SQL file wins
      case _                                   => base
    }
    withCode.copy(
      name = Option(withCode.name).filter(_.nonEmpty).getOrElse(taskName),
      domain = Option(withCode.domain).filter(_.nonEmpty).getOrElse(job.name),
      table = Option(withCode.table).filter(_.nonEmpty).getOrElse(taskName)
    )
  }

  private def loadJob(dir: Path): AutoJobInfo = {
    val cfg = new Path(dir, "_config.sl.yml")
    val job0 =
      if (storage.exists(cfg)) YamlSerde.deserializeYamlTransform(storage.read(cfg), cfg.toString).get
      else AutoJobInfo(dir.getName)
    val job = job0.copy(name = Option(job0.name).filter(_.nonEmpty).getOrElse(dir.getName))
    val files = storage.list(dir, recursive = false, sortByName = true).map(_.path.getName).filterNot(_.startsWith("_"))
    val taskNames = files.flatMap(f => (".sl.yml" :: sqlExtensions).find(f.endsWith).map(f.stripSuffix)).distinct
    val tasks = taskNames.flatMap { t =>
      Try(loadTask(dir, t, job)) match {
        case Success(v) => List(v)
        case Failure(e) => recordError(new Path(dir, t).toString, e); Nil
      }
    }
    job.copy(tasks = job.tasks ++ tasks)
  }

  def jobs(reload: Boolean = false): List[AutoJobInfo] = {
    val fp = fingerprint(DatasetArea.transform)
    if (reload || !_jobs.exists(_._1 == fp))
      _jobs = Some(fp -> storage.listDirectories(DatasetArea.transform).flatMap { d =>
        Try(loadJob(d)) match {
          case Success(v) => List(v)
          case Failure(e) => recordError(d.toString, e); Nil
        }
      })
    _jobs.get._2
  }

  def tasks(): List[AutoTaskInfo] = jobs().flatMap(_.tasks)

  def taskOnly(name: String): Try[AutoTaskInfo] = Try {
    val (j, t) = split(name)
    val jobDir = new Path(DatasetArea.transform, j)
    val exists = (".sl.yml" :: sqlExtensions).exists(e => storage.exists(new Path(jobDir, t + e)))
    if (!exists) throw new Exception(s"Task $name not found")
    val cfg = new Path(jobDir, "_config.sl.yml")
    val job = if (storage.exists(cfg)) YamlSerde.deserializeYamlTransform(storage.read(cfg), cfg.toString).get.copy(name = j) else AutoJobInfo(j)
    loadTask(jobDir, t, job)
  }

  def taskByFullName(name: String): Option[AutoTaskInfo] =
    tasks().find(t => s"${t.domain}.${t.name}".equalsIgnoreCase(name)).orElse(taskOnly(name).toOption)

  def tableAdded(domain: String, name: String): Unit = _domains = None
  def tableDeleted(domain: String, name: String): Unit = _domains = None
  def taskAdded(domain: String, name: String): Unit = _jobs = None
  def taskDeleted(domain: String, name: String): Unit = _jobs = None
  def taskUpdated(domain: String, name: String): Unit = _jobs = None

  def objectNames(): List[DomainWithNameOnly] = {
    val all = domains().map(d => d.name -> d.tables.map(_.name)) ++
      tasks().map(t => t.domain -> List(t.table)) ++
      externals().map(d => d.name -> d.tables.map(_.name))
    all.groupBy(_._1).toList.sortBy(_._1).map { case (d, l) => DomainWithNameOnly(d, l.flatMap(_._2).distinct.sorted) }
  }

  // ---------------------------------------------------------------- types and env

  val builtinTypes = List(
    Type("string", ".+", Some("string")),
    Type("variant", "(?s).*", Some("variant")),
    Type("int", "[-|\\+|0-9][0-9]*", Some("long")),
    Type("integer", "[-|\\+|0-9][0-9]*", Some("long")),
    Type("long", "[-|\\+|0-9][0-9]*", Some("long")),
    Type("short", "-?\\d+", Some("short")),
    Type("byte", ".", Some("byte")),
    Type("double", "[-+]?\\d*\\.?\\d+[Ee]?[-+]?\\d*", Some("double")),
    Type("decimal", "-?\\d*\\.{0,1}\\d+", Some("decimal")),
    Type("boolean", "(?i)true|yes|[y1]<-TF->(?i)false|no|[n0]", Some("boolean")),
    Type("date", "yyyy-MM-dd", Some("date")),
    Type("timestamp", "ISO_DATE_TIME", Some("timestamp")),
    Type("struct", ".*", Some("struct"))
  )

  /** Types of the metadata/types files (default.sl.yml first, later files override), over the built-in ones. */
  def types(): List[Type] = {
    val files = ymlFiles(DatasetArea.types).sortBy(p => if (p.getName == "default.sl.yml") "" else p.getName)
    val fromFiles = files.flatMap { p =>
      Try(mapper.treeToValue(mapper.readTree(storage.read(p)).path("types"), classOf[Array[Type]]).toList).toOption.flatMap(Option(_)).getOrElse(Nil)
    }
    (builtinTypes ++ fromFiles).reverse.distinctBy(_.name).reverse
  }

  def activeEnvVars(reload: Boolean = false, env: Option[String] = None, root: Option[String] = None): Map[String, String] =
    Settings.envVars(root.getOrElse(settings.appConfig.root), env.orElse(settings.envName), Some(settings.appConfig.datasets).filter(_.nonEmpty))

  // ---------------------------------------------------------------- validity and DAGs

  def checkValidity(config: ValidateConfig): Try[(List[ValidationMessage], Int)] = Try {
    // Always re-read, so that the files' parse errors are reported again.
    loadErrors.synchronized(loadErrors.clear())
    val ds = domains(reload = true)
    val js = jobs(reload = true)
    val domainMsgs = ds.flatMap(_.checkValidity(this).left.toOption.getOrElse(Nil))
    val jobMsgs = js.flatMap(_.checkValidity()(this, settings).left.toOption.getOrElse(Nil))
    val dupTables = ds.groupBy(_.name.toLowerCase).collect { case (n, l) if l.size > 1 => Checks.err("load", s"duplicate domain $n") }
    val typeMsgs = TypesInfo(1, types()).checkValidity().left.toOption.getOrElse(Nil)
    val dagMsgs = checkDagsValidity()._2.flatMap(_.left.toOption.getOrElse(Nil))
    val all = loadErrors.synchronized(loadErrors.toList) ++ domainMsgs ++ jobMsgs ++ dupTables ++ typeMsgs ++
      settings.appConfig.checkValidity(storage) ++ EnvDesc.checkValidity(storage) ++ dagMsgs
    (all, all.count(_.severity == Severity.Error))
  }

  def loadDagGenerationConfigs(b: Boolean): Map[String, DagInfo] =
    ymlFiles(DatasetArea.dags).flatMap { p =>
      YamlSerde.deserializeYamlDagConfig(storage.read(p), p.toString).toOption.map(p.getName.stripSuffix(".sl.yml") -> _)
    }.toMap

  private val orchestrators = List("airflow", "dagster", "snowflake")

  def orchestratorName(): Option[String] = {
    val configs = loadDagGenerationConfigs(true)
    val refs = settings.appConfig.dagRef.values.toList
    val selected = if (refs.nonEmpty) configs.filter { case (n, _) => refs.contains(n) } else configs
    selected.toList.sortBy(_._1).flatMap { case (n, d) => List(n, d.template) }
      .flatMap(s => orchestrators.find(o => s.toLowerCase.contains(o))).headOption
  }

  def checkDagsValidity(): (Option[String], List[Either[List[ValidationMessage], Boolean]]) = {
    val configs = ymlFiles(DatasetArea.dags).map { p =>
      YamlSerde.deserializeYamlDagConfig(storage.read(p), p.toString) match {
        case Success(d) => d.checkValidity() match { case Nil => Right(true); case l => Left(l) }
        case Failure(e) => Left(List(Checks.err(s"dag ${p.getName}", Option(e.getMessage).getOrElse(e.toString))))
      }
    }
    val refMsgs = settings.appConfig.dagRef.toList.flatMap { case (k, v) =>
      if (storage.exists(new Path(DatasetArea.dags, s"$v.sl.yml"))) Nil
      else List(Checks.err(s"dagRef $k", s"DAG config $v not found in ${DatasetArea.dags}"))
    }
    (orchestratorName(), (if (refMsgs.nonEmpty) List(Left(refMsgs)) else Nil) ++ configs)
  }

  // ---------------------------------------------------------------- schedules

  private def ordered(l: List[ObjectSchedule], orderBy: Option[String]): List[ObjectSchedule] = orderBy.map(_.toLowerCase) match {
    case Some("cron")  => l.sortBy(_.cron.getOrElse(""))
    case Some("table") => l.sortBy(_.table)
    case _             => l.sortBy(o => (o.domain, o.table))
  }

  def tableSchedules(orderBy: Option[String]): List[ObjectSchedule] = ordered(
    domains().flatMap(d => d.tables.map(t => ObjectSchedule(d.name, t.name, t.mergedMetadata(d.metadata).schedule, t.comment, "table"))),
    orderBy
  )

  def taskSchedules(orderBy: Option[String]): List[ObjectSchedule] =
    ordered(tasks().map(t => ObjectSchedule(t.domain, t.name, t.schedule, t.comment, "task")), orderBy)

  def allSchedules(orderBy: Option[String]): List[ObjectSchedule] =
    ordered(tableSchedules(None) ++ taskSchedules(None), orderBy)

  // ---------------------------------------------------------------- YAML edits

  private def tablePath(domain: String, table: String) = new Path(new Path(DatasetArea.load, domain), s"$table.sl.yml")
  private def taskPath(job: String, task: String) = new Path(new Path(DatasetArea.transform, job), s"$task.sl.yml")

  /** Applies `f` to the object node of `name` in the file (under `key`, or in a `tables` list). */
  private def editYaml(path: Path, key: String, name: String, createIfMissing: Boolean = false)(f: ObjectNode => Unit): Unit = {
    val root =
      if (storage.exists(path)) mapper.readTree(storage.read(path)).asInstanceOf[ObjectNode]
      else if (createIfMissing) {
        val n = mapper.createObjectNode(); n.put("version", 1); n.putObject(key); n
      } else throw new Exception(s"$path not found")
    val target: ObjectNode =
      if (root.path(key).isObject) root.get(key).asInstanceOf[ObjectNode]
      else if (root.path("tables").isArray)
        root.get("tables").elements().asScala.collectFirst { case o: ObjectNode if o.path("name").asText() == name => o }
          .getOrElse(throw new Exception(s"$name not found in $path"))
      else root
    f(target)
    storage.write(mapper.writeValueAsString(root), path)
  }

  private def setOrRemove(node: ObjectNode, field: String, value: Option[String]): Unit =
    value.filter(_.nonEmpty) match {
      case Some(v) => node.put(field, v)
      case None    => node.remove(field)
    }

  private def strings(l: List[String]): ArrayNode = {
    val a = mapper.createArrayNode(); l.foreach(a.add); a
  }

  private def attributeNode(node: ObjectNode, column: String): Option[ObjectNode] =
    Option(node.get("attributes")).toList.flatMap(_.elements().asScala).collectFirst {
      case o: ObjectNode if o.path("name").asText() == column => o
    }

  def updateTableSchedule(o: ObjectSchedule): Unit = {
    editYaml(tablePath(o.domain, o.table), "table", o.table) { t =>
      val meta = if (t.path("metadata").isObject) t.get("metadata").asInstanceOf[ObjectNode] else t.putObject("metadata")
      setOrRemove(meta, "schedule", o.cron)
    }
    tableAdded(o.domain, o.table)
  }

  def updateTaskSchedule(o: ObjectSchedule): Unit = {
    taskOnly(s"${o.domain}.${o.table}").get
    editYaml(taskPath(o.domain, o.table), "task", o.table, createIfMissing = true)(t => setOrRemove(t, "schedule", o.cron))
    taskUpdated(o.domain, o.table)
  }

  def setTablePK(domain: String, table: String, cols: List[String]): Try[Unit] = Try {
    editYaml(tablePath(domain, table), "table", table)(_.set[JsonNode]("primaryKey", strings(cols)))
    tableAdded(domain, table)
  }

  def deleteTablePK(domain: String, table: String): Try[Unit] = Try {
    editYaml(tablePath(domain, table), "table", table)(_.remove("primaryKey"))
    tableAdded(domain, table)
  }

  def setTableFK(domain: String, table: String, col: String, targetDomain: String, targetTable: String, targetCol: String): Try[Unit] = Try {
    editYaml(tablePath(domain, table), "table", table) { t =>
      val a = attributeNode(t, col).getOrElse(throw new Exception(s"Attribute $col not found in $domain.$table"))
      a.put("foreignKey", s"$targetDomain.$targetTable.$targetCol")
    }
    tableAdded(domain, table)
  }

  def deleteTableFK(domain: String, table: String, col: String): Try[Unit] = Try {
    editYaml(tablePath(domain, table), "table", table) { t =>
      attributeNode(t, col).getOrElse(throw new Exception(s"Attribute $col not found in $domain.$table")).remove("foreignKey")
    }
    tableAdded(domain, table)
  }

  def setTaskPK(job: String, task: String, pk: List[String]): Try[Unit] = Try {
    editYaml(taskPath(job, task), "task", task, createIfMissing = true)(_.set[JsonNode]("primaryKey", strings(pk)))
    taskUpdated(job, task)
  }

  /** Adds or updates an attribute of a table (or else of a task); returns the file written. */
  def upsertAttribute(domain: String, table: String, column: String, typ: String, comment: Option[String]): String = {
    val name = table.split('.').last
    val (path, key) =
      if (storage.exists(tablePath(domain, name))) (tablePath(domain, name), "table")
      else (taskPath(domain, name), "task")
    editYaml(path, key, name, createIfMissing = key == "task") { t =>
      val attrs = if (t.path("attributes").isArray) t.get("attributes").asInstanceOf[ArrayNode] else t.putArray("attributes")
      val a = attributeNode(t, column).getOrElse { val n = attrs.addObject(); n.put("name", column); n }
      a.put("type", typ)
      setOrRemove(a, "comment", comment)
    }
    _domains = None; _jobs = None
    path.toString
  }

  /** The task's declared attributes against the columns of its query (or `query`) on its run connection.
    * The SQL is used as written (no Jinja rendering, no macro expansion). */
  def syncPreviewSqlWithDb(name: String, query: Option[String], accessToken: Option[String]): List[(TableAttribute, AttributeStatus)] = {
    val task = taskOnly(name).get
    val sql = query.filter(_.trim.nonEmpty).orElse(task.sql).getOrElse(throw new Exception(s"Task $name has no SQL"))
    DbColumns.diff(task.attributes, DbColumns.ofQuery(task.getRunConnection(), Utils.substitute(sql, activeEnvVars())))
  }

  /** Writes the given attributes (all but removed ones) to the task's YAML and the SQL, if any, to its .sql file. */
  def syncApplySqlWithYaml(name: String, attrs: List[(TableAttribute, AttributeStatus)], sql: Option[String]): Unit = {
    val (job, task) = split(name)
    val kept = attrs.collect { case (a, s) if s != AttributeStatus.REMOVED => a }
    editYaml(taskPath(job, task), "task", task, createIfMissing = true)(_.set[JsonNode]("attributes", mapper.valueToTree[JsonNode](kept)))
    sql.foreach { s =>
      val jobDir = new Path(DatasetArea.transform, job)
      val target = sqlExtensions.map(e => new Path(jobDir, task + e)).find(p => storage.exists(p) && !p.getName.endsWith(".py"))
        .getOrElse(new Path(jobDir, s"$task.sql"))
      storage.write(s, target)
    }
    taskUpdated(job, task)
  }

  /** `CREATE TABLE` statements of the known tables (and tasks) that the SQL reads. */
  def dependenciesAsSchemaString(sql: String): List[String] = {
    val refs = "(?i)\\b(?:from|join)\\s+([`\"\\w.]+)".r.findAllMatchIn(sql).map(_.group(1).replaceAll("[`\"]", "")).toList.distinct
    val known: List[(String, List[TableAttribute])] =
      domains().flatMap(d => d.tables.map(t => s"${d.finalName}.${t.finalName}" -> t.attributes)) ++
        tasks().map(t => s"${t.domain}.${t.table}" -> t.attributes)
    refs.flatMap { r =>
      known.find { case (n, _) => n.equalsIgnoreCase(r) || r.toLowerCase.endsWith("." + n.toLowerCase) }.map { case (n, attrs) =>
        s"CREATE TABLE $n (${attrs.map(a => s"${a.name} ${a.`type`}").mkString(", ")});"
      }
    }.distinct
  }
}
