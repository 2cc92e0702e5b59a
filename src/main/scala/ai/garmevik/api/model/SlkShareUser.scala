/*
 * Ties a mail string to a Long project id; equal fields give equal values.
 */
package ai.garmevik.api.model

case class SlkShareUser(projectId: Long, mail: String)
