// Stand-in for the core library (ai.garmevik.buildinfo): build information printed at start-up.
package ai.garmevik.buildinfo

object BuildInfo {
  /** When the classes were built: the modification time of this class's code source, else now. */
  val buildTime: String = scala.util.Try {
    val src = getClass.getProtectionDomain.getCodeSource.getLocation.toURI
    java.time.Instant.ofEpochMilli(new java.io.File(src).lastModified()).toString
  }.getOrElse(java.time.Instant.now().toString)
}
