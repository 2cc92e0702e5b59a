/*
 * Models per-environment project settings and stores them as one JSON array in the properties text
 * column of slk_project_props. EnvProps and its deploy, run and Dataproc sections each offer
 * redacted(), which masks service-account strings through Redacter and keeps every other field.
 * SlkProjectProps converts between that column and Array[EnvProps] with the shared Jackson mapper.
 * Its companion runs blocking doobie statements through the configured transactors, and write
 * methods report success only when exactly one row changes.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.utils.Redacter
import cats.effect.IO
import cats.effect.unsafe.implicits.global
import com.fasterxml.jackson.annotation.JsonIgnore
import doobie.implicits.*
import doobie.util.log.LogHandler

import java.sql.Timestamp
import java.time.Instant

case class EnvProps(
  envName: String,
  deploy: Option[ProjectDeploy],
  run: Option[ProjectRun],
  dataprocConfig: Option[DataprocConfig]
) {
  /**
   * Redacts only the sections that are present; absent ones stay None.
   */
  def redacted(): EnvProps = {
    copy(
      deploy = deploy.map(_.redacted()),
      run = run.map(_.redacted()),
      dataprocConfig = dataprocConfig.map(_.redacted())
    )
  }
}
case class DataprocConfig(
  name: Option[String],
  region: Option[String]    // shall we provide the region ?
) {
  /**
   * Returns the config unchanged, so name and region are never masked.
   */
  def redacted(): DataprocConfig = {
    this
  }
}
case class ProjectDeploy(
  sa: Option[String],
  metadataUrl: Option[String],
  dagUrl: Option[String],
  branch: Option[String],
  tag: Option[String]
) {
  def redacted(): ProjectDeploy = {
    copy(
      sa = sa.map(Redacter.StringRedacter(_).redacted())
    )
  }
}
case class ProjectRun(sameAsDeploy: Boolean, sa: Option[String]) {
  def redacted(): ProjectRun = {
    copy(
      sa = sa.map(Redacter.StringRedacter(_).redacted())
    )
  }
}
/**
 * An id of -1 marks a row not yet inserted. Both timestamps default to the moment each instance is
 * built.
 */
case class SlkProjectProps(
  id: Long = -1L,
  project_id: Long,
  properties: String = "",
  created: Timestamp = Timestamp.from(Instant.now()),
  updated: Timestamp = Timestamp.from(Instant.now())
) {
  /**
   * Keeps Jackson from treating this getter as a property, so the parsed array is not serialized
   * next to the raw string.
   */
  @JsonIgnore
  def getEnvProps(): Array[EnvProps] =
    SlkApiSettings.jsonMapper.readValue(properties, classOf[Array[EnvProps]])
  def withEnvProps(properties: Array[EnvProps]): SlkProjectProps = {
    copy(properties = SlkApiSettings.jsonMapper.writeValueAsString(properties))
  }

}

object SlkProjectProps {
  def apply(projectId: Long, properties: EnvProps): SlkProjectProps = {
    SlkProjectProps(project_id = projectId).withEnvProps(Array(properties))
  }

  def apply(projectId: Long, properties: Array[EnvProps]): SlkProjectProps = {
    SlkProjectProps(project_id = projectId).withEnvProps(properties)
  }

  implicit val logHandler: LogHandler[IO] = DoobieLogHandler.scalaLogger
  def create(env: SlkProjectProps): Boolean = {
    // The id is not inserted, so the database supplies it. The call blocks until the insert
    // commits.
    sql"insert into slk_project_props(project, properties, created, updated) values(${env.project_id}, ${env.properties}, ${env.created}, ${env.updated})".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }
  def deleteById(id: Long): Boolean = {
    sql"delete from slk_project_props where id = $id".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }
  def deleteByProjectId(projectId: Long): Boolean = {
    // Returns false when the project had zero rows or several, even though several rows were then
    // deleted.
    sql"delete from slk_project_props where project = $projectId".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }
  def byProjectId(projectId: Long): Option[SlkProjectProps] = {
    val fragment =
      // Doobie's option fails if more than one row matches the project.
      sql"select id, project, properties, created, updated from slk_project_props e where e.project = $projectId"
    fragment
      .query[SlkProjectProps]
      .option
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }
  /**
   * Matches on the project id, as byProjectId does, not the row id.
   */
  def setProperties(projectId: Long, properties: Array[EnvProps], updated: Timestamp): Boolean = {
    // Uses the same mapper as withEnvProps so getEnvProps can read the result back; the created
    // time is left unchanged.
    val str = SlkApiSettings.jsonMapper.writeValueAsString(properties)
    sql"update slk_project_props set properties = $str, updated = $updated where project = $projectId".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }
}
