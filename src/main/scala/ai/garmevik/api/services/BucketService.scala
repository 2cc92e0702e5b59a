/*
 * Lists and creates S3 buckets against whatever endpoint and region the caller passes, signing
 * with static credentials also passed per call. Each method builds its own path-style client,
 * makes a single request and shuts the client down, so no client or state is shared between calls.
 * Errors, including those raised while building the client, come back as a Failure instead of
 * being thrown.
 */
package ai.garmevik.api.services

import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.AmazonS3ClientBuilder

import scala.jdk.CollectionConverters._
import scala.util.Try

class BucketService {

  def listBuckets(
    accessKey: String,
    secretKey: String,
    region: String,
    endpoint: String
  ): Try[List[String]] = {
    Try {
      val creds = new BasicAWSCredentials(accessKey, secretKey)
      val s3Client = AmazonS3ClientBuilder.standard
        .withEndpointConfiguration(new EndpointConfiguration(endpoint, region))
        .withPathStyleAccessEnabled(true)
        .withCredentials(new AWSStaticCredentialsProvider(creds))
        .build
      // The finally shuts the client down even when the request throws, and the outer Try still
      // captures that exception.
      try {
        s3Client.listBuckets().asScala.toList.map { bucket =>
          bucket.getName
        }
      } finally s3Client.shutdown()
    }
  }

  def createBucket(
    accessKey: String,
    secretKey: String,
    region: String,
    endpoint: String,
    bucketName: String
  ): Try[Boolean] = {
    Try {
      val creds = new BasicAWSCredentials(accessKey, secretKey)
      val s3Client = AmazonS3ClientBuilder.standard
        .withEndpointConfiguration(new EndpointConfiguration(endpoint, region))
        .withPathStyleAccessEnabled(true)
        .withCredentials(new AWSStaticCredentialsProvider(creds))
        .build
      try {
        // Checking first makes an existing name give Success(false) rather than an error;
        // Success(true) means this call created it.
        if (!s3Client.doesBucketExistV2(bucketName)) {
          s3Client.createBucket(bucketName)
          true
        } else
          false
      } finally s3Client.shutdown()
    }
  }
}
