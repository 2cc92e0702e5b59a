/*
 * Manages project invites: it records an invite against a master project that the inviter owns,
 * lists invites, and handles the invitee's answer. Accepting copies the master project into a new
 * project owned by the invitee and linked back through master. Rejecting deletes the invite. Each
 * public method wraps its work in Try, so any thrown exception comes back as a Failure.
 */
package ai.garmevik.api.services

import ai.garmevik.api.model._
import ai.garmevik.api.routes.ProjectInviteAnswer
import ai.garmevik.config.Settings
import com.typesafe.scalalogging.StrictLogging

import java.util.UUID
import scala.util.{Failure, Success, Try}

class ProjectInviteService() extends StrictLogging {

  /**
   * If an invite already exists for the same invited email and master, the result is
   * Success(false) and nothing is written. Otherwise the master must be found as an active project
   * of the current user and must not be self hosted, or the result is a Failure.
   */
  def create(currentUserId: Long, invite: SlkProjectInvite): Try[Boolean] = {
    Try {
      SlkProjectInvite.byInvitedAndMaster(invite.invited, invite.master).headOption match {
        case Some(_) =>
          false
        case None =>
          val masterProject =
            SlkProject.byOwnerAndIdActive(currentUserId, invite.master) match {
              case Some(prj) => prj
              case None =>
                throw new Exception(s"Project not found for $currentUserId and ${invite.master}")
            }
          if (masterProject.isSelfHosted)
            throw new Exception(
              "You cannot invite to a self hosted project. The project should be hosted on a git server."
            )

          // Name, description and repository come from the master project and replace whatever the
          // caller sent in the invite.
          val inviteWithProjectInfo = invite.copy(
            name = masterProject.name,
            description = masterProject.description,
            repository = masterProject.repository
          )
          SlkProjectInvite.create(inviteWithProjectInfo)
      }
    }
  }

  def byInvitedAndStatus(
    invited: String,
    status: SlkInviteStatus
  ): Try[List[SlkProjectInvite]] = Try {
    SlkProjectInvite.byInvitedAndStatus(invited, status)
  }

  /**
   * Only a PENDING invite can be answered, and only while the invitee has no project with that
   * master. Any answer status other than REJECTED is handled as an acceptance.
   */
  def setInvitedStatus(invitedEmail: String, inviteAnswer: ProjectInviteAnswer)(implicit
    settings: Settings
  ): Try[SlkProject] = Try {
    val invited = SlkMember
      .byEmail(invitedEmail)
      .getOrElse(throw new Exception(s"Invited member not found for $invitedEmail"))

    // The invitee owning a project whose master is this one counts as membership, so a second
    // acceptance fails here.
    if (SlkProject.byOwnerAndMaster(invited.id, inviteAnswer.master).isDefined) {
      throw new Exception(s"user $invitedEmail already member of project ${inviteAnswer.master}")
    }
    SlkProjectInvite.byInvitedAndMaster(invitedEmail, inviteAnswer.master).headOption match {
      case Some(inv) =>
        if (inv.status != SlkInviteStatus.PENDING)
          throw new Exception(
            s"Invite is not pending for $invitedEmail and ${inviteAnswer.master}"
          )
        val hostMember = SlkMember
          .byEmail(inv.host)
          .getOrElse(throw new Exception(s"Host not found for ${inv.host}"))
        if (inviteAnswer.status != SlkInviteStatus.REJECTED) {
          val masterProject =
            // The master is looked up under the host's id, so the project must still belong to the
            // member who sent the invite.
            SlkProject.byOwnerAndIdActive(hostMember.id, inv.master) match {
              case Some(prj) => prj
              case None =>
                throw new Exception(s"Project not found for ${hostMember.id} and ${inv.master}")
            }
          // A project returned by the lookup still fails the answer if it is flagged inactive or
          // deleted.
          if (!masterProject.active)
            throw new Exception(s"Project is not active for ${hostMember.id} and ${inv.master}")
          if (masterProject.deleted)
            throw new Exception(s"Project is deleted for ${hostMember.id} and ${inv.master}")

          // The copy keeps the master's other fields but gets id -1 and a fresh UUID code. The
          // invitee becomes the owner, and the access and Airflow role come from the invite.
          val project = masterProject.copy(
            id = -1, // This will create a new project for the invited member
            code = UUID.randomUUID().toString, // This will create a new directory for the invited member
            owner = invited.id, // invited member is the owner
            owner_email = invited.email, // invited member is the owner
            access = inv.access,
            airflow_role = inv.airflow_role,
            master = inviteAnswer.master // setting the master project ID
          )
          val projectToCreate = SlkProjectCreate(project, inviteAnswer.pat)
          val projectService = new ProjectService()
          // The status is written before the project is created, so the invite stops being
          // pending. If creation fails, the branch below writes PENDING back so the invite can be
          // answered again.
          SlkProjectInvite.setInvitedStatus(
            invitedEmail,
            inviteAnswer.master,
            inviteAnswer.status
          ) // always update the status
          projectService.create(
            invited.id,
            invited.email,
            projectToCreate,
            sampleZipProjectFile = None
          )(settings) match {
            case Success(project) =>
              project
            // An error during the rollback is only printed. The original creation error is
            // rethrown and becomes this method's Failure.
            case Failure(e) =>
              e.printStackTrace()
              Try(
                SlkProjectInvite.setInvitedStatus(
                  invitedEmail,
                  inviteAnswer.master,
                  SlkInviteStatus.PENDING // rollback the status
                )
              ) match {
                case Success(_) =>
                  logger.error(
                    s"Failed to create project and rolled back invite for $invitedEmail and ${inviteAnswer.master}"
                  )
                case Failure(e) =>
                  e.printStackTrace()
              }
              throw e
          }
        } else {
          // Deleting the invite lets create accept a new invite later, because its duplicate check
          // finds no row for this pair.
          SlkProjectInvite.delete(hostMember.email, invitedEmail, inviteAnswer.master)
          // This project is returned but never stored; its text fields say "ignore" and its id is
          // -1.
          SlkProject(
            id = -1,
            code = UUID.randomUUID().toString,
            name = "ignore",
            description = "ignore",
            repository = "ignore",
            pat = None,
            owner = invited.id,
            owner_email = invited.email,
            access = SlkProjectAccess.ADMIN,
            airflow_role = SlkAirflowAccess.accessString(SlkAirflowAccess.USER)
          )
        }

      case None =>
        throw new Exception(s"Invite not found for $invitedEmail and ${inviteAnswer.master}")
    }

  }

  def byHostAndMaster(host: String, master: Long): Try[List[SlkProjectInvite]] = Try {
    SlkProjectInvite.byHostAndMaster(host, master)
  }
}
