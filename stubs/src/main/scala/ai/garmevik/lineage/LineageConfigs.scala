// Stand-in for the core library (ai.garmevik.lineage): configuration classes of the diagrams.
package ai.garmevik.lineage

import better.files.File

case class AclDependenciesConfig(
  grantees: List[String] = Nil,
  outputFile: Option[File] = None,
  reload: Boolean = false,
  json: Boolean = false,
  tables: List[String] = Nil,
  all: Boolean = false
)

case class TableDependenciesConfig(
  related: Boolean = false,
  reload: Boolean = false,
  outputFile: Option[File] = None,
  tables: Option[List[String]] = None,
  json: Boolean = false,
  all: Boolean = false
)

case class AutoTaskDependenciesConfig(
  tasks: Option[List[String]] = None,
  reload: Boolean = false,
  verbose: Boolean = false,
  outputFile: Option[File] = None,
  json: Boolean = false
)

case class ColLineageConfig(task: String, sql: Option[String] = None, accessToken: Option[String] = None)

case class AclConfig(outputFile: String = "")
