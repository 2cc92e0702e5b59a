// Stand-in for the core library (ai.garmevik.lineage): diagrams built from the metadata the
// project holds — tables and their foreign keys, tasks and the tables their SQL reads, grants.
// With `json = true` and an output file, the diagram is written there as JSON.
package ai.garmevik.lineage

import ai.garmevik.config.Settings
import ai.garmevik.schema.handlers.{SchemaHandler, StorageHandler}
import ai.garmevik.schema.model.{AutoTaskInfo, DomainInfo, SchemaInfo}
import ai.garmevik.sql.SQLUtils
import ai.garmevik.utils.{JsonSerializer, YamlSerde}
import better.files.File

import scala.collection.mutable

object AutoTaskDependencies {
  case class DiagramAttribute(name: String, `type`: String, primaryKey: Boolean = false, foreignKey: Option[String] = None)
  case class DiagramItem(id: String, label: String, displayType: String, attributes: List[DiagramAttribute] = Nil)
  case class DiagramRelation(source: String, target: String, relationType: String)
  case class Diagram(items: List[DiagramItem], relations: List[DiagramRelation], diagramType: String)

  private[lineage] def write(diagram: Diagram, json: Boolean, outputFile: Option[File]): Diagram = {
    outputFile.foreach { f =>
      val text =
        if (json) JsonSerializer.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(diagram)
        else YamlSerde.mapper.writeValueAsString(diagram)
      f.parent.createDirectoryIfNotExists(createParents = true)
      f.overwrite(text)
    }
    diagram
  }

  private[lineage] def tableItem(domain: DomainInfo, table: SchemaInfo): DiagramItem =
    DiagramItem(
      s"${domain.finalName}.${table.finalName}",
      table.finalName,
      "table",
      table.attributes.map(a => DiagramAttribute(a.name, a.`type`, table.primaryKey.contains(a.name), a.foreignKey))
    )

  /** "domain.table.col" or "domain.table" -> "domain.table". */
  private[lineage] def fkTarget(fk: String): String = {
    val parts = fk.split('.')
    if (parts.length >= 3) parts.take(parts.length - 1).mkString(".") else fk
  }

  private[lineage] def matches(selection: String, id: String): Boolean =
    selection.equalsIgnoreCase(id) || id.toLowerCase.startsWith(selection.toLowerCase + ".")
}

import AutoTaskDependencies._

class TableDependencies(schemaHandler: SchemaHandler) {

  /** Tables (all, or the selected ones and, with `related`, those their foreign keys link) and
    * one relation per foreign key.
    */
  def relationsAsDiagram(config: TableDependenciesConfig): Diagram = {
    val all = schemaHandler.domains(reload = config.reload).flatMap(d => d.tables.map(t => tableItem(d, t)))
    val selected = config.tables.filter(_.nonEmpty) match {
      case Some(sel) => all.filter(i => sel.exists(matches(_, i.id)))
      case None      => all
    }
    def edges(items: List[DiagramItem]) = items.flatMap(i =>
      i.attributes.flatMap(_.foreignKey).map(fk => DiagramRelation(i.id, fkTarget(fk), "fk")))
    val items =
      if (!config.related || config.tables.isEmpty) selected
      else {
        val ids = selected.map(_.id).toSet
        val linked = edges(all).collect {
          case r if ids.contains(r.source) => r.target
          case r if ids.contains(r.target) => r.source
        }.toSet
        selected ++ all.filter(i => linked.contains(i.id) && !ids.contains(i.id))
      }
    val ids = items.map(_.id).toSet
    val diagram = Diagram(items, edges(items).filter(r => ids.contains(r.target)).distinct, "table")
    write(diagram, config.json, config.outputFile)
  }
}

class AutoTaskDependencies()(implicit settings: Settings, schemaHandler: SchemaHandler, storageHandler: StorageHandler) {

  private def fullName(t: AutoTaskInfo) = s"${t.domain}.${t.name}"

  /** Tasks (all, or the selected ones and the tasks they read from, transitively) with the tables
    * their SQL reads; relations go from each source to the task reading it.
    */
  def jobAsDiagram(config: AutoTaskDependenciesConfig): Diagram = {
    if (config.reload) schemaHandler.jobs(reload = true)
    val tasks = schemaHandler.tasks()
    val byOutput = tasks.map(t => s"${t.domain}.${t.table}".toLowerCase -> t).toMap
    val tables = schemaHandler.domains().flatMap(d => d.tables.map(t => (d, t)))
    def sources(t: AutoTaskInfo): List[String] =
      t.sql.map(sql => scala.util.Try(SQLUtils.extractTableNames(sql)).getOrElse(Nil)).getOrElse(Nil)
        .map(_.replaceAll("[`\"]", ""))
    val start = config.tasks.filter(_.nonEmpty) match {
      case Some(sel) => tasks.filter(t => sel.exists(s => matches(s, fullName(t))))
      case None      => tasks
    }
    val seen = mutable.LinkedHashMap.empty[String, AutoTaskInfo]
    var todo = start
    while (todo.nonEmpty) {
      val t = todo.head
      todo = todo.tail
      if (!seen.contains(fullName(t))) {
        seen.put(fullName(t), t)
        todo = todo ++ sources(t).flatMap(s => byOutput.get(s.toLowerCase).orElse(byOutput.find(_._1.endsWith("." + s.toLowerCase)).map(_._2)))
      }
    }
    val items = mutable.LinkedHashMap.empty[String, DiagramItem]
    val relations = seen.values.toList.flatMap { t =>
      items.put(fullName(t), DiagramItem(fullName(t), t.name, "task", t.attributes.map(a => DiagramAttribute(a.name, a.`type`))))
      sources(t).map { src =>
        val id = byOutput.get(src.toLowerCase).map(fullName).getOrElse {
          tables.find { case (d, tb) => matches(src, s"${d.finalName}.${tb.finalName}") || src.equalsIgnoreCase(tb.finalName) }
            .map { case (d, tb) => val i = tableItem(d, tb); items.getOrElseUpdate(i.id, i); i.id }
            .getOrElse { items.getOrElseUpdate(src, DiagramItem(src, src.split('.').last, "source")); src }
        }
        DiagramRelation(id, fullName(t), "reads")
      }
    }
    write(Diagram(items.values.toList, relations.distinct, "task"), config.json, config.outputFile)
  }
}

class AclDependencies(schemaHandler: SchemaHandler) {

  /** Tables (the selected ones, or all) and their grantees (filtered by `grantees` when given);
    * one relation per grant (ACL role, or `rls:<name>`).
    */
  def aclsAsDiagram(config: AclDependenciesConfig): Diagram = {
    val tables = schemaHandler.domains(reload = config.reload).flatMap(d => d.tables.map(t => (d, t)))
      .filter { case (d, t) => config.tables.isEmpty || config.tables.exists(matches(_, s"${d.finalName}.${t.finalName}")) }
    val grants = tables.flatMap { case (d, t) =>
      val id = s"${d.finalName}.${t.finalName}"
      t.acl.flatMap(a => a.grants.map(g => (g, id, a.role))) ++ t.rls.flatMap(r => r.grants.map(g => (g, id, s"rls:${r.name}")))
    }.filter { case (g, _, _) => config.grantees.isEmpty || config.grantees.exists(_.equalsIgnoreCase(g)) }
    val granted = grants.map(_._2).toSet
    val tableItems = tables.collect { case (d, t) if config.all || granted.contains(s"${d.finalName}.${t.finalName}") => tableItem(d, t) }
    val granteeItems = grants.map(_._1).distinct.map { g =>
      DiagramItem(g, g.split(":", 2).last, g.split(":", 2).head)
    }
    val diagram = Diagram(tableItems ++ granteeItems, grants.map { case (g, id, role) => DiagramRelation(g, id, role) }.distinct, "acl")
    write(diagram, config.json, config.outputFile)
  }
}

class AclExport(schemaHandler: SchemaHandler) {

  /** Writes the grants of every table as YAML: a list of {domain, table, acl, rls}. */
  def exportToFile(config: AclConfig): File = {
    val entries = schemaHandler.domains().flatMap { d =>
      d.tables.filter(t => t.acl.nonEmpty || t.rls.nonEmpty).map { t =>
        Map("domain" -> d.finalName, "table" -> t.finalName, "acl" -> t.acl, "rls" -> t.rls)
      }
    }
    val file = File(config.outputFile)
    file.overwrite(YamlSerde.mapper.writeValueAsString(Map("acl" -> entries)))
    file
  }
}
