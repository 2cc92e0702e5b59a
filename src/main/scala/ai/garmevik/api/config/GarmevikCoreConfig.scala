/*
 * Parses three optional comma-separated key=value strings into maps, each parsed once on first
 * access; an unset string gives an empty map.
 */
package ai.garmevik.api.config

case class GarmevikCoreConfig(
  path: Option[String],
  envVars: Option[String],
  confOptions: Option[String],
  driverOptions: Option[String]
) {
  /**
   * For example, a=1,b=2 gives Map(a -> 1, b -> 2); an entry without exactly one = fails the
   * pattern and throws MatchError on access.
   */
  lazy val coreEnvVarsMap: Map[String, String] = envVars.map {
    _.split(",")
      .map(_.split("="))
      .map { case Array(k, v) => (k, v) }
      .toMap
  }.getOrElse(Map.empty)
  lazy val confOptionsMap: Map[String, String] = confOptions.map {
    _.split(",")
      .map(_.split("="))
      .map { case Array(k, v) => (k, v) }
      .toMap
  }.getOrElse(Map.empty)
  lazy val driverOptionsMap: Map[String, String] = driverOptions.map {
    _.split(",")
      .map(_.split("="))
      .map { case Array(k, v) => (k, v) }
      .toMap
  }.getOrElse(Map.empty)
}
