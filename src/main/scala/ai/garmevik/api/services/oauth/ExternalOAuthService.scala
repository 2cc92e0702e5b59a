/*
 * Turns a signed-in provider session into a local member. It checks the whitelist and email
 * verification, creates or auto-registers the member, then rejects members without access.
 */
package ai.garmevik.api.services.oauth

import ai.garmevik.api.model.SessionData
import ai.garmevik.api.model.SlkMember
import ai.garmevik.api.model.SlkUserAccess
import ai.garmevik.api.model.SlkWhitelist
import ai.garmevik.api.services.UsersService

trait ExternalOAuthService {

  def registerUser(sessionData: SessionData): SlkMember = {
    // apply whitelist based on email
    if (!SlkWhitelist.isValid(sessionData.email)) {
      throw new Exception(s"Email ${sessionData.email} not in whitelist")
    }

    if (!sessionData.isVerifiedEmail)
      throw new Exception(s"Email ${sessionData.email} not verified")

    // A first sign-in creates a member with WRITE access and a fresh API token.
    val user = SlkMember.byEmail(sessionData.email) match {
      case None =>
        // the API token is used to call the garmevik API
        val tokenString = new UsersService().createToken()
        // new user is automatically registered
        SlkMember.create(
          SlkMember(
            -1L,
            sessionData.name,
            sessionData.email,
            SlkUserAccess.WRITE,
            registered = true,
            tokenString
          )
        )
        // The member is read back by email after create, and the call fails if no record is found.
        SlkMember
          .byEmail(sessionData.email)
          .getOrElse(throw new Exception(s"Could not create user ${sessionData.email}"))
      case Some(user) =>
        if (!user.registered) {
          // auto register
          SlkMember.register(user.id, register = true)
          // This is the value read before register, so its registered field still reads false.
          user
        } else {
          user
        }
    }
    // An existing unregistered NOACCESS member has already been registered above before this check
    // rejects them.
    if (user.access == SlkUserAccess.NOACCESS) {
      // reject users without access
      throw new Exception(s"User ${user.email} has no access")
    }
    user
  }

}
