/*
 * Turns exceptions raised while serving a request into a response built by the supplied function.
 * A stream length overflow becomes a 413 that states the limit in bytes, whether it is thrown
 * directly or arrives as the immediate cause. Any other exception is logged and becomes a 500.
 */
package ai.garmevik.api.routes

import com.typesafe.scalalogging.StrictLogging
import sttp.capabilities.StreamMaxLengthExceededException
import sttp.model.StatusCode
import sttp.monad.MonadError
import sttp.tapir.server.interceptor.exception.{ExceptionContext, ExceptionHandler}
import sttp.tapir.server.model.ValuedEndpointOutput
import sttp.tapir.*

case class CustomExceptionHandler[F[_]](
  response: (StatusCode, String) => ValuedEndpointOutput[?]
) extends ExceptionHandler[F] with StrictLogging {
  override def apply(
    ctx: ExceptionContext
  )(implicit monad: MonadError[F]): F[Option[ValuedEndpointOutput[?]]] = {
    ctx.e match {
      case e: StreamMaxLengthExceededException =>
        monad.unit(
          Some(
            response(
              StatusCode.PayloadTooLarge,
              s"Payload limit (${e.maxBytes}B) exceeded"
            )
          )
        )
      case _ =>
        // Body size overflows can arrive wrapped in another exception, so one level of cause is
        // checked; an overflow nested deeper falls through to the 500 branch.
        ctx.e.getCause match {
          case e: StreamMaxLengthExceededException =>
            monad.unit(
              Some(
                response(
                  StatusCode.PayloadTooLarge,
                  s"Payload limit (${e.maxBytes}B) exceeded"
                )
              )
            )
          case _ =>
            // For every other error, the trace is logged and only the exception's message becomes the
            // 500 response body.
            logger.error("Request failed", ctx.e)
            // getMessage can be null, in which case the exception's toString is sent instead.
            val error = Option(ctx.e.getMessage).getOrElse(ctx.e.toString)
            monad.unit(Some(response(StatusCode.InternalServerError, error)))
        }
    }
  }
}
