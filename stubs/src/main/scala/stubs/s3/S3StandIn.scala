// Stand-in for S3-compatible storage (BucketService: ListBuckets and CreateBucket through the AWS SDK):
// launches the npm package s3rver through stubs/s3/start.sh (installs it with npm the first time) on
// localhost:<port>; access key S3RVER, secret key S3RVER. The stubs folder is found from the working
// directory (the project root) or the system property `stubs.dir`.
package stubs.s3

import stubs.{Running, StandIn}

import java.io.{BufferedReader, File, InputStreamReader}
import java.nio.file.Files
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

object S3StandIn {
  val AccessKey = "S3RVER"
  val SecretKey = "S3RVER"

  def main(args: Array[String]): Unit = StandIn.block(start(StandIn.portArg(args, 4568)), "S3 stand-in")

  /** port 0 picks a free port; buckets go to a new temporary folder. */
  def start(port: Int): Running = {
    val script = new File(sys.props.getOrElse("stubs.dir", "stubs"), "s3/start.sh")
    require(script.isFile, s"${script.getAbsolutePath} not found (run from the project root or set -Dstubs.dir)")
    val data = Files.createTempDirectory("s3-standin-").toString
    val process = new ProcessBuilder("bash", script.getPath, port.toString, data).redirectErrorStream(true).start()
    val lines = new LinkedBlockingQueue[String]()
    val reader = new Thread(() => {
      val in = new BufferedReader(new InputStreamReader(process.getInputStream))
      Iterator.continually(in.readLine()).takeWhile(_ != null).foreach(lines.put)
    })
    reader.setDaemon(true)
    reader.start()
    val Listening = """.*listening on http://localhost:(\d+).*""".r
    val deadline = System.currentTimeMillis() + 180000
    var actual = -1
    while (actual < 0) {
      val line = lines.poll(1, TimeUnit.SECONDS)
      line match {
        case Listening(p) => actual = p.toInt
        case _ if !process.isAlive || System.currentTimeMillis() > deadline =>
          process.destroyForcibly()
          throw new IllegalStateException(s"S3 stand-in did not start: ${lines.toArray.mkString("\n")} $line")
        case _ =>
      }
    }
    new Running(actual, () => { process.destroy(); process.waitFor(10, TimeUnit.SECONDS); () })
  }
}
