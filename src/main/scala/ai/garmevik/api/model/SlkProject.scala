/*
 * Models a row of the slk_project table and gives blocking doobie access to it. Each query runs on
 * a transactor from SlkApiSettings.apiConfig, with reads mostly on readOnlyTransactor and writes
 * on transactor. unsafeRunSync blocks the caller until the result is in. Every finder rewrites
 * ':OPS' to ':OP' in airflow_role before returning it, and every write returns true only when
 * exactly one row changed. A master value of -1 marks a project as its own master, while any other
 * value points at a master id; removal is either the soft markDeleted flag or a hard row delete.
 */
package ai.garmevik.api.model

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.utils.AESEncryption
import cats.effect.IO
import cats.effect.unsafe.implicits.global
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import doobie.implicits._
import doobie.util.log.LogHandler

import java.sql.Timestamp
import java.time.Instant

/**
 * Defaults describe a new project that is active, not deleted and its own master (-1), with
 * created and updated set to construction time. Both timestamps go through
 * LenientTimestampDeserializer when read from JSON.
 */
case class SlkProject(
  id: Long,
  code: String,
  name: String,
  description: String,
  repository: String,
  pat: Option[String],
  owner: Long,
  owner_email: String,
  access: SlkProjectAccess,
  airflow_role: String,
  active: Boolean = true,
  deleted: Boolean = false,
  master: Long = -1,
  @JsonDeserialize(using = classOf[LenientTimestampDeserializer])
  created: Timestamp = Timestamp.from(Instant.now()),
  @JsonDeserialize(using = classOf[LenientTimestampDeserializer])
  updated: Timestamp = Timestamp.from(Instant.now()),
  external_project: Option[String] = None,
  current_env: Option[String] = None,
  ai_model_name: Option[String] = None,
  ai_api_key: Option[String] = None,
  local_mode: Boolean = false,
  dag_folder: Option[String] = None,
  aes_secret_key: Option[String] = None
) {
  // Runs on every construction, including each copy and each row decoded by the queries below, so
  // whatever SlkAirflowAccess.validate enforces on airflow_role holds for every instance.
  SlkAirflowAccess.validate(airflow_role)
  /**
   * An empty repository string counts as self-hosted; any non-empty one does not.
   */
  def isSelfHosted(): Boolean = repository.isEmpty
  def getAirflowRoles(): Map[String, SlkAirflowAccess] = SlkAirflowAccess.roles(airflow_role)
  /**
   * Gives the master's id: with master -1, a project with id 7 resolves to 7, while master 3
   * resolves to 3.
   */
  def resolveMaster(): Long = {
    if (master == -1) id else master
  }

  @JsonIgnore
  def isMaster(): Boolean = {
    master == -1
  }
}

object SlkProject {
  /**
   * Found implicitly by the doobie queries below, so their SQL is logged through
   * DoobieLogHandler.scalaLogger.
   */
  implicit val logHandler: LogHandler[IO] = DoobieLogHandler.scalaLogger

  /**
   * With active true, this counts the owner's rows not marked deleted; with false, it counts only
   * rows marked deleted. The active column itself is not consulted, and countAll counts both
   * groups.
   */
  def count(currentUserId: Long, active: Boolean): Long = {
    val query =
      if (active)
        sql"""select count(*) as cnt from slk_project where owner = $currentUserId and not deleted"""
      else
        sql"""select count(*) as cnt from slk_project where owner = $currentUserId  and deleted"""
    query
      .query[Long]
      .unique
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  /**
   * Counts every row of the owner, deleted or not.
   */
  def countAll(currentUserId: Long): Long = {
    sql"""select count(*) as cnt from slk_project where owner = $currentUserId"""
      .query[Long]
      .unique
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
  }

  /**
   * Splits rows on the deleted column exactly as count does, so the two stay consistent when used
   * for paging.
   */
  def byOwner(currentUserId: Long, active: Boolean): List[SlkProject] = {
    val query =
      if (active)
        sql"""select id, code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key from slk_project where owner = $currentUserId and not deleted"""
      else
        sql"""select id, code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key from slk_project where owner = $currentUserId  and deleted"""
    val result = query
      .query[SlkProject]
      .to[List]
      .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
      .unsafeRunSync()
    // Rewrites each ':OPS' to ':OP' in airflow_role, so 'dev:OPS' becomes 'dev:OP'. The other
    // finders do the same, and each copy runs the constructor's validation again.
    result.map(prj => prj.copy(airflow_role = prj.airflow_role.replaceAll(":OPS", ":OP")))
  }

  /**
   * Leaves out the id column and stores a freshly generated AES key in place of
   * project.aes_secret_key. Returns true when one row is inserted.
   */
  def create(project: SlkProject) = {
    sql"""insert into slk_project(code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key) values(${project.code}, ${project.name}, ${project.description}, ${project.repository}, ${project.pat}, ${project.owner}, ${project.owner_email}, ${project.access}, ${project.airflow_role}, ${project.active}, ${project.deleted}, ${project.master}, ${project.created}, ${project.updated}, ${project.external_project}, ${project.current_env}, ${project.ai_model_name}, ${project.ai_api_key}, ${project.local_mode}, ${project.dag_folder}, ${AESEncryption
        .generateSecretKey()})""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /**
   * Removes the row outright, unlike markDeleted, which only sets the flag that count and byOwner
   * filter on.
   */
  def delete(projectId: Long): Boolean = {
    sql"""delete from slk_project where id = $projectId""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  def markDeleted(projectId: Long, deleted: Boolean): Boolean = {
    sql"""update slk_project set deleted = $deleted where id = $projectId""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  def activate(projectId: Long, active: Boolean): Boolean = {
    sql"""update slk_project set active = $active where id = $projectId""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  def updateNameAndDescriptionAndDagFolder(
    projectId: Long,
    name: String,
    description: String,
    dagFolder: Option[String]
  ): Boolean = {
    def validateDagFolder(folder: String): Boolean = {
      val components = folder.split("://")
      if (components.length == 2) {
        val protocol = components(0)
        // file is rejected
        // a one-letter protocol is likely a Windows drive letter, not a cloud storage protocol
        protocol != "file" && protocol.length != 1
      } else {
        false
      }
    }

    // Validation runs before the update, so a rejected folder throws and leaves the row unchanged.
    // None skips the check and writes NULL.
    dagFolder.foreach { folder =>
      if (!validateDagFolder(folder)) {
        throw new IllegalArgumentException(
          s"$folder uses an invalid protocol. Only cloud storage protocols (e.g., s3://, gs://, az://) are allowed"
        )
      }
    }
    sql"update slk_project set name=$name, description=$description, dag_folder = $dagFolder where id = $projectId".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /**
   * None clears current_env to NULL.
   */
  def updateCurrentEnv(projectId: Long, envName: Option[String]): Boolean = {
    sql"""update slk_project set current_env=$envName where id = $projectId""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /**
   * Matches only when the caller owns the project and it is not marked deleted; byOwnerAndId drops
   * the deleted test.
   */
  def byOwnerAndIdActive(currentUserId: Long, projectId: Long): Option[SlkProject] = {
    val result: Option[SlkProject] =
      sql"""select id, code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key from slk_project p where p.id = $projectId and p.owner = $currentUserId and not p.deleted"""
        .query[SlkProject]
        .option
        .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
        .unsafeRunSync()
    result.map(prj => prj.copy(airflow_role = prj.airflow_role.replaceAll(":OPS", ":OP")))
  }

  def byOwnerAndId(currentUserId: Long, projectId: Long): Option[SlkProject] = {
    val result: Option[SlkProject] =
      sql"""select id, code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key from slk_project p where p.id = $projectId and p.owner = $currentUserId"""
        .query[SlkProject]
        .option
        .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
        .unsafeRunSync()
    result.map(prj => prj.copy(airflow_role = prj.airflow_role.replaceAll(":OPS", ":OP")))
  }

  /**
   * Applies no owner or deleted filter, so callers must enforce access themselves.
   */
  def byId(projectId: Long): Option[SlkProject] = {
    val result =
      sql"""select id, code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key from slk_project p where p.id = $projectId"""
        .query[SlkProject]
        .option
        .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
        .unsafeRunSync()
    result.map(prj => prj.copy(airflow_role = prj.airflow_role.replaceAll(":OPS", ":OP")))
  }

  /**
   * doobie's option raises an error if more than one row shares the code; the same holds for the
   * other single-row finders.
   */
  def byCode(projectCode: String): Option[SlkProject] = {
    val result =
      sql"""select id, code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key from slk_project where code = $projectCode"""
        .query[SlkProject]
        .option
        .transact(SlkApiSettings.apiConfig.transactor)
        .unsafeRunSync()
    result.map(prj => prj.copy(airflow_role = prj.airflow_role.replaceAll(":OPS", ":OP")))
  }

  def byExternalProject(externalProject: String): Option[SlkProject] = {
    val result =
      sql"""select id, code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key from slk_project where external_project = $externalProject"""
        .query[SlkProject]
        .option
        .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
        .unsafeRunSync()
    result.map(prj => prj.copy(airflow_role = prj.airflow_role.replaceAll(":OPS", ":OP")))
  }

  /**
   * Finds the owner's project bound to a given master id; passing -1 targets the owner's own
   * master projects.
   */
  def byOwnerAndMaster(owner: Long, master: Long): Option[SlkProject] = {
    val result: Option[SlkProject] =
      sql"""select id, code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key from slk_project where owner = $owner and master = $master"""
        .query[SlkProject]
        .option
        .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
        .unsafeRunSync()
    result.map(prj => prj.copy(airflow_role = prj.airflow_role.replaceAll(":OPS", ":OP")))
  }

  /**
   * Lists every project pointing at this master across all owners, deleted ones included.
   */
  def byMaster(master: Long): List[SlkProject] = {
    val result =
      sql"""select id, code, name, description, repository, pat, owner, owner_email, access, airflow_role, active, deleted, master, created, updated, external_project, current_env, ai_model_name, ai_api_key, local_mode, dag_folder, aes_secret_key from slk_project where master = $master"""
        .query[SlkProject]
        .to[List]
        .transact(SlkApiSettings.apiConfig.readOnlyTransactor)
        .unsafeRunSync()
    result.map(prj => prj.copy(airflow_role = prj.airflow_role.replaceAll(":OPS", ":OP")))
  }

  def updateAccess(
    projectId: Long,
    memberId: Long,
    userAccess: SlkProjectAccess,
    airflowRole: String
  ): Boolean = {
    // Checks the new role the same way the constructor does before any SQL runs. The owner
    // condition makes the update match no row, and return false, when memberId does not own the
    // project.
    SlkAirflowAccess.validate(airflowRole)
    sql"""update slk_project set access = $userAccess, airflow_role = $airflowRole where id = $projectId and owner = $memberId"""
      .update
      .run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  def updatePAT(projectId: Long, memberId: Long, pat: String): Boolean = {
    if (pat == "") {
      // An empty PAT is rejected; use removePAT to clear it
      false
    } else {
      // Returns false both for a project that memberId does not own and for a missing id.
      sql"""update slk_project set pat = $pat where id = $projectId and owner = $memberId"""
        .update
        .run
        .transact(SlkApiSettings.apiConfig.transactor)
        .unsafeRunSync() == 1
    }
  }

  /**
   * Has no owner condition, unlike updatePAT and updateLocalMode, so any caller can rebind a
   * project by id.
   */
  def updateExternalProject(projectId: Long, externalProject: String): Boolean = {
    sql"""update slk_project set external_project = $externalProject where id = $projectId"""
      .update
      .run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /**
   * Only the owner's row changes; otherwise zero rows match and the result is false.
   */
  def updateLocalMode(projectId: Long, memberId: Long, localMode: Boolean): Boolean = {
    sql"""update slk_project set local_mode = $localMode where id = $projectId and owner = $memberId"""
      .update
      .run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  def updateAiApiKey(
    projectId: Long,
    memberId: Long,
    provider: String,
    apiKey: String
  ): Boolean = {
    if (apiKey == "") {
      // An empty API key is rejected; use removeAiApiKey to clear it
      false
    } else {
      // Writes the provider into ai_model_name together with the key in one statement, so the two
      // never diverge.
      sql"""update slk_project set ai_model_name = $provider, ai_api_key=$apiKey where id = $projectId and owner = $memberId"""
        .update
        .run
        .transact(SlkApiSettings.apiConfig.transactor)
        .unsafeRunSync() == 1
    }
  }

  // Clears the PAT, since updatePAT rejects empty values
  def removePAT(projectId: Long, memberId: Long): Boolean = {
    // Stores an empty string rather than NULL, so pat reads back as Some("") instead of None.
    sql"""update slk_project set pat = '' where id = $projectId and owner = $memberId""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  // Clears the AI model name and API key, since updateAiApiKey rejects empty keys
  def removeAiApiKey(projectId: Long, memberId: Long): Boolean = {
    // Both columns become empty strings, not NULL, and read back as Some("").
    sql"""update slk_project set ai_model_name = '', ai_api_key = '' where id = $projectId and owner = $memberId""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }

  /* Return the AES secret key of this project.
   * If the secret key is missing or empty, a new one is generated and stored
   * @param projectId: Project for which to get the secret key
   * @return AES secret key, None if the project does not exist
   */
  def aesSecretKey(projectId: Long): Option[String] = {
    SlkProject.byId(projectId) match {
      case Some(project) =>
        project.aes_secret_key match {
          // A stored key is reused only when non-empty; None and Some("") both fall through to
          // generation.
          case Some(secretKey) if secretKey.nonEmpty => Some(secretKey)
          case _ =>
            // The new key is written with updateAesSecretKey and then handed back to the caller.
            val secretKey = AESEncryption.generateSecretKey()
            project.copy(aes_secret_key = Some(secretKey))
            updateAesSecretKey(projectId, secretKey)
            Some(secretKey)
        }
      // A missing project yields None, and no key is generated or written.
      case None => None
    }
  }

  /**
   * Overwrites the key for the given id with no owner condition; within this object only
   * aesSecretKey calls it.
   */
  private def updateAesSecretKey(projectId: Long, secretKey: String): Boolean = {
    sql"""update slk_project set aes_secret_key = $secretKey where id = $projectId""".update.run
      .transact(SlkApiSettings.apiConfig.transactor)
      .unsafeRunSync() == 1
  }
}
