/*
 * Provides the OpenProject fixture that other route tests also use, and exercises the
 * orchestration routes: DAG templates and configs, generation and deployment, runs, schedules, the
 * zip of DAG configs, and the login proxy to the orchestrator UI. OpenProject.apply opens a
 * project by name for a signed-in client, and addTable upserts a domain and then infers a table
 * from CSV. OrchestrationTest opens one project, orch, with sales.orders in setUp. deploy
 * schedules that table, generates and deploys the DAGs, and returns the deployed names from which
 * later tests pick a load DAG. Orchestrator calls are checked through runs.tsv, which runs reads.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.TestApi
import ai.garmevik.api.TestApi.{json, Client}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters._

/** A project created and opened through the project routes by the signed-in admin. */
case class OpenProject(client: Client, id: Long, name: String) {
  /** The project's folder: projectsRoot/<userId>/<projectId>. */
  def folder: Path =
    // The project folder sits inside a per-user directory, so each child of projectsRoot is
    // searched for a subdirectory named by the project id. get throws NoSuchElementException when
    // no child has one.
    Files.list(TestApi.projectsRoot).iterator().asScala.map(_.resolve(id.toString)).find(Files.isDirectory(_)).get
}

object OpenProject {
  def apply(name: String, client: Client = TestApi.signedIn()): OpenProject = {
    val id = TestApi.openProject(client, name)
    OpenProject(client, id, name)
  }

  /** The body of a GET as bytes (zip downloads). */
  def bytes(p: OpenProject, path: String): Array[Byte] = {
    // A plain GET to baseUrl plus path, sent through the client's own HttpClient with a byte-array
    // handler so binary bodies such as zips come back intact. Any status other than 200 fails the
    // test.
    val request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(TestApi.baseUrl + path)).build()
    val r = p.client.http.send(request, java.net.http.HttpResponse.BodyHandlers.ofByteArray())
    assertEquals(200, r.statusCode())
    r.body()
  }

  /** Adds domain.table, its schema inferred from a CSV sample, through the domain and table routes. */
  def addTable(p: OpenProject, domain: String, table: String, csv: String): Unit = {
    val d = p.client.post("/api/v1/domains?upsert=true", json(Map("name" -> domain, "comment" -> s"The $domain domain")))
    assertEquals(200, d.status, d.body)
    val t = p.client.upload(s"/api/v1/tables/infer/$domain/$table?format=DSV&comment=$table", "file", s"$table.csv", csv.getBytes)
    assertEquals(200, t.status, t.body)
  }
}

@TestInstance(Lifecycle.PER_CLASS)
class OrchestrationTest {
  private val api = "/api/v1/orchestration"
  private var p: OpenProject = _
  private def c = p.client
  private def names(r: TestApi.Res, field: String): List[String] =
    r.json.elements().asScala.map(_.path(field).asText()).toList
  /**
   * Each line of runs.tsv records one orchestrator call as tab-separated columns. As the checks
   * below read it, column 1 is the action, column 2 the DAG path, and columns 3 and 4 the backfill
   * range. Before any call the file may be absent, which gives an empty string.
   */
  private def runs(): String = {
    val f = TestApi.orchestratorState.resolve("runs.tsv")
    if (Files.exists(f)) Files.readString(f) else ""
  }

  @BeforeAll
  def setUp(): Unit = {
    p = OpenProject("orch")
    OpenProject.addTable(p, "sales", "orders", "id,amount\n1,10\n2,20\n")
  }

  /** Schedules sales.orders, generates its DAG and deploys all DAGs: the deployed file names. */
  private def deploy(): List[String] = {
    // The cron is sent as the plain-text body. The schedule is set before generation so that the
    // generated DAGs include one for sales.orders.
    assertEquals(200, c.send("PUT", s"$api/table-schedule?domain=sales&table=orders", "0 2 * * *", "text/plain").status)
    val generated = c.get(s"$api/dag-generate")
    assertEquals(200, generated.status, generated.body)
    // A JSON null body deploys every generated DAG, whereas a JSON string names a single DAG, as
    // in the deploy test. exit is the command's exit code.
    val deployed = c.post(s"$api/dag-deploy", "null")
    assertEquals(200, deployed.status, deployed.body)
    assertEquals(0, deployed.json.path("exit").asInt())
    names(c.get(s"$api/dag-folder-contents?deployed=true"), "name")
  }

  @Test
  def templatesCanBeAddedListedAndDeleted(): Unit = {
    // The name follows the orchestrator__template__runner.py.j2 form and is stored under the kind
    // load, so it is listed as load/<name> next to the built-in transform template.
    val name = "airflow__custom__bash.py.j2"
    assertEquals(200, c.send("POST", s"$api/templates/load/$name", "# {{ dag_name }}", "text/plain").status)
    val listed = names(c.get(s"$api/templates"), "template")
    assertTrue(listed.contains(s"load/$name"), listed.toString)
    assertTrue(listed.contains("transform/airflow_transform.py.j2"), listed.toString)
    assertEquals(200, c.delete(s"$api/templates/load/$name").status)
    assertFalse(c.get(s"$api/templates").body.contains(name))
    // names not of the form orchestrator__template__runner.py.j2, or another kind, are refused
    assertNotEquals(200, c.send("POST", s"$api/templates/load/custom.py.j2", "x", "text/plain").status)
    assertNotEquals(200, c.send("POST", s"$api/templates/other/a__b__c.py.j2", "x", "text/plain").status)
  }

  @Test
  def dagConfigsAreWrittenReadAndDeleted(): Unit = {
    assertTrue(c.get(s"$api/configs/names?type=load").json.toString.contains("airflow_load"))
    assertFalse(c.get(s"$api/configs/names?type=load").json.toString.contains("airflow_transform"))
    assertNotEquals(200, c.get(s"$api/configs/names?type=other").status)
    // The filename holds a {{domain}} placeholder, which reads back unexpanded in both the YAML
    // form and the JSON form.
    val yaml = "version: 1\ndag:\n  comment: \"mine\"\n  template: \"load/airflow_load.py.j2\"\n  filename: \"mine_{{domain}}.py\"\n"
    val saved = c.send("POST", s"$api/configs/yaml/mine", yaml, "text/plain")
    assertEquals(200, saved.status, saved.body)
    assertTrue(c.get(s"$api/configs/yaml/mine").body.contains("mine_{{domain}}.py"))
    assertEquals("mine_{{domain}}.py", c.get(s"$api/configs/json/mine").json.path("dag").path("filename").asText())
    val dagInfo = json(Map("comment" -> "c", "template" -> "load/airflow_load.py.j2", "filename" -> "x.py", "options" -> Map()))
    // an existing config is kept unless upsert is asked for
    assertNotEquals(200, c.post(s"$api/configs/json/mine/false", dagInfo).status)
    assertEquals(200, c.post(s"$api/configs/json/mine/true", dagInfo).status)
    assertTrue(c.get(s"$api/configs/yaml/mine").body.contains("x.py"))
    assertEquals(200, c.delete(s"$api/configs/names/mine").status)
    assertFalse(c.get(s"$api/configs/names").body.contains("\"mine\""))
    // a config that cannot be written is an error
    Files.createDirectories(p.folder.resolve("metadata/dags/blocked.sl.yml"))
    assertNotEquals(200, c.send("POST", s"$api/configs/yaml/blocked", yaml, "text/plain").status)
    // a name that leaves the DAG folder, or YAML that does not parse, is refused
    assertNotEquals(200, c.get(s"$api/configs/yaml/..%2F..%2Fapplication").status)
    assertNotEquals(200, c.send("POST", s"$api/validate-yaml/mine", "dag: [", "text/plain").status)
  }

  @Test
  def generatedDagsLandInTheDagFolder(): Unit = {
    assertEquals("airflow", c.get(s"$api/dag-target-orchestrator").json.asText())
    assertEquals(6, c.get(s"$api/dag-filenames").json.size())
    val deployed = deploy()
    // fail returns Nothing, so when no load DAG for sales was deployed the test stops with the
    // deployed list as its message.
    val dag = deployed.find(_.startsWith("airflow_load_sales")).getOrElse(fail(deployed.toString))
    // Deployment puts each project's DAGs in a folder of its own, orch-<projectId>, under the DAG
    // folder. The file runs the load command for sales.orders.
    val file = TestApi.dagFolder.resolve(s"orch-${p.id}").resolve(dag)
    assertTrue(Files.readString(file).contains("load --domains sales --tables orders"))
    assertTrue(names(c.get(s"$api/dag-folder-contents"), "name").contains(dag))
    assertTrue(c.get(s"$api/dag-file-contents?path=$dag").body.contains("BashOperator"))
    assertNotEquals(200, c.get(s"$api/dag-file-contents?path=..%2F..%2Fmetadata%2Fapplication.sl.yml").status)
    // one DAG is deployed by its name; a name leaving the build DAG folder is refused
    assertEquals(200, c.post(s"$api/dag-deploy", json(dag)).status)
    assertNotEquals(200, c.post(s"$api/dag-deploy", json(s"../dags/$dag")).status)
    // The refused name must not have been written into the shared dags folder either.
    assertFalse(Files.exists(TestApi.dagFolder.resolve("dags").resolve(dag)))
  }

  @Test
  def dagsAreRunDryRunAndBackfilledByTheOrchestrator(): Unit = {
    val dag = deploy().find(_.startsWith("airflow_load_sales")).get
    val run = c.post(s"$api/dag-run?dag=$dag")
    assertEquals(200, run.status, run.body)
    // Each call answers with the command output: the run is expected to report queued and the dry
    // run passed.
    assertTrue(run.json.path("output").asText().contains("queued"), run.body)
    val dry = c.post(s"$api/dag-dry-run?dag=$dag")
    assertTrue(dry.json.path("output").asText().contains("passed"), dry.body)
    assertEquals(200, c.post(s"$api/dag-backfill?dag=$dag&start_date=2024-01-01&end_date=2024-01-31").status)
    val lines = runs().linesIterator.map(_.split("\t").toList).toList
    // A run uses the deployed copy in orch-<id>, while a dry run uses build/dags, and a backfill
    // passes its start and end as separate columns.
    assertTrue(lines.exists(l => l(1) == "run" && l(2).endsWith(s"orch-${p.id}/$dag")), runs())
    assertTrue(lines.exists(l => l(1) == "dry-run" && l(2).endsWith(s"build/dags/$dag")), runs())
    assertTrue(lines.exists(l => l(1) == "backfill" && l(3) == "2024-01-01" && l(4) == "2024-01-31"), runs())
    // an unknown DAG is not run
    val missing = c.post(s"$api/dag-run?dag=none.py")
    // An unknown DAG is reported as exit 1 in the body rather than through the status. A backfill
    // without end_date on an unknown DAG is refused outright.
    assertEquals(1, missing.json.path("exit").asInt(), missing.body)
    assertNotEquals(200, c.post(s"$api/dag-backfill?dag=none.py&start_date=2024-01-01").status)
  }

  @Test
  def deployedDagFilesAreDownloadedUploadedAndDeleted(): Unit = {
    val dag = deploy().find(_.startsWith("airflow_load_sales")).get
    val zip = OpenProject.bytes(p, s"$api/download")
    assertEquals("PK", new String(zip.take(2)))
    // the zip of the DAG configs goes back in place of metadata/dags
    assertEquals(200, c.sendBytes("POST", s"$api/upload", zip, "application/octet-stream").status)
    assertTrue(c.get(s"$api/configs/names").body.contains("airflow_load"))
    assertTrue(Files.exists(p.folder.resolve(s"metadata/dags/generated/$dag")))
    val deleted = c.delete(s"$api/dag-file-contents?path=$dag")
    assertEquals(200, deleted.status, deleted.body)
    assertFalse(Files.exists(TestApi.dagFolder.resolve(s"orch-${p.id}").resolve(dag)))
    assertFalse(names(c.get(s"$api/dag-folder-contents"), "name").contains(dag))
  }

  @Test
  def schedulesAreListedAndUpdated(): Unit = {
    // The task kpi.daily_totals is created first, because scheduling an unknown task fails, as
    // checked further down.
    val task = json(Map("name" -> "daily_totals", "domain" -> "kpi", "table" -> "daily_totals", "sql" -> "SELECT 1 AS n", "comment" -> "Totals"))
    assertEquals(200, c.post("/api/v1/tasks/kpi/daily_totals", task).status)
    assertEquals(200, c.send("PUT", s"$api/task-schedule?domain=kpi&task=daily_totals", "0 3 * * *", "text/plain").status)
    assertEquals(200, c.send("PUT", s"$api/table-schedule?domain=sales&table=orders", "0 4 * * *", "text/plain").status)
    val tasks = c.get(s"$api/task-schedules").json
    assertEquals("0 3 * * *", tasks.findValues("cron").asScala.map(_.asText()).head, tasks.toString)
    // Table and task schedules come back together, keyed here by their table field, so the task
    // appears under its table daily_totals.
    val all = c.get(s"$api/schedules").json.elements().asScala.map(s => s.path("table").asText() -> s.path("cron").asText()).toMap
    assertEquals(Map("daily_totals" -> "0 3 * * *", "orders" -> "0 4 * * *"), all)
    // an empty cron removes the schedule; an unknown table or task can't be scheduled
    assertEquals(200, c.send("PUT", s"$api/table-schedule?domain=sales&table=orders", "", "text/plain").status)
    // orders is the only table in this project, so element 0 is its schedule, whose cron is absent
    // or null once cleared.
    assertTrue(c.get(s"$api/table-schedules").json.get(0).path("cron").isMissingNode ||
      c.get(s"$api/table-schedules").json.get(0).path("cron").isNull)
    assertNotEquals(200, c.send("PUT", s"$api/table-schedule?domain=sales&table=nope", "0 1 * * *", "text/plain").status)
    assertNotEquals(200, c.send("PUT", s"$api/task-schedule?domain=kpi&task=ghost", "0 1 * * *", "text/plain").status)
  }

  @Test
  def orchestratorLoginOpensItsUiThroughTheProxy(): Unit = {
    // A valid env answers with a redirect and sets the orchestrator's own session cookies.
    val login = c.get(s"$api/login?env=DEV")
    assertEquals(302, login.status, login.body)
    // Header names are matched without regard to case, and one header may hold several values.
    // Only the name=value part before the first semicolon is kept for resending.
    val airflowCookies = login.headers.collect { case (k, v) if k.equalsIgnoreCase("set-cookie") => v }.flatten.map(_.split(";")(0)).toList
    assertTrue(airflowCookies.exists(_.startsWith("session=")), airflowCookies.toString)
    // With both the service session cookie and the orchestrator cookies in one Cookie header, the
    // proxy serves the page. With the service cookie alone it redirects to login, as the last test
    // shows.
    val session = s"_sessiondata=${c.cookie("_sessiondata").get}"
    val page = c.send("GET", "/airflow/home", headers = Seq("Cookie" -> (session :: airflowCookies).mkString("; ")))
    assertEquals(200, page.status, page.body)
    assertTrue(page.body.contains(s"Signed in as ${TestApi.Admin}"), page.body)
    // the user's Airflow account does not open with the email as password
    val guess = java.net.http.HttpClient.newHttpClient().send(
      java.net.http.HttpRequest.newBuilder(java.net.URI.create(s"${TestApi.airflow.url}/airflow/auth/token"))
        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(json(Map("username" -> TestApi.Admin, "password" -> TestApi.Admin))))
        .build(),
      java.net.http.HttpResponse.BodyHandlers.ofString()
    )
    assertEquals(401, guess.statusCode(), guess.body())
    // without a session the proxy refuses; an unknown env is refused before Airflow is called
    assertEquals(401, new Client().get("/airflow/home").status)
    assertNotEquals(302, c.get(s"$api/login?env=dev").status)
  }

  /** A project whose DAG configs target Snowflake, on a connection that names its options sfAccount, sfDatabase, ... */
  @Test
  def snowflakeDagRunTakesTheAlternateConnectionKeys(): Unit = {
    // A separate project, so replacing its DAG configs and its connection leaves orch untouched.
    val snow = OpenProject("snow")
    OpenProject.addTable(snow, "sales", "orders", "id\n1\n")
    val meta = snow.folder.resolve("metadata")
    // Deletes every regular file in metadata/dags whose name does not start with snowflake,
    // leaving only the Snowflake configs.
    Files.list(meta.resolve("dags")).iterator().asScala
      .filter(f => Files.isRegularFile(f) && !f.getFileName.toString.startsWith("snowflake")).foreach(Files.delete)
    val options = List("sfAccount: acc", "sfDatabase: db", "schema: s", "sfPassword: p", "sfUser: u", "sfWarehouse: wh")
    // Rewrites application.sl.yml so that the default connection sf is JDBC with the sf-prefixed
    // option keys plus a plain schema key.
    Files.writeString(meta.resolve("application.sl.yml"),
      "version: 1\napplication:\n  connectionRef: sf\n  connections:\n    sf:\n      type: JDBC\n      options:\n" + options.map(o => s"        $o\n").mkString)
    // A DAG file is placed straight into snow-<id>, so the run needs no generation or deployment.
    Files.writeString(Files.createDirectories(TestApi.dagFolder.resolve(s"snow-${snow.id}")).resolve("d.py"), "dag\n")
    val run = snow.client.post(s"$api/dag-run?dag=d.py")
    assertEquals(200, run.status, run.body)
    // the stand-in command records the SNOWFLAKE_ACCOUNT/SNOWFLAKE_DB it was given
    assertTrue(runs().linesIterator.exists(l => l.contains(s"snow-${snow.id}/d.py") && l.endsWith("\tacc/db")), runs())
  }

  @Test
  def orchestratorRedirectsThroughTheProxyPointAtTheService(): Unit = {
    val page = new Client().send("GET", "/airflow/home", headers = Seq("Cookie" -> s"_sessiondata=${c.cookie("_sessiondata").get}"))
    assertEquals(302, page.status, page.body)
    val location = page.header("Location").getOrElse("")
    // The redirect goes to the login path behind the service's own base URL, not to the
    // orchestrator's address.
    assertTrue(location.startsWith(s"${TestApi.baseUrl}/airflow/auth/login/"), location)
  }
}
