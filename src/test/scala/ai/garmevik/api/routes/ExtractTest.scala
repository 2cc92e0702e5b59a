/*
 * Tests extraction against the project's DuckDB database in two forms: existing tables described
 * as external tables, and extract configs run into schema and CSV data files. One project is
 * opened lazily through DataProject. The @BeforeAll method fills it with a sales schema of
 * customers and orders through exec, which requires each statement to answer 200. The tests share
 * that database and the project's extract folder. Tests that delete what they created check that
 * it is gone, so leftovers stay visible to later assertions.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi.json
import ai.garmevik.api.routes.DataProject.exec
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.nio.file.Files
import scala.jdk.CollectionConverters._

/** Area 14: tables of the project's DuckDB database extracted as external table descriptions (J44)
  * and extract configs run into schema and data files (J45).
  */
@TestInstance(Lifecycle.PER_CLASS)
class ExtractTest {
  /**
   * Both names come from one lazy tuple, so the first use of either, in data(), signs in and opens
   * the project once.
   */
  private lazy val (c, projectId) = DataProject.open("extract")

  @BeforeAll
  def data(): Unit = exec(
    c,
    "CREATE SCHEMA sales",
    "CREATE TABLE sales.customers (id INTEGER PRIMARY KEY, name VARCHAR NOT NULL, since DATE)",
    "CREATE TABLE sales.orders (id INTEGER, customer_id INTEGER, amount DOUBLE)",
    "INSERT INTO sales.customers VALUES (1, 'Ann', DATE '2024-01-02'), (2, 'Bob, Jr.', NULL)",
    "INSERT INTO sales.orders VALUES (10, 1, 12.5)"
  )

  /**
   * GETs the path and turns its JSON array into a list of its texts.
   */
  private def texts(path: String): List[String] = c.get(path).json.elements().asScala.map(_.asText()).toList

  @Test
  def tableOfTheDatabaseBecomesAnExternalTableDescription(): Unit = {
    // Only customers is extracted, so orders must not appear in the listings below.
    val extracted = c.post("/api/v1/external/extract-schemas", json(Map("domain" -> "sales", "tables" -> List("customers"))))
    assertEquals(200, extracted.status, extracted.body)

    val domains = c.get("/api/v1/external/domains").json
    assertEquals(("sales", "customers"), (domains.get(0).get("domain").asText(), domains.get(0).get("tables").get(0).asText()))
    assertEquals(List("sales"), texts("/api/v1/external/tables"))
    assertEquals(List("customers"), texts("/api/v1/external/tables?domain=sales"))

    val desc = c.get("/api/v1/external/table-desc?domain=sales&table=customers")
    assertEquals(200, desc.status, desc.body)
    val table = desc.json.get("table")
    assertEquals("customers", table.get("name").asText())
    val attributes = table.get("attributes").elements().asScala.toList
    // Types are mapped from the database: INTEGER to int, VARCHAR to string, DATE to date.
    // Required is true for the primary key and the NOT NULL column, and false for the nullable
    // since.
    assertEquals(
      List(("id", "int", true), ("name", "string", true), ("since", "date", false)),
      attributes.map(a => (a.get("name").asText(), a.get("type").asText(), a.get("required").asBoolean()))
    )
    // The PRIMARY KEY of the CREATE TABLE becomes the description's primary key.
    assertEquals("id", table.get("primaryKey").get(0).asText())

    assertEquals(200, c.delete("/api/v1/external/external-tables?domain=sales&tables=customers").status)
    // After deletion the domain lists no tables.
    assertEquals(Nil, texts("/api/v1/external/tables?domain=sales"))
  }

  @Test
  def externalTableNamesAreChecked(): Unit = {
    val invalid = c.get("/api/v1/external/table-desc?domain=1sales&table=customers")
    assertEquals(500, invalid.status)
    // A domain name starting with a digit is refused by name before any lookup.
    assertTrue(invalid.body.contains("domain name 1sales is invalid"), invalid.body)
    val missing = c.get("/api/v1/external/table-desc?domain=sales&table=returns")
    assertEquals(500, missing.status)
    // A well-formed name of a table that does not exist gives a separate error.
    assertTrue(missing.body.contains("does not exist"), missing.body)
  }

  @Test
  def extractConfigIsCreatedFromTheTemplateEditedAndDeleted(): Unit = {
    // Made from the template: the bare name draft is stored as draft.sl.yml.
    assertEquals(200, c.post("/api/v1/extract/config", json(Map("config" -> "draft"))).status)
    assertTrue(texts("/api/v1/extract/configs").contains("draft.sl.yml"))
    // Loading by the bare name returns the template text, which holds jdbcSchemas.
    assertTrue(c.get("/api/v1/extract/config?config=draft").json.asText().contains("jdbcSchemas"))
    val again = c.post("/api/v1/extract/config", json(Map("config" -> "draft")))
    // Creating the same config twice fails rather than overwriting it.
    assertEquals(500, again.status)
    assertTrue(again.body.contains("already exists"), again.body)

    val content = "version: 1\nextract:\n  connectionRef: sl_duckdb\n"
    // PUT takes the full file name, and the content read back by bare name matches it exactly.
    assertEquals(200, c.put("/api/v1/extract/config", json(Map("config" -> "draft.sl.yml", "content" -> content))).status)
    assertEquals(content, c.get("/api/v1/extract/config?config=draft").json.asText())

    // DELETE with a JSON body goes through send, which takes a body.
    assertEquals(200, c.send("DELETE", "/api/v1/extract/config", json(Map("config" -> "draft.sl.yml"))).status)
    assertFalse(texts("/api/v1/extract/configs").contains("draft.sl.yml"))
  }

  @Test
  def extractConfigIsAddedAndLoadedByItsListedName(): Unit = {
    // Given with its suffix, the config is listed and loaded under that same name.
    assertEquals(200, c.post("/api/v1/extract/config", json(Map("config" -> "listed.sl.yml"))).status)
    assertTrue(texts("/api/v1/extract/configs").contains("listed.sl.yml"))
    val r = c.get("/api/v1/extract/config?config=listed.sl.yml")
    assertTrue(r.status == 200 && r.body.contains("jdbcSchemas"), r.body)
  }

  @Test
  def configExtractsTheSchemasAndDataOfItsTables(): Unit = {
    // The "*" table pattern selects every table of the sales schema, customers and orders both.
    val config =
      """version: 1
        |extract:
        |  connectionRef: sl_duckdb
        |  jdbcSchemas:
        |    - schema: sales
        |      tables:
        |        - name: "*"
        |""".stripMargin
    // PUT writes sales.sl.yml whether or not it existed.
    assertEquals(200, c.put("/api/v1/extract/config", json(Map("config" -> "sales.sl.yml", "content" -> config))).status)

    val schemas = c.post("/api/v1/extract/schemas", json(Map("config" -> "sales")))
    assertEquals(200, schemas.status, schemas.body)
    val schemaFiles = texts("/api/v1/extract/files?type=schemas")
    // Schema files are named schemas/<schema>/<table>.sl.yml, one per table of the schema.
    assertTrue(schemaFiles.contains("schemas/sales/customers.sl.yml") && schemaFiles.contains("schemas/sales/orders.sl.yml"), schemaFiles.toString)

    val data = c.post("/api/v1/extract/data", json(Map("config" -> "sales")))
    assertEquals(200, data.status, data.body)
    // Sorted, because the order of the listing is not asserted.
    assertEquals(List("data/sales/customers.csv", "data/sales/orders.csv"), texts("/api/v1/extract/files?type=data").sorted)
    val csv = DataProject.dir(projectId).resolve("metadata/extract/data/sales/customers.csv")
    // The header comes from the column names. The field with a comma is quoted, and the null date
    // is written as an empty last field.
    assertEquals(List("id,name,since", "1,Ann,2024-01-02", "2,\"Bob, Jr.\","), Files.readAllLines(csv).asScala.toList)

    val zip = c.get("/api/v1/extract/download-data")
    assertEquals(200, zip.status)
    assertTrue(zip.header("Content-Disposition").exists(_.contains("extracted_data.zip")))
    // A zip archive starts with the PK signature.
    assertTrue(zip.body.startsWith("PK"))

    assertEquals(200, c.delete("/api/v1/extract/data").status)
    // Deleting the data removes the CSV from disk.
    assertFalse(Files.exists(csv))
  }

  @Test
  def extractRefusesUnknownConfigsAndFileTypes(): Unit = {
    val unknown = c.post("/api/v1/extract/schemas", json(Map("config" -> "nothing")))
    assertEquals(500, unknown.status)
    // An unknown config name is named in the error.
    assertTrue(unknown.body.contains("nothing not found"), unknown.body)
    val badType = c.get("/api/v1/extract/files?type=tables")
    assertEquals(500, badType.status)
    // Only known file types can be listed, and the rejected type is named in the error.
    assertTrue(badType.body.contains("Unknown type: tables"), badType.body)
  }
}
