/*
 * Sends HTML email, over SMTP or, when the app type is snowflake_native_app, through Snowflake's
 * system$send_email procedure. The SMTP properties are built once when the object initialises, and
 * they are printed with the password removed. send picks the path.
 */
package ai.garmevik.api.utils

import ai.garmevik.api.config.SlkApiSettings.apiConfig
import ai.garmevik.extract.JdbcDbUtils
import com.typesafe.scalalogging.StrictLogging

import java.util.Properties
import javax.mail._
import javax.mail.internet.{InternetAddress, MimeMessage}

object MailClient extends StrictLogging {
  val smtpConfig = apiConfig.email.smtp

  val props = new Properties()
  props.setProperty("mail.smtp.auth", "true")
  props.put("mail.smtp.starttls.enable", "true")
  props.put("mail.smtp.port", smtpConfig.port.toString)
  // Replaces the "true" set earlier with the configured tls value.
  props.put("mail.smtp.starttls.enable", smtpConfig.tls.toString)
  props.put("mail.smtp.host", smtpConfig.host)
  props.setProperty("mail.smtp.user", smtpConfig.user)
  props.setProperty("mail.smtp.password", smtpConfig.password)
  // Print the settings without the password
  locally {
    // Works on a clone so that removing the password leaves the properties used by sessions
    // intact.
    val printable = props.clone().asInstanceOf[Properties]
    printable.remove("mail.smtp.password")
    printable.list(System.out)
  }

  private def smtpSend(from: String, to: String, subject: String, content: String): Unit = {
    logger.info(s"SMTP from $from to $to")
    // Builds a new session for each message; its authenticator answers with the configured SMTP
    // user and password.
    val session = Session.getInstance(
      props,
      new Authenticator() {
        override def getPasswordAuthentication = new PasswordAuthentication(
          smtpConfig.user,
          smtpConfig.password
        )
      }
    )
    val message = new MimeMessage(session)
    message.setFrom(new InternetAddress(from))
    message.addRecipient(Message.RecipientType.TO, new InternetAddress(to))
    message.setSubject(subject)
    message.setContent(content, "text/html")
    Transport.send(message)
  }

  def send(from: String, to: String, subject: String, content: String): Unit = {
    logger.info(s"App type is ${apiConfig.appType}")
    apiConfig.appType match {
      // On this path the from address is dropped; Snowflake sends using the configured
      // integration.
      case "snowflake_native_app" =>
        snowSend(to, subject, content)
      case _ =>
        smtpSend(from, to, subject, content)
    }
  }

  private def snowSend(to: String, subject: String, content: String): Unit = {
    logger.info(s"Snowflake send_email to $to")
    // Throws when no Snowflake connection can be opened, so no email is sent.
    val conn = MultiDbUtils.getSPCSDBConnectionToDefaultDatabase.getOrElse(
      throw new Exception("Cannot connect to Snowflake to send email")
    )
    val emailIntegration = apiConfig.snowflake.emailIntegration
    // Escapes a value for a single-quoted SQL string literal
    def quote(value: String): String =
      // Doubles backslashes and single quotes, so O'Brien becomes O''Brien. A null stays null and
      // is interpolated as the text null.
      if (value == null) value else value.replace("\\", "\\\\").replace("'", "''")
    JdbcDbUtils.withJDBCConnection(None, Map.empty, Some(conn)) { conn =>
      val sql =
        s"call system$$send_email('${quote(emailIntegration)}', '${quote(to)}', '${quote(subject)}', '${quote(content)}')"
      JdbcDbUtils.executeUpdate(sql, conn)
    }
    conn.close()
  }
}
