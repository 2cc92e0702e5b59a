/*
 * Drives the file-backed settings of one project opened once for the class: the application YAML,
 * config schema and session settings, schedule presets, refs and DAG refs, folders and source
 * files, custom types and Jinja macros. Writes go through the API as text or JSON bodies. Several
 * tests then read the project's files on disk through p to show what the server did or did not
 * save. All tests share the project and its session, so a file written by one test can be seen by
 * another.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi.json
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestInstance.Lifecycle

import java.nio.file.Files

/** Area 12: application and config (J33), schedule presets and refs (J34), folders (J39), types (J40), macros (J41). */
@TestInstance(Lifecycle.PER_CLASS)
class ProjectFilesTest {
  import AreaProject.S
  /**
   * Opened lazily on first use, so every test of the class works in the same project and session.
   */
  lazy val p: AreaProject.Opened = AreaProject.open("files")

  /**
   * Posts a raw body as text/plain, the form in which the application and source-file routes take
   * YAML or file content.
   */
  private def text(path: String, body: String) = p.client.send("POST", path, body, "text/plain")

  @Test
  def applicationIsSavedOnlyWhenValid(): Unit = {
    val c = p.client
    val current = c.get(s"$S/application")
    assertEquals(200, current.status)
    assertTrue(current.body.contains("sl_duckdb"))
    assertTrue(c.get(s"$S/application?default=true").status == 200)

    // The YAML is well formed, but its connectionRef names no declared connection. The server
    // answers with an Error entry and must leave the file on disk without that name.
    val broken = "version: 1\napplication:\n  connectionRef: nowhere\n  connections:\n    sl_duckdb:\n      type: jdbc\n      options:\n        url: \"jdbc:duckdb:\"\n"
    val refused = text(s"$S/application", broken).json
    assertTrue(refused.toString.contains("\"Error\""), refused.toString)
    assertFalse(p.read("metadata/application.sl.yml").contains("nowhere"))

    // Pointing connectionRef at the declared sl_duckdb connection makes the same document valid.
    // The appended preset t3 then reaches the saved file.
    val valid = broken.replace("nowhere", "sl_duckdb") + "  schedulePresets:\n    t3: \"5 4 * * *\"\n"
    val saved = text(s"$S/application", valid)
    assertEquals(200, saved.status)
    assertFalse(saved.json.toString.contains("\"Error\""))
    assertTrue(p.read("metadata/application.sl.yml").contains("t3"))
    assertEquals(200, c.get(s"$S/check-validity").status)
  }

  @Test
  def configSchemaAndProjectSettingsAreServed(): Unit = {
    val c = p.client
    assertTrue(c.get(s"$S/config/general").body.contains("connectionRef"))
    // An unknown config section is a 500, not an empty answer.
    assertEquals(500, c.get(s"$S/config/nosuch").status)
    assertEquals(200, c.get(s"$S/json-schema").status)
    assertTrue(c.get(s"$S/json-schema").json.isObject)
    assertEquals("files", c.get(s"$S/general").json.path("name").asText())
    assertEquals(p.id, c.get(s"$S/source").json.path("id").asLong())
    assertEquals("ADMIN", c.get(s"$S/access").json.asText())
    assertEquals(p.id.toString, c.get(s"$S/session-data").json.path("sl_project_id").asText())
  }

  @Test
  def schedulePresetsRefsAndDagRefsAreWritten(): Unit = {
    val c = p.client
    // Posting one preset merges it with the existing ones: nightly is read back, and the default
    // hourly remains.
    assertEquals(200, c.post(s"$S/schedule-presets", json(Map("nightly" -> "0 2 * * *"))).status)
    val presets = c.get(s"$S/schedule-presets").json
    assertEquals("0 2 * * *", presets.path("nightly").asText())
    assertTrue(presets.has("hourly")) // the defaults stay

    // A refs document maps an input table to an output table with domain and database; posting it
    // writes metadata/refs.sl.yml.
    val refs = Map("version" -> 1, "refs" -> List(Map(
      "input" -> Map("table" -> "orders"),
      "output" -> Map("table" -> "orders", "domain" -> "sales", "database" -> "prod_db"))))
    assertEquals(200, c.post(s"$S/refs", json(refs)).status)
    assertEquals("prod_db", c.get(s"$S/refs").json.path("refs").get(0).path("output").path("database").asText())
    assertTrue(Files.exists(p.file("metadata/refs.sl.yml")))

    // DAG refs get no file of their own: the load reference lands in the application YAML.
    assertEquals(200, c.post(s"$S/dag-refs", json(Map("load" -> "airflow_load_t3"))).status)
    assertTrue(p.read("metadata/application.sl.yml").contains("airflow_load_t3"))
  }

  @Test
  def foldersAndFilesAreCreatedRenamedAndDeleted(): Unit = {
    val c = p.client
    // Creating a folder answers the literal true. The source route writes a file at the path after
    // /source, and the read takes that same path as a query.
    assertEquals("true", c.post("/api/v1/folders/docs").body)
    assertEquals(200, text("/api/v1/folders/source/docs/readme.sl.yml", "hello").status)
    assertEquals("hello", c.get("/api/v1/folders/source?path=docs/readme.sl.yml").body)
    assertTrue(c.get("/api/v1/folders?path=docs").body.contains("readme.sl.yml"))

    // The rename's JSON body is the new name; the content moves with it and the old folder is
    // gone.
    assertEquals(200, c.put("/api/v1/folders/docs", json("notes")).status)
    assertEquals("hello", p.read("notes/readme.sl.yml"))
    assertFalse(Files.exists(p.file("docs")))

    // A path that climbs out of the project with .. is refused with 500, and then notes is
    // deleted.
    assertEquals(500, c.delete("/api/v1/folders?path=../files").status)
    assertEquals(200, c.delete("/api/v1/folders?path=notes").status)
    assertFalse(Files.exists(p.file("notes")))
  }

  @Test
  def rootFolderIsListedForAnEmptyPath(): Unit = {
    // An empty path query lists the project root, where top.yml was just written.
    assertEquals(200, text("/api/v1/folders/source/top.yml", "a: 1").status)
    val r = p.client.get("/api/v1/folders?path=")
    assertTrue(r.status == 200 && r.body.contains("top.yml"), r.body)
  }

  @Test
  def customTypesAreSavedOnlyWhenValid(): Unit = {
    val c = p.client
    val zip = Map("name" -> "zipcode", "pattern" -> "[0-9]{5}", "primitiveType" -> "string")
    // The post answers with a JSON list of validation errors, and [] means the type was accepted
    // and saved.
    assertEquals("[]", c.post("/api/v1/types/custom", json(Map("version" -> 1, "types" -> List(zip)))).body)
    assertTrue(c.get("/api/v1/types/custom").body.contains("zipcode"))

    // The pattern [0-9 never closes its character class, so at least one error comes back and the
    // type is not stored.
    val bad = Map("name" -> "broken", "pattern" -> "[0-9", "primitiveType" -> "string")
    val refused = c.post("/api/v1/types/custom", json(Map("version" -> 1, "types" -> List(bad))))
    assertTrue(refused.json.size() > 0)
    assertFalse(c.get("/api/v1/types/custom").body.contains("broken"))
  }

  @Test
  def defaultTypesAreTheBuiltInOnes(): Unit = {
    // findValuesAsText gathers every name field under types, at any depth.
    val names = p.client.get("/api/v1/types/default").json.path("types").findValuesAsText("name")
    assertTrue(names.contains("string") && names.contains("timestamp"), names.toString)
  }

  @Test
  def customTypesAreListedAndValidatedWithTheBuiltInOnes(): Unit = {
    val c = p.client
    // The post's reply is not checked; the all-types list must hold sku beside the built-in
    // timestamp, and the project must still pass check-validity.
    c.post("/api/v1/types/custom", json(Map("version" -> 1, "types" -> List(Map("name" -> "sku", "pattern" -> "[A-Z]{3}")))))
    val all = c.get("/api/v1/types/all")
    assertEquals(200, all.status, all.body)
    assertTrue(all.body.contains("\"sku\"") && all.body.contains("\"timestamp\""), all.body)
    assertEquals(200, c.get(s"$S/check-validity").status)
  }

  @Test
  def macrosAreAddedEditedAndDeleted(): Unit = {
    val c = p.client
    // Adding a macro named fmt lists it as fmt.j2; a second add of the same name is a 500.
    assertEquals(200, c.post("/api/v1/macro/macro", json(Map("name" -> "fmt"))).status)
    assertEquals(500, c.post("/api/v1/macro/macro", json(Map("name" -> "fmt"))).status) // exists already
    assertTrue(c.get("/api/v1/macro/configs").body.contains("fmt.j2"))
    val body = "{% macro fmt(x) %}{{ x }}{% endmacro %}"
    assertEquals(200, c.put("/api/v1/macro/config", json(Map("name" -> "fmt.j2", "content" -> body))).status)
    // The macro is read back by its bare name, without .j2, as a JSON string.
    assertEquals(body, c.get("/api/v1/macro/config?macro=fmt").json.asText())
    // A name climbing out with .. segments is a 500.
    assertEquals(500, c.put("/api/v1/macro/config", json(Map("name" -> "../../evil.j2", "content" -> "x"))).status)
    // Delete takes the bare name in a JSON body, and fmt.j2 then leaves the listing.
    assertEquals(200, c.send("DELETE", "/api/v1/macro/config", json(Map("name" -> "fmt"))).status)
    assertFalse(c.get("/api/v1/macro/configs").body.contains("fmt.j2"))
  }

  @Test
  def macrosAreAddedAndLoadedByTheirListedName(): Unit = {
    val c = p.client
    // A name that already ends in .j2 is listed under that name and loads by it as well.
    assertEquals(200, c.post("/api/v1/macro/macro", json(Map("name" -> "fmt_money.j2"))).status)
    assertTrue(c.get("/api/v1/macro/configs").body.contains("fmt_money.j2"))
    val r = c.get("/api/v1/macro/config?macro=fmt_money.j2")
    assertEquals(200, r.status, r.body)
  }
}
