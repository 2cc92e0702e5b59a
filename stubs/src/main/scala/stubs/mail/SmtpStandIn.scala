// Stand-in for the SMTP server that MailClient sends magic codes, sign-up mails and the contact form
// through (`email.smtp.*`): GreenMail's SMTP server on a local port. MailClient always asks for SMTP
// AUTH (mail.smtp.auth=true), so the server knows one user (default garmevik/garmevik) and accepts
// mail from it; STARTTLS is off (`email.smtp.tls = false`). Received mails are kept in memory and
// printed by main().
package stubs.mail

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.{GreenMail, GreenMailUtil, ServerSetup}

final case class Mail(from: String, to: List[String], subject: String, body: String)

/** A started SMTP stand-in: its port, the mails it has received so far, and stop(). */
final class SmtpRunning(greenMail: GreenMail) {
  val port: Int = greenMail.getSmtp.getPort

  def received(): List[Mail] =
    greenMail.getReceivedMessages.toList.map { m =>
      Mail(
        Option(m.getFrom).flatMap(_.headOption).map(_.toString).getOrElse(""),
        Option(m.getAllRecipients).map(_.toList.map(_.toString)).getOrElse(Nil),
        m.getSubject,
        GreenMailUtil.getBody(m)
      )
    }

  /** Waits up to timeoutMs for at least count mails in all. */
  def waitFor(count: Int, timeoutMs: Long = 5000): Boolean = greenMail.waitForIncomingEmail(timeoutMs, count)

  def stop(): Unit = greenMail.stop()
}

object SmtpStandIn {
  val DefaultUser = "garmevik"
  val DefaultPassword = "garmevik"

  /** java stubs.mail.SmtpStandIn [port] [user] [password] */
  def main(args: Array[String]): Unit = {
    val running = start(args.headOption.map(_.toInt).getOrElse(1025), args.lift(1).getOrElse(DefaultUser),
      args.lift(2).getOrElse(DefaultPassword))
    println(s"SMTP stand-in listening on localhost:${running.port}")
    sys.addShutdownHook(running.stop())
    var printed = List.empty[Mail]
    while (true) {
      running.waitFor(printed.size + 1, 60000)
      val mails = running.received()
      mails.diff(printed).foreach(m => println(s"--- mail from ${m.from} to ${m.to.mkString(", ")}: ${m.subject}\n${m.body}"))
      printed = mails
    }
  }

  def start(port: Int): SmtpRunning = start(port, DefaultUser, DefaultPassword)

  /** port 0 picks a free port. */
  def start(port: Int, user: String, password: String): SmtpRunning = {
    val setup0 = new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)
    val setup = if (port == 0) setup0.dynamicPort() else setup0
    val greenMail = new GreenMail(setup)
    greenMail.withConfiguration(GreenMailConfiguration.aConfig().withUser(user, password))
    greenMail.start()
    new SmtpRunning(greenMail)
  }
}
