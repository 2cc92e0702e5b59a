/*
 * Checks the domain and table metadata routes and the workbook-to-schema generator against one
 * project named loads, through both the HTTP responses and the YAML files under metadata/load. The
 * project opens lazily on the first use of p, and all tests of the instance share it, so each test
 * works in a domain of its own. The helpers build request bodies: attr makes one attribute, table
 * makes a table whose pattern is its name followed by .*, and domain upserts a domain and requires
 * 200. xlsx builds a small workbook in memory for the generator test.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi.{json, Client}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestInstance.Lifecycle

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipOutputStream}

/** Area 13: domains (J42, DomainRoutes), tables (J43, SchemaRoutes) and the XLS generator. */
@TestInstance(Lifecycle.PER_CLASS)
class LoadMetadataTest {
  /**
   * Being lazy, the project is opened inside the first test that touches it rather than while
   * JUnit builds the instance.
   */
  lazy val p: AreaProject.Opened = AreaProject.open("loads")
  val D = "/api/v1/domains"
  val T = "/api/v1/tables"

  private def attr(name: String, typ: String) = Map("name" -> name, "type" -> typ)
  private def table(name: String, attrs: Map[String, String]*) =
    json(Map("name" -> name, "pattern" -> s"$name.*", "attributes" -> attrs.toList))

  /**
   * With upsert=true a repeated name is accepted. The upsert=false posts in the tests instead
   * answer 500 for an existing domain.
   */
  private def domain(name: String): Unit =
    assertEquals(200, p.client.post(s"$D?upsert=true", json(Map("name" -> name, "comment" -> s"$name data"))).status)

  @Test
  def domainIsWrittenListedAndReadBack(): Unit = {
    val c = p.client
    // A new domain is written as _config.sl.yml in its own folder, and its source path reads
    // incoming/<name>.
    assertEquals(200, c.post(s"$D?upsert=false", json(Map("name" -> "sales", "comment" -> "Sales data"))).status)
    assertTrue(Files.exists(p.file("metadata/load/sales/_config.sl.yml")))
    assertTrue(c.get(s"$D/names").body.contains("\"sales\""))
    assertTrue(c.get(s"$D/exists?name=sales").json.asBoolean())
    assertTrue(c.get(s"$D/source?name=sales").body.contains("incoming/sales"))
    assertTrue(c.get(s"$D/dict?name=sales").body.contains("Sales data"))
    val listed = c.get(D).json
    assertTrue(listed.toString.contains("\"sales\""), listed.toString)
  }

  @Test
  def domainErrorsAreReported(): Unit = {
    val c = p.client
    assertEquals(500, c.post(s"$D?upsert=false", json(Map("name" -> "nocomment"))).status)
    assertFalse(Files.exists(p.file("metadata/load/nocomment")))
    assertEquals(500, c.post(s"$D?upsert=false", json(Map("name" -> "9bad", "comment" -> "x"))).status)
    domain("dup")
    assertEquals(500, c.post(s"$D?upsert=false", json(Map("name" -> "dup", "comment" -> "again"))).status)
    // The existing-name check ignores case, so DUP is refused once dup exists.
    assertEquals(500, c.post(s"$D?upsert=false", json(Map("name" -> "DUP", "comment" -> "case"))).status)
    assertEquals(401, new Client().get(s"$D/names").status)
  }

  @Test
  def domainIsRenamedWithItsTables(): Unit = {
    val c = p.client
    domain("stock")
    assertEquals(200, c.post(s"$T/stock/items?upsert=false", table("items", attr("id", "long"))).status)
    // The new name is sent as a JSON string body. The tables move with the domain, the old folder
    // disappears and the source path follows the new name.
    assertEquals(200, c.put(s"$D/stock", json("inventory")).status)
    val names = c.get(s"$D/names").body
    assertTrue(names.contains("\"inventory\"") && !names.contains("\"stock\""), names)
    assertFalse(Files.exists(p.file("metadata/load/stock")))
    assertTrue(c.get(s"$T/names/inventory").body.contains("items"))
    assertTrue(c.get(s"$D/source?name=inventory").body.contains("incoming/inventory"))
  }

  @Test
  def tableIsWrittenListedReadBackAndRenamed(): Unit = {
    val c = p.client
    domain("shop")
    assertEquals(200, c.post(s"$T/shop/orders?upsert=false", table("orders", attr("id", "long"), attr("amount", "decimal"))).status)
    assertTrue(c.get(s"$T/names/shop").body.contains("orders"))
    assertTrue(c.get(s"$T/source/shop/orders").body.contains("amount"))
    assertTrue(c.get(D).body.contains("orders"))
    assertEquals(500, c.post(s"$T/shop/orders?upsert=false", table("orders", attr("id", "long"))).status)

    // Renaming replaces orders.sl.yml with purchases.sl.yml in the same domain folder.
    assertEquals(200, c.put(s"$T/shop/orders", json("purchases")).status)
    assertTrue(Files.exists(p.file("metadata/load/shop/purchases.sl.yml")))
    assertFalse(Files.exists(p.file("metadata/load/shop/orders.sl.yml")))
    assertTrue(c.get(s"$T/source/shop/purchases").body.contains("amount"))

    // Validation refuses a name that starts with a digit with 400, while an unknown attribute type
    // only yields a warning in the body.
    assertEquals(400, c.post(s"$T/validate?domain=shop", table("1bad", attr("id", "long"))).status)
    val warned = c.post(s"$T/validate?domain=shop", table("orders", attr("id", "ghost")))
    assertTrue(warned.body.contains("unknown type ghost"), warned.body)
    assertTrue(c.delete(s"$T/shop/purchases").json.asBoolean())
    assertFalse(Files.exists(p.file("metadata/load/shop/purchases.sl.yml")))
  }

  @Test
  def primaryAndForeignKeysAreSetAndRemoved(): Unit = {
    val c = p.client
    domain("crm")
    c.post(s"$T/crm/customers?upsert=true", table("customers", attr("id", "long")))
    c.post(s"$T/crm/invoices?upsert=true", table("invoices", attr("id", "long"), attr("customer_id", "long")))

    assertEquals(200, c.post(s"$T/pk", json(Map("domain" -> "crm", "table" -> "customers", "columns" -> List("id")))).status)
    assertTrue(c.get(s"$T/source/crm/customers").body.contains("primaryKey"))
    val fk = Map("domain" -> "crm", "table" -> "invoices", "column" -> "customer_id",
      "foreignDomain" -> "crm", "foreignTable" -> "customers", "foreignColumn" -> "id")
    // The foreign key is stored on invoices.customer_id as the reference crm.customers.id. A
    // column the table lacks makes the request fail with 500.
    assertEquals(200, c.post(s"$T/fk", json(fk)).status)
    assertTrue(c.get(s"$T/source/crm/invoices").body.contains("crm.customers.id"))
    assertEquals(500, c.post(s"$T/fk", json(fk + ("column" -> "nosuch"))).status)

    // Keys are removed by path: the foreign key by domain, table and column, and the primary key
    // by domain and table.
    assertEquals(200, c.delete(s"$T/fk/crm/invoices/customer_id").status)
    assertFalse(c.get(s"$T/source/crm/invoices").body.contains("crm.customers.id"))
    assertEquals(200, c.delete(s"$T/pk/crm/customers").status)
    assertFalse(c.get(s"$T/source/crm/customers").body.contains("primaryKey"))
  }

  @Test
  def tableIsInferredFromAnUploadedSample(): Unit = {
    val c = p.client
    domain("land")
    val csv = "id,name,amount\n1,alice,10.5\n2,bob,3.25\n".getBytes(UTF_8)
    // The sample is sent as the multipart field file, with its header row naming the columns. The
    // inferred people table is written to land/people.sl.yml.
    val r = c.upload(s"$T/infer/land/people?withHeader=true&format=DSV&comment=People", "file", "people-20240101.csv", csv)
    assertEquals(200, r.status, r.body)
    assertTrue(r.body.contains("amount"))
    assertTrue(p.read("metadata/load/land/people.sl.yml").contains("alice") || p.read("metadata/load/land/people.sl.yml").contains("name"))
    // A different file name of the same form resolves to land.people. asText(null) turns a null
    // answer into None rather than the text null.
    assertEquals(Some("land.people"), Option(c.get(s"$T/from-filename?filename=people-20240102.csv").json.asText(null)))
    val again = c.upload(s"$T/infer/land/people?withHeader=true&format=DSV", "file", "people.csv", csv)
    assertEquals(500, again.status) // the table exists already
  }

  @Test
  def xlsWorkbookIsTurnedIntoADomain(): Unit = {
    // One sheet named stores: a header row of name and type, then one row per attribute, with id
    // as long and city as string.
    val r = p.client.upload("/api/v1/generate-schema", "schema", "Retail.xlsx", xlsx("stores", List("name", "type"), List("id", "long"), List("city", "string")))
    assertEquals(200, r.status, r.body)
    assertTrue(r.body.contains("stores") && r.body.contains("city"), r.body)
    val notXls = p.client.upload("/api/v1/generate-schema", "schema", "x.xlsx", "not a workbook".getBytes(UTF_8))
    assertEquals(400, notXls.status)
  }

  /** A minimal .xlsx: one sheet named `sheet` with inline-string rows. */
  private def xlsx(sheet: String, rows: List[String]*): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val zip = new ZipOutputStream(out)
    // Each part is opened, written as UTF-8 and closed before the next one starts.
    def entry(name: String, content: String): Unit = {
      zip.putNextEntry(new ZipEntry(name)); zip.write(content.getBytes(UTF_8)); zip.closeEntry()
    }
    val ns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    entry("xl/workbook.xml", s"""<workbook xmlns="$ns"><sheets><sheet name="$sheet" sheetId="1"/></sheets></workbook>""")
    // Row i becomes row number i+1 and cell j gets the letter A+j, so the second cell of the first
    // row is B1. Inline strings mean no shared-strings part is needed.
    val xmlRows = rows.zipWithIndex.map { case (cells, i) =>
      val cs = cells.zipWithIndex.map { case (v, j) => s"""<c r="${('A' + j).toChar}${i + 1}" t="inlineStr"><is><t>$v</t></is></c>""" }
      s"<row>${cs.mkString}</row>"
    }
    entry("xl/worksheets/sheet1.xml", s"""<worksheet xmlns="$ns"><sheetData>${xmlRows.mkString}</sheetData></worksheet>""")
    // close writes the zip's central directory. Bytes taken before it would not form a readable
    // archive.
    zip.close()
    out.toByteArray
  }
}
