// Stand-in for the core library (ai.garmevik.job.ingest): options of a load run.
package ai.garmevik.job.ingest

case class LoadConfig(
  domains: List[String] = Nil,
  tables: List[String] = Nil,
  options: Map[String, String] = Map.empty,
  accessToken: Option[String] = None,
  test: Boolean = false,
  files: Option[List[String]] = None,
  scheduledDate: Option[String] = None,
  tags: List[String] = Nil,
  jobId: Option[String] = None
)
