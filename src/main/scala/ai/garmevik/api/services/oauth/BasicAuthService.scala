/*
 * Runs email sign-up, magic-link verification and sign-in for members. signupStart and
 * sendMagicCode mail a six-digit code and return a signed, time-limited payload; the client later
 * sends back both the code and the payload. signupFinish, userPasswordSignin and demoSignupFinish
 * then check the payload through extractMagicCode against the request. Password sign-in counts
 * failed attempts and locks the account once it reaches the configured limit. Member and password
 * rows are read and written through the SlkMember and SlkMemberPassword companions.
 */
package ai.garmevik.api.services.oauth

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.{SlkMember, SlkMemberPassword, SlkUserAccess, SlkWhitelist}
import ai.garmevik.api.routes.PasswordUpdateRequest
import ai.garmevik.api.routes.oauth.SignInRequest
import ai.garmevik.api.services.UsersService
import ai.garmevik.api.utils.{MailClient, Mustache}
import com.github.mustachejava.DefaultMustacheFactory
import com.softwaremill.pekkohttpsession.{BasicSessionEncoder, SessionConfig, SessionSerializer}
import com.typesafe.scalalogging.StrictLogging

import java.security.SecureRandom
import scala.util.{Failure, Success, Try}

class BasicAuthService(apiSettings: SlkApiSettings) extends StrictLogging {
  val mf: DefaultMustacheFactory = new DefaultMustacheFactory()

  /**
   * Gives the issue time passed to magicEncoder.encode. extractMagicCode reads the system clock
   * directly instead of calling this.
   */
  def nowMillis: Long = System.currentTimeMillis

  /**
   * Signs a string map into the token that goes back to the client. Each payload holds name,
   * email, password (empty when none is given) and the magic code.
   */
  val magicEncoder = new BasicSessionEncoder[Map[String, String]]()(
    SessionSerializer.mapToStringSessionSerializer
  )

  /**
   * Ten minutes, in seconds, written into config so every magic payload expires after that.
   */
  private val maxLinkAge = 600L
  private def defaultClassLoader = classOf[org.apache.pekko.actor.ActorSystem].getClassLoader

  // Session config whose max age bounds the validity of a magic link
  private val config = {
    SessionConfig
      .fromConfig()
      .copy(sessionMaxAgeSeconds = Some(maxLinkAge))
  }

  /**
   * Builds a six-digit code. For example, 42 becomes 100042, a value between 100000 and 999999
   * stays as it is, and 1234567890 is cut to "123456".
   */
  private def magicNumber(): String = {
    // 6-digits magic number
    val rand = Math.abs(new SecureRandom().nextInt())
    if (rand < 100000) {
      (rand + 100000).toString
    } else {
      rand.toString.substring(0, 6)
    }
  }

  /**
   * Second sign-up step. The email must still be unknown, and both magic and encoded must be
   * present. A failed assert throws AssertionError, which the surrounding Try returns as a
   * Failure.
   */
  def signupFinish(signupRequest: SignInRequest): Try[SlkMember] = Try {
    SlkMember.byEmail(signupRequest.email) match {
      case Some(_) =>
        throw new Exception(s"User already exist ${signupRequest.email}")
      case None =>
        val email = signupRequest.email
        val password = signupRequest.password
        (signupRequest.magic, signupRequest.encoded) match {
          case (Some(magic), Some(encoded)) =>
            extractMagicCode(encoded) match {
              case Success((decodedName, decodedEMail, decodedMagic, _)) =>
                logger.info(s"$decodedEMail == $email")
                assert(decodedEMail == email, s"decodedEMail == email ? $decodedEMail == $email")
                logger.info(s"$decodedMagic == $magic")
                assert(decodedMagic == magic, s"$decodedMagic == $magic")
                // The new member is created with WRITE access and a fresh token. The password
                // saved is the one in this request, not the one in the payload.
                val tokenString = new UsersService().createToken()
                SlkMember.create(
                  SlkMember(
                    id = -1, // will be replaced by auto_increment
                    name = decodedName,
                    email = email,
                    access = SlkUserAccess.WRITE,
                    registered = true,
                    token = tokenString
                  )
                )
                // Reads the member back by email to get the id assigned on insert, which the
                // password row needs.
                val member = SlkMember
                  .byEmail(email)
                  .getOrElse(
                    throw new Exception(
                      s"Should never happen: User $email not found"
                    )
                  ) // should never happen
                // A false result from register is turned into a Failure, but the member row
                // created above stays in place.
                if (
                  !SlkMemberPassword.register(SlkMemberPassword(member.id, password, 0, locked = false))
                )
                  throw new Exception(
                    s"Could not register member ${member.id} for user email $email"
                  )
                member
              case Failure(e) =>
                throw e
            }
          case _ =>
            throw new Exception(
              s"Invalid finish signup request $signupRequest"
            )
        }
    }
  }

  /**
   * True only when a password row exists for the id.
   */
  def hasPassword(userId: Long): Try[Boolean] = Try {
    SlkMemberPassword.select(userId).isDefined
  }

  /**
   * First sign-up step. It accepts only an unknown email that is on the whitelist and a request
   * with neither magic nor encoded set. It returns the signed payload that the client must send
   * back later.
   */
  def signupStart(signupRequest: SignInRequest): Try[String] = Try {
    SlkMember.byEmail(signupRequest.email) match {
      case Some(_) =>
        throw new Exception(s"${signupRequest.email} already registered")
      case None =>
        val name = signupRequest.name
        val email = signupRequest.email
        val password = signupRequest.password

        (signupRequest.magic, signupRequest.encoded) match {
          case (None, None) =>
            val valid = SlkWhitelist.isValid(email)
            if (!valid)
              throw new Exception(s"Email $email not whitelisted")
            // The call to .get turns a mail or encoding Failure into an exception, so this Try
            // fails too.
            sendMagicCode(name, email, Option(password)).get
          case (_, _) =>
            throw new Exception(
              s"Invalid start signup request $signupRequest"
            )
        }
    }
  }

  /**
   * Mails the code and returns the encoded payload. The payload carries no expiry of its own apart
   * from the issue time and config's max age.
   */
  def sendMagicCode(
    name: Option[String],
    email: String,
    password: Option[String] = None
  ) = Try {
    // If no name is given, it comes from the local part of the email with non-alphanumerics turned
    // to spaces, so "jean.dupont@x" gives "jean dupont".
    val userName =
      name.getOrElse(
        email.split("@").headOption.getOrElse("").replaceAll("[^a-zA-Z0-9]", " ")
      )
    val magic = magicNumber()
    // 600 seconds divided by 60 gives "10" minutes in the email.
    val expireInMinutes = config.sessionMaxAgeSeconds.getOrElse(600L) / 60
    val encoded = magicEncoder.encode(
      Map(
        "name"     -> userName,
        "email"    -> email,
        "password" -> password.getOrElse(""),
        "magic"    -> magic
      ),
      nowMillis,
      config
    )

    val magicSubjectAndBody =
      Mustache.layout(
        "scalate/magic-login.mustache",
        Map(
          "magic-number"       -> magic,
          "magic-email"        -> email,
          "magic-expire-in-mn" -> expireInMinutes.toString
        )
      )
    // The first line of the rendered template is the subject and the rest is the body. Without a
    // newline, indexOf returns -1, substring throws, and the Try fails.
    val indexNewLine = magicSubjectAndBody.indexOf('\n')
    val magicSubject = magicSubjectAndBody.substring(0, indexNewLine)
    val magicBody = magicSubjectAndBody.substring(indexNewLine + 1)
    MailClient.send(
      apiSettings.apiConfig.email.from,
      email,
      magicSubject,
      magicBody
    )

    encoded
  }

  /**
   * Decodes the payload and returns (name, email, magic, password). It fails on a bad signature,
   * on an expiry time already past, or on a missing key, because Map.apply throws inside map.
   */
  def extractMagicCode(encoded: String): Try[(String, String, String, String)] = {
    magicEncoder
      .decode(encoded, config)
      .map { value =>
        if (!value.signatureMatches)
          throw new Exception("Invalid signature")
        if (
          value.expires.exists(
            _ - System.currentTimeMillis() < 0
          )
        )
          throw new Exception("Magic link expired")
        (
          value.t("name"),
          value.t("email"),
          value.t("magic"),
          value.t("password")
        )
      }
  }

  /**
   * Changes the password only when the old password matches for that email. It also clears
   * failures and the lock, so it unlocks a locked account.
   */
  def update(passwordUpdateRequest: PasswordUpdateRequest): Try[Boolean] = Try {
    SlkMember.byEmail(passwordUpdateRequest.email) match {
      case None =>
        throw new Exception(s"Unknown ${passwordUpdateRequest.email}")
      case Some(member) =>
        SlkMemberPassword.byIdAndPassword(
          member.id,
          passwordUpdateRequest.old_password
        ) match {
          case None =>
            throw new Exception(
              s"User with old password not found for user ${passwordUpdateRequest.email} "
            )
          case Some(memberPassword) =>
            SlkMemberPassword.update(
              memberPassword.copy(
                password = passwordUpdateRequest.new_password,
                failures = 0,
                locked = false
              )
            )
            true
        }
    }
  }

  /**
   * Looks up a member by API token, refuses NOACCESS, and records the login time.
   */
  def tokenSignin(token: String): Try[SlkMember] = Try {
    SlkMember.byToken(token) match {
      case None =>
        throw new Exception(s"Unknown user token $token")
      case Some(member) =>
        if (member.access == SlkUserAccess.NOACCESS)
          throw new Exception(s"Access disabled for user ${member.email}")
        logger.info(s"TokenSignin: ${member.email}")
        SlkMember.updateLoggedIn(member.id)
        member
    }
  }

  /**
   * Password sign-in, optionally preceded by magic-link verification. A magic link writes the
   * request password first, so the check below compares against that same password.
   */
  def userPasswordSignin(signinRequest: SignInRequest): Try[SlkMember] = Try {
    // Reads apiMode from the SlkApiSettings companion, not from the apiSettings instance.
    if (
      !Set("LOCAL", "ALL", "SAAS").contains(
        SlkApiSettings.apiConfig.apiMode.toUpperCase()
      )
    )
      throw new Exception("On premise is not enabled")

    SlkMember.byEmail(signinRequest.email) match {
      case None =>
        throw new Exception(s"Unknown user ${signinRequest.email}")
      case Some(member) =>
        if (member.access == SlkUserAccess.NOACCESS)
          throw new Exception(s"Access disabled for user ${signinRequest.email}")
        logger.info(s"SigninRequest: ${signinRequest.email}")
        val email = signinRequest.email
        val password = signinRequest.password
        (signinRequest.magic, signinRequest.encoded) match {
          case (Some(magic), Some(encoded)) =>
            extractMagicCode(encoded) match {
              case Success((_, decodedEMail, decodedMagic, decodedPassword)) =>
                logger.info(s"decoded email => $decodedEMail == $email")
                // A sign-in payload must carry an empty password, which is what sendMagicCode
                // stores when it gets none.
                assert(decodedPassword == "", s"$decodedPassword != ''")
                SlkMemberPassword.select(member.id) match {
                  // Both guards need the request's magic and email to match the decoded ones. Any
                  // mismatch falls to the Invalid magic code case.
                  case None if magic == decodedMagic && email == decodedEMail =>
                    logger.info(s"Creating password entry for user $email")
                    // first time login, let's register the user password
                    SlkMemberPassword.register(
                      SlkMemberPassword(
                        member.id,
                        password,
                        0,
                        locked = false
                      )
                    )
                  case Some(memberPassword) if magic == decodedMagic && email == decodedEMail =>
                    logger.info(s"Updating password entry for user $email")
                    // Password reset takes place here
                    SlkMemberPassword.update(memberPassword.copy(password = password))
                  case _ =>
                    throw new Exception(
                      s"Invalid magic code for user $email"
                    )
                }
              case Failure(e) =>
                throw e
            }
          case (None, None) =>
          // normal login, nothing to do

          case (_, _) =>
            throw new Exception(s"Invalid SigninRequest $signinRequest")
        }

        logger.info(s"Getting id & password ${signinRequest.email} to 0")
        // The lock is checked before the password, so a locked account fails even with the right
        // password.
        SlkMemberPassword.byId(member.id) match {
          case None =>
            throw new Exception(
              s"Password not found for user ${signinRequest.email}"
            )
          case Some(memberPassword) =>
            if (memberPassword.locked)
              throw new Exception(s"Account ${signinRequest.email} locked")
            if (
              !SlkMemberPassword
                .checkPassword(signinRequest.password, memberPassword.password)
            ) {
              // With maxFailures 3 and two earlier failures, the count becomes 3 and the row is
              // locked.
              val newFailuresCount = memberPassword.failures + 1
              val locked =
                memberPassword.locked || newFailuresCount >= apiSettings.apiConfig.auth.maxFailures

              SlkMemberPassword.updateCounters(
                memberPassword.copy(failures = newFailuresCount, locked = locked)
              )
              throw new Exception(
                s"Invalid password for user ${signinRequest.email}"
              )
            }
            if (member.disabled)
              throw new Exception(
                s"Account ${signinRequest.email} is disabled. Please contact your administrator."
              )
            if (member.access == SlkUserAccess.NOACCESS) {
              logger.info("User access disabled")
              throw new Exception(
                s"Access disabled for user ${signinRequest.email}. Please check with your administrator"
              )
            }
            logger.info(s"Update failures for user ${signinRequest.email} to 0")
            // Runs only after every check passes, so a wrong password never resets the counter.
            SlkMemberPassword.updateCounters(memberPassword.copy(failures = 0))

            // Migrate SHA-256 hash to bcrypt on successful login
            if (!SlkMemberPassword.isBcryptHash(memberPassword.password)) {
              logger.info(s"Migrating password hash from SHA-256 to bcrypt for user ${signinRequest.email}")
              SlkMemberPassword.update(memberPassword.copy(password = signinRequest.password))
            }

            SlkMember.updateLoggedIn(member.id)
            member
        }
    }
  }

  /**
   * Only checks that the magic code and email match the signed payload. It creates no member or
   * password row.
   */
  def demoSignupFinish(signupRequest: SignInRequest): Try[Unit] = Try {

    val email = signupRequest.email
    (signupRequest.magic, signupRequest.encoded) match {
      case (Some(magic), Some(encoded)) =>
        extractMagicCode(encoded) match {
          case Success((_, decodedEMail, decodedMagic, _)) =>
            logger.info(s"$decodedEMail == $email")
            assert(decodedEMail == email, s"decodedEMail == email ? $decodedEMail == $email")
            logger.info(s"$decodedMagic == $magic")
            assert(decodedMagic == magic, s"$decodedMagic not valid!")

          case Failure(e) =>
            throw e
        }
      case (_, _) =>
        throw new Exception(
          s"Invalid finish signup request $signupRequest"
        )
    }
  }
}
