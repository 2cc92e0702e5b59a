/*
 * Holds a model name and API key, written and parsed as one comma-separated "name,key" string.
 */
package ai.garmevik.api.config

case class AiApiCredentials(modelName: String, apiKey: String) {
  override def toString: String = s"$modelName,$apiKey"
}

object AiApiCredentials {
  def apply(s: String): AiApiCredentials = {
    val parts = s.split(",")
    AiApiCredentials(parts(0), parts(1))
  }
}
