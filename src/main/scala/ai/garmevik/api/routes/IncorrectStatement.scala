package ai.garmevik.api.routes

/**
 * Body of ai/fix: the SQL statement that failed and the error it raised.
 */
case class IncorrectStatement(query: String, error: String)
