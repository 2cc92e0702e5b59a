/*
 * Wraps a plain string as a Content value; two instances are equal when their text matches.
 */
package ai.garmevik.api.git

case class Text(str: String) extends Content
