// Stand-in for com.softwaremill.sttp.shared:pekko_2.13 (sttp.capabilities.pekko), which the registry here does not
// serve: the pekko-streams capability used by tapir stream bodies and by sttp client3 streamed responses.
package sttp.capabilities.pekko

import org.apache.pekko.stream.scaladsl.{Flow, Source}
import org.apache.pekko.util.ByteString
import sttp.capabilities.Streams

trait PekkoStreams extends Streams[PekkoStreams] {
  override type BinaryStream = Source[ByteString, Any]
  override type Pipe[A, B] = Flow[A, B, Any]
}

object PekkoStreams extends PekkoStreams
