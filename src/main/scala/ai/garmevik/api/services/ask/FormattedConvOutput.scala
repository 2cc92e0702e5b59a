/*
 * Splits a raw reply's content into text and fenced code parts with FormattedConvPart.fromString.
 */
package ai.garmevik.api.services.ask

case class FormattedConvOutput(response: List[FormattedConvPart])

object FormattedConvOutput {
  def from(input: RawConvOutput): FormattedConvOutput = {
    val parts = FormattedConvPart.fromString(input.content)
    FormattedConvOutput(parts)
  }
}
