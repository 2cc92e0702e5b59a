package ai.garmevik.api.model

/**
 * What the UI needs to know about the server's mode: the API mode (LOCAL, CLOUD, ALL, SAAS), the
 * application type and whether the SaaS DuckDB mode is forced on.
 */
case class ApiMode(apiMode: String, appType: String, saasDuckdbMode: Boolean)
