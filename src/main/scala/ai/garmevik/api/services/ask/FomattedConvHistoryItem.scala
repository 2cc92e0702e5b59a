/*
 * One chat turn whose AI answer is split into typed parts; asText rejoins those parts with
 * newlines.
 */
package ai.garmevik.api.services.ask

/**
 * formatted history item
 */
case class FomattedConvHistoryItem(
  human: String,
  ai: List[FormattedConvPart]
) {
  def asText: (String, String) = {
    (human, ai.map(_.asText).mkString("\n"))
  }
}
