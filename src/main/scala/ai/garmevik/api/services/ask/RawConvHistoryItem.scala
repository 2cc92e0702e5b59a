/*
 * Plain-text chat turn as sent to the AI service.
 */
package ai.garmevik.api.services.ask

/**
 * raw history item (not parsed)
 */
case class RawConvHistoryItem(human: String, ai: String)

object RawConvHistoryItem {
  /**
   * For example, parts text "hi" and sql "select 1" render as "\nhi\n" and "\n'''sql\nselect
   * 1\n'''\n", joined by a newline.
   */
  def from(item: FomattedConvHistoryItem): RawConvHistoryItem = {
    RawConvHistoryItem(item.human, item.ai.map(_.asText).mkString("\n"))
  }
}
