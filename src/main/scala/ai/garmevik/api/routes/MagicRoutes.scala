/*
 * Exposes an unauthenticated POST endpoint at magic/contact that reads a JSON contact form,
 * re-serializes it with the shared Jackson mapper and e-mails that JSON from the configured sender
 * to a fixed address, then replies with plain text.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.services.MagicService
import ai.garmevik.api.utils.MailClient
import ai.garmevik.utils.JsonSerializer
import sttp.tapir.generic.auto.schemaForCaseClass
import sttp.tapir.json.jackson.TapirJackson
import sttp.tapir.{plainBody, stringToPath}

import scala.util.Success

/**
 * Field names are written in snake case, so the JSON keys of the request body must match them
 * exactly.
 */
case class ContactRequest(
  first_name: String,
  last_name: String,
  company: String,
  email: String,
  country: String,
  phone: String,
  message: String
)

class MagicRoutes extends SlkRoute {

  private val magicEndPoint = unsecureEndpoint.in("magic").withTag("Magic")

  // Forwards the submitted contact form, serialized as JSON, by e-mail
  val contactRoute =
    magicEndPoint.post
      .in("contact")
      .in(TapirJackson.jsonBody[ContactRequest])
      .out(plainBody[String])
      .serverLogic { contact =>
        val json = JsonSerializer.mapper.writeValueAsString(contact)
        MailClient
          .send(
            MagicService.emailConfig.from,
            "contact@mail.example",
            "Garmevik Contact Request",
            json
          )
        // The value returned by send is never inspected, so the reply is OK whenever serialization
        // completes.
        Success("OK").toFutureEither
      }

  lazy val routes = Seq(contactRoute)
}
