/*
 * Adds redacted() to strings by implicit conversion: text that already starts with the marker is
 * kept, anything else becomes just the marker.
 */
package ai.garmevik.api.utils

object Redacter extends Redacter

trait Redacter {
  private val REDACTED = "**REDACTED**"

  implicit class StringRedacter(clear: String) {
    def redacted(): String = {
      if (clear.startsWith(REDACTED)) clear
      else REDACTED
    }

    def clear(): String = {
      if (clear.startsWith(REDACTED)) clear
      else clear
    }
  }
}
