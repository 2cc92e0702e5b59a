// Stand-in for the core library (ai.garmevik.job.transform): options of a task run.
package ai.garmevik.job.transform

case class TransformConfig(
  name: String = "",
  compile: Boolean = false,
  accessToken: Option[String] = None,
  format: Boolean = false,
  scheduledDate: Option[String] = None,
  truncate: Boolean = false,
  interactive: Option[String] = None,
  recursive: Boolean = false,
  dryRun: Boolean = false,
  query: Option[String] = None,
  reload: Boolean = false,
  pageSize: Int = 1000,
  pageNumber: Int = 1,
  options: Map[String, String] = Map.empty
)
