/*
 * Sender, template, subject and SMTP server settings for outgoing mail.
 */
package ai.garmevik.api.config

final case class EmailOptions(from: String, template: String, subject: String, smtp: SMTPOptions)
