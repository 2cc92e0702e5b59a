package ai.garmevik.api.services.ask

case class FormattedConvPart(typ: String, content: String) {
  def asText: String = {
    if (typ == "text") {
      s"\n$content\n"
    }
    else {
      // Non-text parts are fenced with ''' rather than ```, so fromString does not split this
      // output back into parts.
      s"\n'''$typ\n$content\n'''\n"
    }
  }
}

object FormattedConvPart {

  def fromString(input: String): List[FormattedConvPart] = {
    val delimiter = "```"
    var remaining = input
    var results = List.empty[FormattedConvPart]

    while (remaining.contains(delimiter)) {

      val beforeIndex = remaining.indexOf(delimiter)
      val beforeText = remaining.substring(0, beforeIndex).trim
      remaining = remaining.substring(beforeIndex + delimiter.length)

      // The language tag runs to the first whitespace. A bare ```\nselect has an empty tag.
      val spaceIndex = remaining.indexWhere(c => Character.isWhitespace(c))
      // A fence with no whitespace after it is a tag with no content.
      val language = if (spaceIndex == -1) remaining else remaining.substring(0, spaceIndex)
      remaining = if (spaceIndex == -1) "" else remaining.substring(spaceIndex).trim

      val endIndex = remaining.indexOf(delimiter)
      // An unclosed fence runs to the end of the input.
      val content = (if (endIndex == -1) remaining else remaining.substring(0, endIndex)).trim
      remaining = if (endIndex == -1) "" else remaining.substring(endIndex + delimiter.length).trim

      if (beforeText.nonEmpty)
        results :+= FormattedConvPart("text", beforeText)
      results :+= FormattedConvPart(language, content)
    }

    if (remaining.nonEmpty)
      results :+= FormattedConvPart("text", remaining)
    results
  }

}
