/*
 * Reads JSON timestamps for Jackson leniently: ISO-8601 text first, then epoch milliseconds, and
 * the current time for null, empty or unparseable input.
 */
package ai.garmevik.api.model

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.{DeserializationContext, JsonDeserializer}

import java.sql.Timestamp
import java.time.Instant
import scala.util.Try

class LenientTimestampDeserializer extends JsonDeserializer[Timestamp] {

  override def deserialize(p: JsonParser, ctxt: DeserializationContext): Timestamp = {
    val text = p.getText
    if (text == null || text.isEmpty) {
      Timestamp.from(Instant.now())
    } else {
      // Example: "1000" fails Instant.parse, then becomes one second after the epoch.
      Try(Timestamp.from(Instant.parse(text)))
        .orElse(Try(new Timestamp(text.toLong)))
        .getOrElse(Timestamp.from(Instant.now()))
    }
  }

  override def getNullValue(ctxt: DeserializationContext): Timestamp = {
    Timestamp.from(Instant.now())
  }
}
