/*
 * Returns the object names from the schema handler built from the settings, with any exception
 * held in the Try.
 */
package ai.garmevik.api.services

import ai.garmevik.config.Settings
import ai.garmevik.schema.handlers.DomainWithNameOnly

import scala.util.Try

class CompletionService {
  def names()(implicit settings: Settings): Try[List[DomainWithNameOnly]] = Try {
    implicit val schemaHandler = settings.schemaHandler()
    schemaHandler.objectNames()
  }
}
