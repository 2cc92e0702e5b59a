// Stand-in for the core library (ai.garmevik.migration): migrates a project's metadata files to
// the current format. The files this build writes are already in that format, so there is
// nothing to migrate.
package ai.garmevik.migration

import ai.garmevik.config.Settings

import scala.util.{Success, Try}

class ProjectMigrator(settings: Settings) {
  def this()(implicit settings: Settings, marker: ProjectMigrator.Marker = ProjectMigrator.Marker) =
    this(settings)

  def migrate(): Try[List[String]] = Success(Nil)
}

object ProjectMigrator {
  sealed trait Marker
  object Marker extends Marker
}
