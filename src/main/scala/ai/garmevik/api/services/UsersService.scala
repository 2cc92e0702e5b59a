/*
 * Wraps member, whitelist and password persistence calls in Try, so failures reach callers as
 * Failure values. Most operations look a member up by email first and throw inside the Try when
 * the result contradicts the request, which turns the message into the Failure. Creation and
 * deletion each touch both the member row and its password record.
 */
package ai.garmevik.api.services

import java.security.SecureRandom

import ai.garmevik.api.model._

import scala.util.Try

class UsersService() {

  def insertAll(emailOrDomain: Seq[String]): Try[Int] = Try {
    SlkWhitelist.insertAll(emailOrDomain)
  }

  def allUsers(): Try[List[SlkMember]] = Try {
    SlkMember.all()
  }

  def byId(userId: Long): Try[Option[SlkMember]] = Try {
    SlkMember.byId(userId)
  }

  /**
   * Rejects an email that is already taken. The stored member is always marked registered,
   * whatever flag the caller passed.
   */
  def createUser(user: SlkMember, password: String): Try[Boolean] = Try {
    SlkMember.byEmail(user.email) match {
      case Some(_) =>
        throw new Exception("User already exists")
      case None =>
        SlkMember.create(user.copy(registered = true))
        // The member is read back by email to get the id assigned on creation, which the password
        // record needs.
        val member = SlkMember
          .byEmail(user.email)
          .getOrElse(throw new Exception("Failed to create user"))
        SlkMemberPassword.register(SlkMemberPassword(member.id, password, 0, locked = false))
    }
  }

  /**
   * Deletion is refused while the member owns any project or holds any accepted invite. Only after
   * both checks pass are the password record and then the member row removed.
   */
  def deleteUser(userId: Long): Try[Boolean] = Try {
    val member = SlkMember.byId(userId).getOrElse(throw new Exception("User not found"))
    val ownedProjects = SlkProject.countAll(member.id)
    if (ownedProjects > 0)
      throw new Exception(s"User owns $ownedProjects project(s). Transfer or delete them first.")
    val activeInvites = SlkProjectInvite.byInvitedAndStatus(member.email, SlkInviteStatus.ACCEPTED)
    if (activeInvites.nonEmpty)
      throw new Exception(
        s"User is a member of ${activeInvites.size} project(s). Remove them from projects first."
      )
    SlkMemberPassword.delete(member.id)
    SlkMember.delete(member.id)
  }

  def updateUserAccess(user: SlkMember): Try[Int] = Try {
    SlkMember.byEmail(user.email) match {
      case Some(u) =>
        // Copying the stored id onto the incoming member makes the update hit the row found by
        // email, whatever id the caller supplied. The disabled and role updates follow the same
        // pattern.
        SlkMember.updateAccess(user.copy(id = u.id))
      case None =>
        throw new Exception("User not found")
    }
  }

  def updateUserPassword(email: String, password: String): Try[Boolean] = Try {
    SlkMember.byEmail(email) match {
      case Some(member) =>
        SlkMemberPassword.update(SlkMemberPassword(member.id, password, 0, locked = false))
      case None =>
        throw new Exception("User not found")
    }
  }

  def updateUserDisabled(user: SlkMember): Try[Int] = Try {
    SlkMember.byEmail(user.email) match {
      case Some(u) =>
        SlkMember.updateDisabled(user.copy(id = u.id))
      case None =>
        throw new Exception("User not found")
    }
  }

  def updateUserRole(user: SlkMember): Try[Int] = Try {
    SlkMember.byEmail(user.email) match {
      case Some(u) =>
        SlkMember.updateRole(user.copy(id = u.id))
      case None =>
        throw new Exception("User not found")
    }
  }

  /**
   * Draws 32 random bytes and writes each as two hex digits, so the token is the prefix followed
   * by 64 hex characters.
   */
  def createToken(): String = {
    val random = new SecureRandom()
    val token = new Array[Byte](32)
    random.nextBytes(token)
    "sl_token:" + token.map("%02x".format(_)).mkString
  }
}
