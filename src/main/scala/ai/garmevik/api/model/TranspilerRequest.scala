/*
 * Carries a query string, its target Dialect, and a format flag defaulting to true.
 */
package ai.garmevik.api.model

import ai.garmevik.transpiler.JSQLTranspiler.Dialect
case class TranspilerRequest(dialect: Dialect, query: String, format: Boolean = true)
