/*
 * Groups a name, a content string and a sql string into one immutable value compared field by
 * field.
 */
package ai.garmevik.api.model

case class TestExpectation(name: String, content: String, sql: String)
