/*
 * Saves, loads and lists type definitions kept as YAML files named after the type under the types
 * area. save and load both resolve the name through typesPath first, and it rejects any name whose
 * path falls outside the types directory. save replaces the file outright, and load falls back to
 * an empty types list when the file is absent. all reads the types from the schema handler
 * instead.
 */
package ai.garmevik.api.services

import ai.garmevik.config.{DatasetArea, Settings}
import ai.garmevik.schema.model.{Type, TypesInfo}
import ai.garmevik.utils.YamlSerde
import com.fasterxml.jackson.databind.JsonNode
import org.apache.hadoop.fs.Path

import scala.util.Try

class TypeService() {

  private def typesPath(name: String)(implicit settings: Settings): Path = {
    val base = DatasetArea.types
    val path = new Path(base, s"$name.sl.yml")
    val basePath = base.toUri.getPath.stripSuffix("/") + "/"
    // Comparing against the base plus a trailing slash stops a sibling directory that merely
    // shares the prefix from passing.
    if (!path.toUri.getPath.startsWith(basePath))
      throw new IllegalArgumentException(s"Invalid type name: $name")
    path
  }

  def save(projectId: Long, types: TypesInfo, name: String)(implicit
    settings: Settings
  ): Try[Boolean] = {
    Try {

      val typesCometPath = typesPath(name)
      settings.storageHandler().delete(typesCometPath)
      // A version of 0 is raised to 1 before writing, and any other version is kept as is.
      val finalTypeDesc = if (types.version == 0) types.copy(version = 1) else types
      settings.storageHandler().write(YamlSerde.serialize(finalTypeDesc), typesCometPath)
      true
    }
  }

  def load(name: String)(implicit settings: Settings): Try[JsonNode] = {
    // Wrapping the path lookup turns an invalid name into a Failure instead of a thrown exception.
    Try(typesPath(name)).flatMap { typesCometPath =>
      if (settings.storageHandler().exists(typesCometPath)) {
        val content = settings.storageHandler().read(typesCometPath)
        Try(YamlSerde.mapper.readTree(content))
      } else {
        Try(YamlSerde.mapper.readTree("types: []"))
      }
    }
  }

  def all()(implicit settings: Settings): Try[List[Type]] = Try {
    val schemaHandler = settings.schemaHandler()
    schemaHandler.types()
  }
}
