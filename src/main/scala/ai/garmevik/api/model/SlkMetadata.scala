/*
 * Immutable data shapes for a folder listing: subfolder names and domains, each with its schema
 * references.
 */
package ai.garmevik.api.model

object SlkMetadata {

  case class FolderContent(
    path: String,
    folders: List[String],
    domains: List[DomainRef]
  )

  case class DomainRef(name: String, path: String, comment: String, schemas: List[SchemaRef])

  case class SchemaRef(name: String, path: String, comment: String)

}
