/*
 * Settings for calling an AI service, loaded as the ai field of ApiConfig.
 */
package ai.garmevik.api.config

final case class AiConfig(
  url: String,
  model: String,
  maxTotalThreads: Int,
  maxThreadsPerRoute: Int,
  maxIdleTimeInSeconds: Int,
  providers: String,
  applicationKey: String
)
