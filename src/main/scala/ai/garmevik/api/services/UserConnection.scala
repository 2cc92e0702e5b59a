/*
 * Groups a named connection with its environment description.
 */
package ai.garmevik.api.services
import ai.garmevik.config.Settings.ConnectionInfo
import ai.garmevik.schema.model.EnvDesc

case class UserConnection(name: String, connection: ConnectionInfo, env: EnvDesc)
