// Stand-in for the core library (ai.garmevik.sql): the library registers its JDBC dialects with
// Spark; there is no Spark in this build, so there is nothing to register.
package ai.garmevik.sql

object GarmevikJdbcDialects {
  def registerDialects(): Unit = ()
}
