/*
 * Holds the Projects helpers shared by the project test classes, and the lifecycle tests built on
 * them. The tests cover creating, listing, opening, renaming, deactivating and restoring projects,
 * refused names and locations, validation, zip download and upload, and the init reset. The
 * helpers post the JSON the create route takes, open a project in the session, sign in new
 * members, and build or read zips in memory. Project files sit under TestApi.projectsRoot in one
 * folder per user id and project id. Tests read and write those files directly to check what the
 * server did.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{Test, TestInstance}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.zip.{ZipEntry, ZipInputStream, ZipOutputStream}
import scala.jdk.CollectionConverters._

/** Area helpers shared by the project-related test classes of this package. */
object Projects {
  /**
   * Operator rights in each of the three stages, sent as the airflow_role of every project created
   * here.
   */
  val AdminRoles = "DEV:OP,STAGING:OP,PROD:OP"

  /**
   * The pat goes both inside the project object and beside it; the reply to create carries the id
   * and code the server gave the project.
   */
  def createBody(name: String, repository: String = "", pat: String = ""): String =
    json(Map("project" -> Map(
      "id" -> -1, "code" -> "", "name" -> name, "description" -> "d", "repository" -> repository, "pat" -> pat,
      "owner" -> -1, "owner_email" -> "", "access" -> "ADMIN", "airflow_role" -> AdminRoles
    ), "pat" -> pat))

  /** Creates a project (it becomes the session's current project) and returns its json. */
  def create(c: Client, name: String, repository: String = "", pat: String = ""): com.fasterxml.jackson.databind.JsonNode = {
    val r = c.post("/api/v1/projects", createBody(name, repository, pat))
    assertEquals(200, r.status, r.body)
    r.json
  }

  /** Makes `id` the session's project: the list clears the current project, then the project is opened. */
  def open(c: Client, id: Long): Res = {
    // Listing first clears any current project, so a session holding another project does not
    // redirect the open to that one's overview.
    assertEquals(200, c.get("/api/v1/projects").status)
    val r = c.get(s"/api/v1/projects/$id")
    assertEquals(200, r.status, r.body)
    r
  }

  /**
   * Reads the name field of each element of a JSON array reply, in order.
   */
  def names(r: Res): List[String] = r.json.elements().asScala.map(_.get("name").asText).toList

  /** A new member created by the admin, signed in. */
  def newUser(admin: Client, email: String, password: String = "secret1", access: String = "WRITE"): Client = {
    // The new user signs in with a fresh client, so its session stays apart from the admin's.
    val r = admin.post("/api/v1/users", json(Map("email" -> email, "name" -> email, "password" -> password, "access" -> access)))
    assertEquals(200, r.status, r.body)
    signedIn(email, password)
  }

  def userId(c: Client): Long = c.get("/api/v1/user/details").json.get("id").asLong

  /**
   * Resolves where the server keeps a project's files: projectsRoot, then the user id, then the
   * project id.
   */
  def projectDir(userId: Long, projectId: Long): Path = TestApi.projectsRoot.resolve(s"$userId/$projectId")

  /**
   * Builds a zip in memory with one entry per name and UTF-8 content pair. Closing the stream
   * writes the central directory, so the bytes are taken only after it.
   */
  def zip(entries: (String, String)*): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val zos = new ZipOutputStream(bytes)
    entries.foreach { case (name, content) =>
      zos.putNextEntry(new ZipEntry(name)); zos.write(content.getBytes(UTF_8)); zos.closeEntry()
    }
    zos.close()
    bytes.toByteArray
  }

  def zipEntries(bytes: Array[Byte]): List[String] = {
    val zis = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))
    // Reads entry names until getNextEntry returns null at the end of the archive; entry contents
    // are not read.
    Iterator.continually(zis.getNextEntry).takeWhile(_ != null).map(_.getName).toList
  }
}

/** Area 7: project lifecycle (J2, J17–J25). */
@TestInstance(Lifecycle.PER_CLASS)
class ProjectsTest {
  import Projects._
  lazy val admin: Client = signedIn()

  @Test def firstListCreatesTheDemoProject(): Unit = {
    // A starbake.zip under demo is what a new user's first listing unpacks as its only project.
    // Its env file, written here without SL_PROJECT_ID, must contain it afterwards.
    val demo = Files.createDirectories(TestApi.projectsRoot.resolve("demo"))
    Files.write(demo.resolve("starbake.zip"), zip("metadata/env.sl.yml" -> "version: 1\nenv:\n  A: b\n"))
    val user = newUser(admin, "demo@test.local")
    val r = user.get("/api/v1/projects")
    assertEquals(200, r.status, r.body)
    assertEquals(List("starbake"), names(r))
    val id = r.json.get(0).get("id").asLong
    val env = new String(Files.readAllBytes(projectDir(userId(user), id).resolve("metadata/env.sl.yml")), UTF_8)
    assertTrue(env.contains("SL_PROJECT_ID"), env)
  }

  @Test def createOpenEditDeleteRestore(): Unit = {
    val created = create(admin, "lifecycle")
    val id = created.get("id").asLong
    assertTrue(Files.isRegularFile(projectDir(userId(admin), id).resolve("metadata/application.sl.yml")))
    // Existence is checked by the code the server assigned, not by the name.
    assertEquals("true", admin.get(s"/api/v1/projects/exists/${created.get("code").asText}").body)
    assertEquals("false", admin.get("/api/v1/projects/exists/no-such-code").body)

    assertEquals("lifecycle", open(admin, id).json.get("name").asText)
    val upd = admin.put(s"/api/v1/projects/$id", json(Map("name" -> "renamed", "description" -> "d2")))
    assertEquals(200, upd.status, upd.body)
    assertTrue(names(admin.get("/api/v1/projects")).contains("renamed"))

    // A plain delete only deactivates: the project leaves the default list but shows with
    // active=false, and delete=false brings it back.
    assertEquals("true", admin.delete(s"/api/v1/projects/$id").body)
    assertFalse(names(admin.get("/api/v1/projects")).contains("renamed"))
    assertTrue(names(admin.get("/api/v1/projects?active=false")).contains("renamed"))
    admin.delete(s"/api/v1/projects/$id?delete=false")
    assertTrue(names(admin.get("/api/v1/projects")).contains("renamed"))
  }

  @Test def invalidNameIsRefused(): Unit = {
    // A name starting with a digit and holding spaces is refused, and no project of that name
    // appears.
    val r = admin.post("/api/v1/projects", createBody("9 bad name"))
    assertEquals(500, r.status)
    assertFalse(names(admin.get("/api/v1/projects")).contains("9 bad name"))
  }

  @Test def externalLocationOutsideTheShareIsRefused(): Unit = {
    Files.createDirectories(TestApi.root.resolve("shared"))
    Files.createDirectories(TestApi.root.resolve("outside"))
    // dropRight(1) cuts the closing brace of the create body so a projectLocation field can be
    // appended; ../outside lies beside shared, not in it.
    val r = admin.post("/api/v1/projects", createBody("outside").dropRight(1) + ""","projectLocation":"../outside"}""")
    assertEquals(500, r.status)
    assertFalse(names(admin.get("/api/v1/projects")).contains("outside"))
  }

  @Test def validate(): Unit = {
    val id = create(admin, "tovalidate").get("id").asLong
    val r = admin.get(s"/api/v1/projects/$id/validate")
    assertEquals(200, r.status, r.body)
    assertTrue(r.json.isArray)
  }

  @Test def downloadThenUploadBack(): Unit = {
    val id = create(admin, "zipped").get("id").asLong
    val marker = projectDir(userId(admin), id).resolve("metadata/load/marker.txt")
    Files.write(marker, "kept".getBytes(UTF_8)) // the zip keeps files only; the upload needs load/ and transform/
    Files.write(projectDir(userId(admin), id).resolve("metadata/transform/keep.txt"), Array[Byte]())
    // Sent through the client's own HttpClient with a byte-array handler, since the zip is binary.
    val dl = admin.http.send(
      java.net.http.HttpRequest.newBuilder(java.net.URI.create(s"$baseUrl/api/v1/projects/$id/download")).build(),
      java.net.http.HttpResponse.BodyHandlers.ofByteArray()
    )
    assertEquals(200, dl.statusCode())
    assertTrue(zipEntries(dl.body()).contains("metadata/load/marker.txt"))

    // Deleting the marker after the download means finding it again after upload proves the upload
    // restored it from the zip.
    Files.delete(marker)
    val up = admin.upload(s"/api/v1/projects/$id/upload", "file", "zipped.zip", dl.body())
    assertEquals(200, up.status, up.body)
    assertEquals("kept", new String(Files.readAllBytes(marker), UTF_8))
  }

  @Test def uploadOfATableOrTaskWithoutANameFails(): Unit = {
    val id = create(admin, "unnamed").get("id").asLong
    // One zip has a table with a pattern but no name, the other a task with SQL but no name. Each
    // also holds the other folder, so both are refused with 500.
    val table = zip("metadata/load/sales/_config.sl.yml" -> "load:\n  tables:\n    - pattern: orders.*\n", "metadata/transform/keep.txt" -> "")
    assertEquals(500, admin.upload(s"/api/v1/projects/$id/upload", "file", "t.zip", table).status)
    val task = zip("metadata/load/keep.txt" -> "", "metadata/transform/kpi/_config.sl.yml" -> "transform:\n  tasks:\n    - sql: select 1\n")
    assertEquals(500, admin.upload(s"/api/v1/projects/$id/upload", "file", "j.zip", task).status)
  }

  @Test def downloadAllIsForAdminsOnly(): Unit = {
    admin.get("/api/v1/projects") // no current project, else the interceptor sends project 0 back to it
    val all = admin.get("/api/v1/projects/0/download-all")
    assertEquals(200, all.status)
    // PK is the signature a zip file starts with; a user who is not an admin gets any status but
    // 200.
    assertTrue(all.body.startsWith("PK")) // a zip
    val user = newUser(admin, "notadmin@test.local")
    assertNotEquals(200, user.get("/api/v1/projects/0/download-all").status)
  }

  @Test def metadataResetRefusesIdsLeavingTheProjectsFolder(): Unit = {
    // userid=.. and . are path segments rather than ids, and 999 is not the session's user; each
    // is a 500.
    val r = admin.get("/api/v1/init/init?userid=..&projectid=1")
    assertEquals(500, r.status)
    assertTrue(r.body.contains("Invalid user or project id"), r.body)
    // only the session's own user and project
    assertEquals(500, admin.get("/api/v1/init/init?userid=999&projectid=1").status)
    assertEquals(500, admin.get("/api/v1/init/init?userid=.&projectid=1").status)
  }
}
