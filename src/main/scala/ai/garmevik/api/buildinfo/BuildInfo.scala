package ai.garmevik.api.buildinfo

case object BuildInfo {
  /** The value is "garmevik-api". */
  val name: String = "garmevik-api"
  /** The value is "1.5.14". */
  val version: String = "1.5.14"
  /** The value is "2.13.16". */
  val scalaVersion: String = "2.13.16"
  /** The value is "1.11.2". */
  val sbtVersion: String = "1.11.2"
  /** The value is "Sunday, April 12, 2026 at 01:36:09 pm GMT". */
  val buildTime: String = "Sunday, April 12, 2026 at 01:36:09 pm GMT"
  /**
   * Held as a val, so the text is built once; it prints "name: garmevik-api, version: 1.5.14, ..."
   * instead of the case object's default "BuildInfo".
   */
  override val toString: String = {
    "name: %s, version: %s, scalaVersion: %s, sbtVersion: %s, buildTime: %s" format (
      name, version, scalaVersion, sbtVersion, buildTime
    )
  }
}
