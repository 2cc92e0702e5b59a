/*
 * Lets each chat kind supply the endpoint path that stream_llm appends to the service URL.
 */
package ai.garmevik.api.services.ask

trait AskLLMType {
  def uri: String
}
