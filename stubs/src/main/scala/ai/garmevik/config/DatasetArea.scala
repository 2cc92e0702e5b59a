// Stand-in for the core library (ai.garmevik.config): folders of a project (metadata tree under
// <root>/metadata, dataset areas under the datasets folder) and the Spark session hook.
package ai.garmevik.config

import org.apache.hadoop.fs.Path

object DatasetArea {
  private def abs(s: String): Path =
    new Path(java.nio.file.Paths.get(s).toAbsolutePath.normalize().toString)

  def metadata(implicit settings: Settings): Path = {
    val m = settings.appConfig.metadata
    abs(if (m.nonEmpty && !m.contains("{{")) m else s"${settings.appConfig.root}/metadata")
  }
  private def meta(sub: String)(implicit settings: Settings): Path = new Path(metadata, sub)

  def load(implicit settings: Settings): Path = meta("load")
  def transform(implicit settings: Settings): Path = meta("transform")
  def types(implicit settings: Settings): Path = meta("types")
  def expectations(implicit settings: Settings): Path = meta("expectations")
  def mapping(implicit settings: Settings): Path = meta("mapping")
  def macros(implicit settings: Settings): Path = meta("macros")
  def external(implicit settings: Settings): Path = meta("external")
  def extract(implicit settings: Settings): Path = meta("extract")
  def dags(implicit settings: Settings): Path = meta("dags")
  def keys(implicit settings: Settings): Path = meta("keys")
  def loadTests(implicit settings: Settings): Path = new Path(meta("tests"), "load")
  def transformTests(implicit settings: Settings): Path = new Path(meta("tests"), "transform")

  private def datasets(implicit settings: Settings): Path = {
    val d = settings.appConfig.datasets
    abs(if (d.nonEmpty && !d.contains("{{")) d else s"${settings.appConfig.root}/datasets")
  }
  private def area(name: String, domain: String)(implicit settings: Settings): Path =
    new Path(new Path(datasets, name), domain)

  def archive(domain: String)(implicit settings: Settings): Path = area("archive", domain)
  def incoming(domain: String)(implicit settings: Settings): Path = area("incoming", domain)
  def stage(domain: String)(implicit settings: Settings): Path = area("stage", domain)
  def unresolved(domain: String)(implicit settings: Settings): Path = area("unresolved", domain)
  def ingesting(domain: String)(implicit settings: Settings): Path = area("ingesting", domain)
}

/** Stand-in: there is no Spark session in this build; closing one does nothing. */
object SparkEnv {
  def closeSession(): Unit = ()
}
