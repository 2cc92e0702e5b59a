/*
 * Bundles a required prompt and formatted history list with optional section, domain, model,
 * content and prompt type.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.services.ask.FomattedConvHistoryItem

case class ConvInput(
  section: Option[String],
  domain: Option[String],
  model: Option[String],
  history: List[FomattedConvHistoryItem],
  prompt: String,
  content: Option[String],
  promptType: Option[String]
)
