/*
 * Two singleton AskLLMType cases, Chat and Agent, each carrying a fixed URI path.
 */
package ai.garmevik.api.services.ask

object AskLLMTypes {
  case object Chat extends AskLLMType {
    val uri = "/ask/chat"
  }

  case object Agent extends AskLLMType {
    val uri = "/ask/agent"
  }
}
