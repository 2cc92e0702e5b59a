// Stand-in for the core library (ai.garmevik.extract): configuration classes of the extract jobs.
package ai.garmevik.extract

/** Runs metadata/extract/<configName>.sl.yml into outputDir (schemas as `table:` YAML). */
case class ExtractSchemaConfig(configName: String, outputDir: Option[String] = None)

/** Runs metadata/extract/<configName>.sl.yml into outputDir (table data as CSV). */
case class UserExtractDataConfig(
  configName: String,
  outputDir: Option[String] = None,
  includeSchemas: Boolean = false
)

/** domain (schema) -> table names. */
case class TablesExtractConfig(tables: Map[String, List[String]] = Map.empty)
