/*
 * Serves two HTTP endpoints under the "buckets" path that list and create object-storage buckets,
 * with the caller supplying credentials, region and endpoint on each request. Both start from
 * secureEndpoint, so they share its security input, the path segment and the tag. Each route's
 * server logic passes the request values straight to one shared BucketService and adapts its
 * result with toFutureEither.
 */
package ai.garmevik.api.routes

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.services.BucketService
import org.apache.pekko.actor.ActorSystem
import sttp.tapir.json.jackson.TapirJackson.jsonBody
import sttp.tapir._

class BucketRoutes(settings: SlkApiSettings)(implicit val actorSystem: ActorSystem) extends SlkRoute {

  /**
   * One service instance per BucketRoutes object, used by both routes.
   */
  val service: BucketService = new BucketService()

  private val bucketEndpoint =
    secureEndpoint.in("buckets").withTag("Buckets")

  private val listBucketsRoute =
    bucketEndpoint.get
      .in(query[String]("accessKey").description("AWS Access Key"))
      .in(header[String]("X-Secret-Key").description("AWS Secret Key, in a header so that it stays out of URLs and their logs"))
      .in(query[String]("region").description("AWS Region"))
      .in(query[String]("endpoint").description("S3/MinIO Endpoint"))
      .out(jsonBody[List[String]].description("List of bucket names"))
      .serverLogic { _ =>
        { case (accessKey, secretKey, region, endpoint) =>
          // The security input is ignored; the four values arrive as a tuple in the order the
          // inputs were declared, with the header value second.
          service.listBuckets(accessKey, secretKey, region, endpoint).toFutureEither
        }
      }

  private val createBucketRoute =
    bucketEndpoint.post
      .description("Create a new bucket, returning true if bucket was created, false it already exists")
      .in(query[String]("accessKey").description("AWS Access Key"))
      .in(header[String]("X-Secret-Key").description("AWS Secret Key, in a header so that it stays out of URLs and their logs"))
      .in(query[String]("region").description("AWS Region"))
      .in(query[String]("endpoint").description("S3/MinIO Endpoint"))
      .in(query[String]("bucketName").description("Bucket Name"))
      .out(plainBody[Boolean].description("True if bucket was created"))
      .serverLogic { _ =>
        { case (accessKey, secretKey, region, endpoint, bucketName) =>
          // The bucket name is the fifth tuple element, and the Boolean result is sent as a
          // plain-text body.
          service.createBucket(accessKey, secretKey, region, endpoint, bucketName).toFutureEither
        }
      }

  lazy val routes = Seq(listBucketsRoute, createBucketRoute)
}
