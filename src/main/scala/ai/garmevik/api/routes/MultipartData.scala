package ai.garmevik.api.routes

import sttp.model.Part
import sttp.tapir.TapirFile

/** For multipart posts:
  */
case class MultipartData(file: Part[TapirFile])
