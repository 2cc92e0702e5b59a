/*
 * Holds a required name and description, plus a DAG folder that defaults to None.
 */
package ai.garmevik.api.services

case class SlkProjectUpdate(
  name: String,
  description: String,
  dagFolder: Option[String] = None
)
