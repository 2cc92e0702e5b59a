/*
 * JSON body for the invite status endpoint: master id, new status and pat.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.model.SlkInviteStatus

case class ProjectInviteAnswer(master: Long, status: SlkInviteStatus, pat: String)
