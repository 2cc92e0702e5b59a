/*
 * Builds Hadoop paths for the API. Per-project locations are joined under the configured projects
 * root as root/userId/projectId. The metadata, load, types, expectations, mapping and transform
 * locations come from DatasetArea through the implicit Settings, so they do not vary with user or
 * project. Worksheets, build, env and refs paths sit inside the metadata directory.
 */
package ai.garmevik.api.utils

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.config.{DatasetArea, Settings}
import org.apache.hadoop.fs.Path

object ProjectArea {

  /**
   * Read once when the object is first initialised; every per-project path below is built from it.
   */
  val projectsRoot = SlkApiSettings.apiConfig.projectsRoot

  def project(userId: Long, projectId: Long): Path = new Path(s"$projectsRoot/$userId/$projectId")

  def userRoot(userId: Long): Path = new Path(s"$projectsRoot/$userId")

  def duckdbPath(userId: Long, projectId: Long, name: String)(implicit
    settings: Settings
  ): Path = {
    // Adds the .db suffix only when it is missing, so "sales" and "sales.db" both give
    // root/7/3/datasets/sales.db for user 7, project 3.
    val dbName = if (name.endsWith(".db")) name else s"$name.db"
    val prj = ProjectArea.project(userId, projectId)
    new Path(new Path(prj, "datasets"), dbName)
  }

  def metadata(implicit settings: Settings): Path = DatasetArea.metadata

  def keys(implicit settings: Settings): Path = DatasetArea.keys

  def worksheets(implicit settings: Settings): Path =
    new Path(DatasetArea.metadata, "worksheets")

  def build(implicit settings: Settings): Path = new Path(DatasetArea.metadata, ".build")

  def load(implicit settings: Settings): Path = DatasetArea.load

  def types(implicit settings: Settings): Path = DatasetArea.types

  def expectations(implicit
    settings: Settings
  ): Path = DatasetArea.expectations

  def mapping(implicit settings: Settings): Path = DatasetArea.mapping

  def transform(implicit settings: Settings): Path = DatasetArea.transform

  def lineageDiagrams(userId: Long, projectId: Long)(implicit settings: Settings): Path =
    // Each diagram folder is a fixed subdirectory of diagrams under the project root.
    new Path(s"${ProjectArea.project(userId, projectId).toString}/diagrams/lineage")

  def aclDiagrams(userId: Long, projectId: Long)(implicit settings: Settings): Path =
    new Path(s"${ProjectArea.project(userId, projectId).toString}/diagrams/acls")

  def domainDiagrams(userId: Long, projectId: Long)(implicit settings: Settings): Path =
    new Path(s"${ProjectArea.project(userId, projectId).toString}/diagrams/domains")

  def taskDiagrams(userId: Long, projectId: Long)(implicit settings: Settings): Path =
    new Path(s"${ProjectArea.project(userId, projectId).toString}/diagrams/tasks")

  /**
   * Returns seven paths in a fixed order, with the project root first.
   */
  def areas(userId: Long, projectId: Long)(implicit settings: Settings): List[Path] = {
    List(
      project(userId, projectId),
      metadata,
      load,
      types,
      expectations,
      mapping,
      transform
    )
  }

  // An empty name or the literal "None" selects the default env file
  def env(name: String)(implicit settings: Settings): Path = {
    if (name.nonEmpty && name != "None")
      // A name of "dev" yields metadata/env.dev.sl.yml.
      new Path(metadata, s"env.$name.sl.yml")
    else
      new Path(metadata, s"env.sl.yml")
  }

  def refs(implicit settings: Settings): Path = {
    new Path(metadata, s"refs.sl.yml")
  }
}
