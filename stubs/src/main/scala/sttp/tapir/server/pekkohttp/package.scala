// Stand-in for com.softwaremill.sttp.tapir:tapir-pekko-http-server_2.13 (not served here): the response body type of
// the pekko-http server interpreter in this package.
package sttp.tapir.server

import org.apache.pekko.http.scaladsl.model.ResponseEntity
import org.apache.pekko.http.scaladsl.model.ws.Message
import org.apache.pekko.stream.scaladsl.Flow

package object pekkohttp {

  /** Body of a ServerResponse produced by PekkoHttpServerInterpreter: Right(a pekko entity) for every HTTP body; Left
    * is the place of a web-socket flow, which no endpoint here uses (web-socket outputs are not supported).
    */
  type PekkoResponseBody = Either[Flow[Message, Message, Any], ResponseEntity]
}
