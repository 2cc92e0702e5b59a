/*
 * Serves the admin-only HTTP API under "users": listing and bulk-adding whitelist entries, and
 * listing, fetching, creating, deleting and updating members. Each endpoint builds on
 * serviceEndpoint, so the session from secureEndpoint reaches its server logic. That logic asserts
 * admin access, then calls SlkWhitelist or the shared UsersService. Each result is turned into the
 * server's response form by toFutureEither, and routes collects all ten endpoints for
 * registration.
 */
package ai.garmevik.api.routes
import ai.garmevik.api.model.{SlkMember, SlkUserAccess, SlkWhitelist}
import ai.garmevik.api.services.UsersService
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import sttp.tapir.generic.auto.schemaForCaseClass
import sttp.tapir.json.jackson.TapirJackson.{jsonBody => tapirJsonBody}
import sttp.tapir._

import scala.util.Try

/**
 * Unknown JSON fields are ignored. When the class is built in Scala without access or role, they
 * default to "NOACCESS" and "public".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class CreateUserRequest(
  email: String,
  name: String,
  password: String,
  access: String = "NOACCESS",
  role: String = "public"
)

/**
 * Body for PUT users/password; it picks the account by email, not by numeric id.
 */
case class UpdatePasswordRequest(email: String, password: String)
class UsersRoutes extends SlkRoute {
  /**
   * One UsersService per routes instance, used by every member endpoint below.
   */
  val service: UsersService = new UsersService()

  /**
   * Every route below extends this endpoint, so all of them live under "users" and require the
   * secure endpoint's session.
   */
  lazy val serviceEndpoint =
    secureEndpoint
      .in("users")
      .tags(List("User Management"))

  /**
   * GET users/whitelist returns only the emailOrDomain string of each whitelist entry.
   */
  val allWhitelistRoute = serviceEndpoint
    .in("whitelist")
    .get
    .out(tapirJsonBody[List[String]])
    .serverLogic(session =>
      _ => {
        assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        Try {
          SlkWhitelist.all().map(_.emailOrDomain)
        }
      }.toFutureEither
    )

  /**
   * POST users/whitelist takes a JSON array of strings and returns whatever Int
   * SlkWhitelist.insertAll reports.
   */
  val insertAllWhitelistRoute = serviceEndpoint
    .in("whitelist")
    .post
    .in(tapirJsonBody[Seq[String]])
    .out(tapirJsonBody[Int])
    .serverLogic(session =>
      all => {
        assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        Try{
          SlkWhitelist.insertAll(all)
        }
      }.toFutureEither
    )

  /**
   * GET users with no further path lists every member through the service.
   */
  val getAllMembersRoute = serviceEndpoint.get
    .out(tapirJsonBody[List[SlkMember]])
    .serverLogic(session => {_ =>
      assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
      service.allUsers().toFutureEither}
    )

  /**
   * GET users/{userid} must decode the segment as a Long, so a request for users/whitelist fails
   * to decode here.
   */
  val getMemberRoute = serviceEndpoint.get
    .in(path[Long]("userid"))
    .out(tapirJsonBody[Option[SlkMember]])
    .serverLogic(session => userId =>
      {
        assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        service.byId(userId)
      }.toFutureEither
    )

  /**
   * DELETE users/{userid} returns the Boolean reported by deleteUser.
   */
  val deleteMemberRoute = serviceEndpoint.delete
    .in(path[Long]("userid"))
    .out(tapirJsonBody[Boolean])
    .serverLogic(session => userId =>
      {
        assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        service.deleteUser(userId)
      }.toFutureEither
    )
  val createMemberRoute = serviceEndpoint.post
    .in(tapirJsonBody[CreateUserRequest])
    .out(tapirJsonBody[Boolean])
    .serverLogic(session =>
      userRequest => {
        // The semicolon is needed: without it Scala would read the brace block on the next line as
        // an argument applied to assert's result.
        assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint");
        {
          val member =
            // The id is fixed at 0 and registered at true. The access string is converted through
            // SlkUserAccess, and the role is copied as sent.
            SlkMember(0, userRequest.name, userRequest.email, SlkUserAccess(userRequest.access), registered = true, "", userRequest.role)
          service.createUser(member, userRequest.password)
        }
      }.toFutureEither
    )

  /**
   * PUT users accepts a whole SlkMember, but only updateUserAccess is called with it.
   */
  val updateMemberAccessRoute = serviceEndpoint.put
    .in(tapirJsonBody[SlkMember])
    .out(tapirJsonBody[Int])
    .serverLogic(session =>
      member => {
        assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        service.updateUserAccess(member)
      }.toFutureEither
    )

  val updateMemberRoleRoute = serviceEndpoint
    .in("role")
    .put
    .in(tapirJsonBody[SlkMember])
    .out(tapirJsonBody[Int])
    .serverLogic(session =>
      member => {
        assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        service.updateUserRole(member)
      }.toFutureEither
    )

  val updateMemberDisabledRoute = serviceEndpoint
    .in("disabled")
    .put
    .in(tapirJsonBody[SlkMember])
    .out(tapirJsonBody[Int])
    .serverLogic(session =>
      member => {
        assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        // The session email and member email are compared as exact strings, so an admin cannot
        // disable the account they are signed in with.
        assert(session.email != member.email, "You cannot disable your own account")
        service.updateUserDisabled(member)
      }.toFutureEither
    )

  val updateMemberPasswordRoute = serviceEndpoint
    .in("password")
    .put
    .in(tapirJsonBody[UpdatePasswordRequest])
    .out(tapirJsonBody[Boolean])
    .serverLogic(session =>
      request => {
        assert(session.accessLevel() == SlkUserAccess.ADMIN, "Only admin can access this endpoint")
        service.updateUserPassword(request.email, request.password)
      }.toFutureEither
    )

  /**
   * Literal-path endpoints such as whitelist come before the userid endpoints in this list.
   */
  lazy val routes = Seq(
    allWhitelistRoute,
    insertAllWhitelistRoute,
    getAllMembersRoute,
    getMemberRoute,
    createMemberRoute,
    deleteMemberRoute,
    updateMemberAccessRoute,
    updateMemberRoleRoute,
    updateMemberDisabledRoute,
    updateMemberPasswordRoute
  )
}
