/*
 * Manages domain configurations, each kept as a `_config.sl.yml` file in a per-domain directory
 * under the area given by DatasetArea.load. Names are checked against the configured forced-domain
 * pattern before they are built into a path. Creating and renaming read and write YAML through
 * YamlSerde and the storage handler, and fill in a default incoming directory when metadata is
 * absent. Listing, external domains, object names and ACL collection go through the settings'
 * schema handler. Most methods wrap their work in Try, so failed assertions and thrown exceptions
 * come back as Failure values.
 */
package ai.garmevik.api.services

import ai.garmevik.api.utils.ApiUtils
import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.schema.handlers.DomainWithNameOnly
import ai.garmevik.schema.model._
import ai.garmevik.utils.YamlSerde
import com.fasterxml.jackson.databind.JsonNode
import org.apache.hadoop.fs.Path

import scala.collection.mutable.ListBuffer
import scala.util.Try

/**
 * Result of acls: grantee names sorted into three kinds, with the prefix stripped and duplicates
 * dropped because the fields are sets.
 */
case class UsersGroupsServiceAccounts(
  users: Set[String],
  groups: Set[String],
  serviceAccounts: Set[String]
)

class DomainService {

  // ////////////////////////////////////////
  // /// API
  // ////////////////////////////////////////

  /** check whether the domain config exists
    *
    * @param domainName
    * @param settings
    * @return
    */
  def exists(domainName: String)(implicit settings: Settings): Try[Boolean] =
    Try {
      // The name is checked before it is spliced into the path, so a name that fails the pattern
      // never reaches the storage handler.
      assert(DomainService.isDomainNameValid(domainName), s"domain name $domainName is invalid")
      val domainArea = DatasetArea.load(settings)
      val domainPath = new Path(s"$domainArea/$domainName/_config.sl.yml")
      settings.storageHandler().exists(domainPath)
    }

  /** save config
    *
    * @param domainNode
    * @param upsert
    *   if false, fail if domain already exists if true, overwrite domain _config.sl.yml file
    * @param settings
    * @return
    */
  def upsert(domainNode: JsonNode, upsert: Boolean)(implicit settings: Settings): Try[Unit] =
    Try {
      val domainName = domainNode.path("name").asText()
      assert(domainName.nonEmpty, "domain name is empty")
      assert(DomainService.isDomainNameValid(domainName), s"domain name $domainName is invalid")
      val domainArea = DatasetArea.load(settings)
      val domainPaths = settings.storageHandler().listDirectories(domainArea)
      // A name that differs only in case from an existing directory is rejected; for example,
      // "Sales" fails when "sales" exists. An exact match passes this scan and is left to the
      // existence check below.
      domainPaths.foreach { path =>
        val name = path.getName
        if (name.toLowerCase() == domainName.toLowerCase) {
          if (name != domainName) {
            throw new Exception(s"Domain $domainName already exists with name $name in $domainArea")
          }
        }
      }
      val domainPath = new Path(s"$domainArea/$domainName/_config.sl.yml")
      // When upsert is false, an existing config is an error; when it is true, the file is
      // overwritten.
      if (settings.storageHandler().exists(domainPath) && !upsert) {
        throw new Exception(s"Domain $domainName already exists")
      }
      val domain = YamlSerde.mapper.treeToValue(domainNode, classOf[DomainInfo])
      // Only a missing metadata block gets the default directory, for example
      // {{SL_DATASETS}}/incoming/sales. Existing metadata is kept as given, even if its directory
      // is None.
      val withMetadataDomain = domain.metadata match {
        case None =>
          domain
            .copy(metadata =
              Some(
                Metadata(directory = Some(s"{{SL_DATASETS}}/incoming/$domainName"))
              )
            )
        case Some(_) => domain
      }

      // The comment is checked after deserialization and defaulting, so nothing is written when it
      // is missing.
      if (withMetadataDomain.comment.isEmpty)
        throw new Exception(s"Domain $domainName: comment is required")

      // The parent directory is created before serializing, because a new domain has no directory
      // yet.
      settings.storageHandler().mkdirs(domainPath.getParent)
      YamlSerde.serializeToPath(domainPath, withMetadataDomain, settings.storageHandler())
    }

  /** rename domain
    *
    * @param oldDomainName
    * @param newDomainName
    * @param settings
    * @return
    */
  def rename(oldDomainName: String, newDomainName: String)(implicit
    settings: Settings
  ): Try[Unit] = {
    Try {
      // Only the old name is checked for emptiness; the new name is checked against the pattern
      // alone.
      assert(oldDomainName.nonEmpty, "domain name is empty")
      assert(DomainService.isDomainNameValid(oldDomainName), s"domain name $oldDomainName is invalid")
      assert(DomainService.isDomainNameValid(newDomainName), s"domain name $newDomainName is invalid")

      val domainArea = DatasetArea.load(settings)
      val domainPaths = settings.storageHandler().listDirectories(domainArea)
      // The match ignores case and includes the old directory itself, so a case-only rename such
      // as "sales" to "Sales" also fails here.
      domainPaths.foreach { path =>
        val name = path.getName
        if (name.toLowerCase() == newDomainName.toLowerCase) {
          throw new Exception(s"Domain $newDomainName already exists in $domainArea")
        }
      }
      val oldDomainPath = new Path(s"$domainArea/$oldDomainName/_config.sl.yml")
      if (!settings.storageHandler().exists(oldDomainPath)) {
        throw new Exception(s"Domain $oldDomainName does not exists")
      }
      val newDomainPath = new Path(s"$domainArea/$newDomainName/_config.sl.yml")
      if (settings.storageHandler().exists(newDomainPath)) {
        throw new Exception(s"Domain $newDomainPath already exists")
      }
      val content = settings.storageHandler().read(oldDomainPath)
      val oldDomainNode = YamlSerde.mapper.readTree(content)
      val domain = YamlSerde.mapper.treeToValue(oldDomainNode, classOf[DomainInfo]).copy(name = newDomainName)
      val withMetadataDomain = domain.metadata match {
        case None =>
          domain
            .copy(metadata =
              Some(
                Metadata(directory = Some(s"{{SL_DATASETS}}/incoming/$newDomainName"))
              )
            )
        case Some(metadata) =>
          // This is plain substring replacement on the whole directory string. Renaming "sales" to
          // "crm" turns ".../incoming/sales" into ".../incoming/crm", and every other occurrence
          // of "sales" in the path changes too.
          val newDirectory = metadata.directory.map(_.replace(oldDomainName, newDomainName))
          domain
            .copy(metadata =
              Some(
                metadata.copy(directory = newDirectory)
              )
            )
      }

      // The whole directory, table files included, is moved first. The config is then written at
      // the new path, replacing the moved copy with the renamed content.
      settings.storageHandler().move(oldDomainPath.getParent, newDomainPath.getParent)
      YamlSerde.serializeToPath(newDomainPath, withMetadataDomain, settings.storageHandler())
    }
  }

  /**
   * No existence check is made; any error raised by read becomes a Failure.
   */
  def loadAsYaml(projectId: Long, domainName: String)(implicit settings: Settings): Try[String] =
    Try {
      assert(DomainService.isDomainNameValid(domainName), s"domain name $domainName is invalid")
      val domainArea = DatasetArea.load(settings)
      val domainPath = new Path(s"$domainArea/$domainName/_config.sl.yml")
      settings.storageHandler().read(domainPath)
    }

  def loadAsDict(projectId: Long, domainName: String)(implicit
    settings: Settings
  ): Try[Map[String, Any]] = {
    // This assert runs outside any Try, so an invalid name throws instead of returning Failure;
    // loadAsYaml repeats the check inside its Try.
    assert(DomainService.isDomainNameValid(domainName), s"domain name $domainName is invalid")
    loadAsYaml(projectId, domainName).map(content => ApiUtils.yamlMap2Dict(content, "load"))
  }

  /** Check the domain against the current schema handler
    *
    * @param domain
    * @return
    *   the validation messages or whether the domain is valid
    */
  def checkValidity(
    domain: DomainInfo
  )(implicit settings: Settings): Either[List[ValidationMessage], Boolean] = {
    val schemaHandler = settings.schemaHandler()
    domain.checkValidity(schemaHandler)
  }

  def delete(domainName: String)(implicit settings: Settings): Try[Boolean] = {
    Try {
      assert(DomainService.isDomainNameValid(domainName), s"domain name $domainName is invalid")
      // Only direct children are counted: files ending in .sl.yml other than the domain config.
      // For example, _config.sl.yml plus orders.sl.yml gives 1, and the delete is refused.
      val domainPath = new Path(DatasetArea.load.toString + s"/$domainName")
      val countSchemas = settings
        .storageHandler()
        .list(domainPath, recursive = false)
        .count(finfo =>
          finfo.path.getName.endsWith(".sl.yml") && finfo.path.getName != "_config.sl.yml"
        )
      if (countSchemas > 0) {
        throw new Exception(
          s"Domain $domainName has $countSchemas schema(s). Please delete them first"
        )
      }
      // The returned Boolean is whatever the storage handler's delete reports.
      settings.storageHandler().delete(domainPath)
    }
  }

  def domains(implicit
    settings: Settings
  ): Try[List[DomainInfo]] = Try {
    val schemaHandler = settings.schemaHandler()
    schemaHandler.domains(reload = true)
  }

  def externals(implicit
    settings: Settings
  ): Try[List[DomainInfo]] = Try {
    val schemaHandler = settings.schemaHandler()
    schemaHandler.externals()
  }

  def objectNames(implicit
    settings: Settings
  ): Try[List[DomainWithNameOnly]] = Try {
    val schemaHandler = settings.schemaHandler()
    schemaHandler.objectNames()
  }

  def acls(implicit
    settings: Settings
  ): Try[UsersGroupsServiceAccounts] = {
    // The buffers are local to each call and are filled inside the map. If domains fails, the
    // Failure passes through and they are never read.
    val groups = new ListBuffer[String]
    val users = new ListBuffer[String]
    val serviceAccounts = new ListBuffer[String]
    this.domains.map { ds =>
      // Grants from both the acl and the rls entries of every table in every domain are pooled.
      val grants = ds
        .flatMap(domain =>
          domain.tables
            .flatMap(table => table.acl.flatMap(_.grants) ++ table.rls.flatMap(_.grants))
        )

      grants.foreach {
        // The first matching prefix wins. "serviceAccount:x" and "sa:x" both give service account
        // "x", "group:eng" gives group "eng", and an unprefixed "alice" is added to users
        // unchanged.
        case sa if sa.startsWith("serviceAccount:") =>
          serviceAccounts += sa.substring("serviceAccount:".length)
        case sa if sa.startsWith("sa:") =>
          serviceAccounts += sa.substring("sa:".length)
        case grp if grp.startsWith("group:") => groups += grp.substring("group:".length)
        case usr if usr.startsWith("user:")  =>
          users += usr.substring("user:".length)
        case other =>
          // grants without a known prefix are taken as users
          users += other
      }
      UsersGroupsServiceAccounts(users.toSet, groups.toSet, serviceAccounts.toSet)
    }
  }

  def names()(implicit settings: Settings): Try[List[String]] = Try {
    // If the dataset area is missing, it is created and an empty list returned. Otherwise the
    // directory names are returned in sorted order.
    if (settings.storageHandler().exists(DatasetArea.load)) {
      settings
        .storageHandler()
        .listDirectories(DatasetArea.load)
        .map(_.getName())
        .sorted
    } else {
      settings.storageHandler().mkdirs(DatasetArea.load)
      Nil
    }
  }

}

object DomainService {
  def isDomainNameValid(domainName: String)(implicit settings: Settings): Boolean = {
    val forceDomainPrefixRegex = settings.appConfig.forceDomainPattern.r
    // "__ignore__" is accepted whatever the pattern. matches() needs the whole name to match, so a
    // pattern of [a-z]+ rejects "sales1".
    domainName == "__ignore__" || forceDomainPrefixRegex.pattern.matcher(domainName).matches()
  }
}
