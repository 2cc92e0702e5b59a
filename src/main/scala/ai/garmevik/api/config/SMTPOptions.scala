/*
 * SMTP server host, port, login and TLS flag for sending email.
 */
package ai.garmevik.api.config

final case class SMTPOptions(
  host: String,
  port: Int,
  user: String,
  password: String,
  tls: Boolean
)
