// Stand-in for the core library (ai.garmevik.extract): runs work on a fixed thread pool.
package ai.garmevik.extract

import java.util.concurrent.Executors
import scala.concurrent.ExecutionContext

object ParUtils {

  /** Runs f with an execution context on `parallelism` threads (the CPU count by default) and
    * shuts the pool down afterwards.
    */
  def withExecutor[T](parallelism: Option[Int] = None)(f: ExecutionContext => T): T = {
    val threads = parallelism.filter(_ > 0).getOrElse(Runtime.getRuntime.availableProcessors())
    val pool = Executors.newFixedThreadPool(threads)
    try f(ExecutionContext.fromExecutorService(pool))
    finally pool.shutdown()
  }
}
