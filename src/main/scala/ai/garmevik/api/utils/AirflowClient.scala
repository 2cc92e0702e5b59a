/*
 * Mirrors this service's users and roles onto one or more Airflow web servers over HTTP and signs
 * users in through Airflow's browser login form. Each public method walks airflowPrivateUrlsMap
 * (one env per distinct URL), opens a short-lived HTTP client and authorises its request through
 * getAuthorizationHeader. That method caches a bearer token per env, or the configured Basic
 * header when no token can be had. When airflowPrivateUrl is empty, most methods send nothing, the
 * exists checks answer true and getAuthToken answers None. Role creation fetches an existing
 * Airflow role with getRoleAsJson and posts it back under a new name, so the source role must
 * already exist on the server.
 */
package ai.garmevik.api.utils

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.model.SlkAirflowAccess
import ai.garmevik.utils.{JsonSerializer, Utils}

import com.fasterxml.jackson.core.io.JsonStringEncoder
import com.fasterxml.jackson.databind.JsonNode
import com.google.auth.oauth2.{GoogleCredentials, IdTokenCredentials, IdTokenProvider}
import com.typesafe.scalalogging.StrictLogging
import org.apache.http.Header
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.{CloseableHttpResponse, HttpDelete, HttpGet, HttpPatch, HttpPost}
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.{CloseableHttpClient, HttpClientBuilder, HttpClients}
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

import java.util.Base64
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import scala.util.Try

/**
 * All state (the connection manager, the deduplicated URL map and the auth cache) is built from
 * SlkApiSettings when an instance is constructed, including the companion object, so settings must
 * be loadable by then.
 */
class AirflowClient extends StrictLogging {

  /**
   * Pool limits and idle eviction time are read once here; connectionManager takes the first two
   * and client takes the third.
   */
  private val maxTotalThreads = SlkApiSettings.apiConfig.ai.maxTotalThreads
  private val maxThreadsPerRoute = SlkApiSettings.apiConfig.ai.maxThreadsPerRoute
  private val maxIdleTimeInSeconds = SlkApiSettings.apiConfig.ai.maxIdleTimeInSeconds

  /**
   * Acts as the on/off switch: when this string is empty, most calls below return without making
   * any request.
   */
  private val airflowPrivateUrl = SlkApiSettings.apiConfig.airflowPrivateUrl
  /**
   * Maps env to a complete Authorization header value of the form "Basic <base64 user:password>".
   * getAuthToken decodes it for the token request, and getAuthorizationHeader sends it unchanged
   * when no token is obtained. Lookups use apply, so an env missing here throws
   * NoSuchElementException.
   */
  private val airflowCredentialsMap: Map[String, String] =
    SlkApiSettings.apiConfig.getAirflowCredentialsMap()
  val connectionManager: PoolingHttpClientConnectionManager = {
    // Pooling connection manager sized from the configured limits
    val connMgr = new PoolingHttpClientConnectionManager
    // setMaxTotal caps open connections across all hosts, and setDefaultMaxPerRoute caps them per
    // host.
    connMgr.setMaxTotal(maxTotalThreads)
    connMgr.setDefaultMaxPerRoute(maxThreadsPerRoute)
    connMgr
  }

  // Keeps only the first env for each distinct Airflow URL (trailing slash removed)
  private val airflowPrivateUrlsMap: Map[String, String] = {
    val seenUrls = ListBuffer.empty[String]
    SlkApiSettings.apiConfig.getAirflowPrivateUrls().map { case (env, airflowUrl) =>
      val urlPrefix = if (airflowUrl.endsWith("/")) airflowUrl.dropRight(1) else airflowUrl
      env -> urlPrefix
    } filter { case (env, airflowUrl) =>
      if (seenUrls.contains(airflowUrl)) {
        false
      } else {
        seenUrls.append(airflowUrl)
        true
      }
    }
  }

  /**
   * Each access builds a fresh client over the shared connectionManager. The client evicts expired
   * connections and connections idle longer than maxIdleTimeInSeconds.
   */
  private def client: CloseableHttpClient = {
    HttpClients
      .custom()
      .setConnectionManager(connectionManager)
      .evictExpiredConnections()
      .evictIdleConnections(maxIdleTimeInSeconds, TimeUnit.SECONDS)
      .build()
  }

  /**
   * Per env, holds the full Authorization header and the epoch millisecond at which it stops being
   * served. Two callers that miss at the same time may both fetch a header; the later put wins.
   */
  private val authCache = new ConcurrentHashMap[String, (String, Long)]()
  /**
   * A fetched bearer token is reused for ten minutes, while a Basic fallback is kept for only
   * five, so a token fetch is retried sooner after a failure.
   */
  private val tokenTTLMillis = 10 * 60 * 1000L // 10 minutes
  private val failureTTLMillis = 5 * 60 * 1000L // 5 minutes

  /**
   * Returns the cached header while the current time is before its expiry; otherwise it asks
   * getAuthToken. Example: a token fetched at t=0 is served until t=600000 ms and then fetched
   * again. If getAuthToken throws (network error, missing access_token, credentials without a
   * colon), the exception propagates and nothing is cached; only a None result takes the Basic
   * path.
   */
  private def getAuthorizationHeader(env: String, airflowUrl: String): String = {
    val cached = authCache.get(env)
    if (cached != null && System.currentTimeMillis() < cached._2) {
      cached._1
    } else {
      getAuthToken(env, airflowUrl) match {
        case Some(token) =>
          val header = "Bearer " + token
          authCache.put(env, (header, System.currentTimeMillis() + tokenTTLMillis))
          header
        case None =>
          logger.warn("JWT token unavailable for env {}, falling back to Basic Auth", env)
          // airflowCredentialsMap(env) throws if env has no credentials. The Basic header is
          // cached with the shorter failure TTL.
          val header = airflowCredentialsMap(env)
          authCache.put(env, (header, System.currentTimeMillis() + failureTTLMillis))
          header
      }
    }
  }

  // A user's Airflow password, derived from the email with the server secret so that only this
  // service can sign the user in
  private def airflowPassword(email: String): String = {
    // A new Mac per call avoids sharing one instance across threads. The output is 32 HMAC bytes
    // in URL-safe Base64 without padding, which is 43 characters. It is the same for the same
    // email and secret, so login can recompute it instead of storing it.
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(SlkApiSettings.sessionConfig.serverSecret.getBytes("UTF-8"), "HmacSHA256"))
    Base64.getUrlEncoder.withoutPadding.encodeToString(mac.doFinal(email.getBytes("UTF-8")))
  }

  /**
   * Drops the cached header for env so the next request fetches a fresh one; getRoleAsJson calls
   * this on 401 or 403.
   */
  def invalidateAuth(env: String): Unit = {
    val _ = authCache.remove(env)
  }

  /**
   * Posts the same new-user body to each distinct Airflow URL, using the email as first name, last
   * name, username and email, with role SL_PUBLIC and the derived password. A non-2xx reply is
   * logged and the loop moves on to the next env; an exception from a request ends the loop.
   */
  def createUser(email: String): Unit = {

    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Creating user {}", email)
      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        airflowPrivateUrlsMap.foreach { case (env, airflowUrl) =>
          val url = s"$airflowUrl/auth/fab/v1/users"
          val httpPost = new HttpPost(url)
          httpPost.addHeader("Content-type", "application/json")
          httpPost.addHeader("Accept", "application/json")
          httpPost.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))

          // quoteAsString escapes quotes, backslashes and control characters, so an email
          // containing " stays inside the JSON string literals below. The password needs no
          // escaping, since URL-safe Base64 uses only letters, digits, - and _.
          val jsonEmail = new String(JsonStringEncoder.getInstance().quoteAsString(email))
          val data =
            s"""
                  {
                  "first_name": "$jsonEmail",
                  "last_name": "$jsonEmail",
                  "username": "$jsonEmail",
                  "email": "$jsonEmail",
                  "roles": [{"name": "SL_PUBLIC"}],
                  "password": "${airflowPassword(email)}"
                  }
                  """
          val entity = new StringEntity(data, "UTF-8")
          httpPost.setEntity(entity)
          Utils.withResources(httpClient.execute(httpPost)) { response =>
            val ok = response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
            if (!ok) {
              logger.error(
                s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
              )
            }
            logger.error(EntityUtils.toString(response.getEntity, "UTF-8"))
          }
        }
      }
    }
  }

  /**
   * Exchanges the configured Basic credentials for a token: it decodes the header to user and
   * password, posts them as JSON to /auth/token and returns the access_token field. Returns None
   * when no private URL is set or the reply is not 2xx; other failures throw.
   */
  def getAuthToken(env: String, airflowUrl: String): Option[String] = {
    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Getting Auth Token")
      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        val url = s"$airflowUrl/auth/token"
        val httpPost = new HttpPost(url)
        httpPost.addHeader("Content-type", "application/json")
        httpPost.addHeader("Accept", "application/json")

        val basicAuth = airflowCredentialsMap(env)
        // replace strips the "Basic " prefix wherever it occurs, leaving only the Base64 part for
        // the decoder.
        val encodedCredentials = basicAuth.replace("Basic ", "")
        val decodedCredentials = new String(Base64.getDecoder.decode(encodedCredentials), "UTF-8")
        // split with limit 2 keeps any further colons in the password, so "u:p:q" gives "u" and
        // "p:q". A decoded string with no colon yields one element, and the pattern throws a
        // MatchError.
        val Array(username, password) = decodedCredentials.split(":", 2)

        val jsonUsername = new String(JsonStringEncoder.getInstance().quoteAsString(username))
        val jsonPassword = new String(JsonStringEncoder.getInstance().quoteAsString(password))
        val jsonUserPassword =
          s"""
                  {
                    "username": "$jsonUsername",
                    "password": "$jsonPassword"
                  }
                  """
        val entity = new StringEntity(jsonUserPassword, "UTF-8")

        httpPost.setEntity(entity)
        Utils.withResources(httpClient.execute(httpPost)) { response =>
          val ok = response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
          if (!ok) {
            logger.error(
              s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
            )
            logger.error(EntityUtils.toString(response.getEntity, "UTF-8"))
            None
          } else {
            val body = EntityUtils.toString(response.getEntity, "UTF-8")
            val json: JsonNode = JsonSerializer.mapper.readTree(body)

            // json.get returns null when access_token is absent, so asText then throws a
            // NullPointerException instead of the method returning None.
            val token = json.get("access_token").asText()
            Some(token)
          }
        }
      }
    } else
      None
  }

  /**
   * True only if the user lookup returns 2xx on every distinct Airflow URL. Map.map is strict, so
   * every env is queried before forall reads the results. With no private URL it answers true, so
   * callers treat the user as present.
   */
  def existsUser(email: String): Boolean = {

    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Checking if user {} exists", email)
      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        airflowPrivateUrlsMap
          .map { case (env, airflowUrl) =>
            val url = s"$airflowUrl/auth/fab/v1/users/$email"
            val httpGet = new HttpGet(url)
            httpGet.addHeader("Content-type", "application/json")
            httpGet.addHeader("Accept", "application/json")
            httpGet.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))
            Utils.withResources(httpClient.execute(httpGet)) { response =>
              response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
            }
          }
          .forall(identity)
      }
    } else
      true
  }

  /**
   * Runs the same every-env check against the DAG details endpoint. The DAG id is lower-cased
   * first, so MyDag and mydag are looked up as the same id.
   */
  def existsDAG(dagName: String): Boolean = {

    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Checking if dag {} exists", dagName)
      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        airflowPrivateUrlsMap
          .map { case (env, airflowUrl) =>
            val url = s"$airflowUrl/api/v2/dags/${dagName.toLowerCase()}/details"
            val httpGet = new HttpGet(url)
            httpGet.addHeader("Content-type", "application/json")
            httpGet.addHeader("Accept", "application/json")
            httpGet.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))
            Utils.withResources(httpClient.execute(httpGet)) { response =>
              response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
            }
          }
          .forall(identity)
      }
    } else
      true
  }

  /**
   * Deletes the user on every distinct URL. Failures only produce a warning, so a user missing
   * from one server does not stop the deletion on the others.
   */
  def deleteUser(email: String): Unit = {
    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Deleting user {}", email)
      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        airflowPrivateUrlsMap.foreach { case (env, airflowUrl) =>
          val url = s"$airflowUrl/auth/fab/v1/users/$email"
          val httpDelete = new HttpDelete(url)
          httpDelete.addHeader("Content-type", "application/json")
          httpDelete.addHeader("Accept", "application/json")
          httpDelete.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))
          Utils.withResources(httpClient.execute(httpDelete)) { response =>
            val ok = response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
            if (!ok) {
              logger.warn(
                s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
              )
            }
          }
        }
      }
    }
  }

  /**
   * Makes sure the user exists, then PATCHes each env with a single-entry roles list. If any
   * server lacks the user, createUser runs once and posts to all servers. projectRoles must
   * contain every env kept in airflowPrivateUrlsMap, or projectRoles(env) throws. Example:
   * masterId 7 with an access value whose string form is USER gives SL_7_USER, while PUBLIC maps
   * to the shared SL_PUBLIC.
   */
  def updateUserRole(
    email: String,
    masterId: Long,
    projectRoles: Map[String, SlkAirflowAccess]
  ): Unit = {
    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Updating user {} roles", email)
      if (!existsUser(email)) {
        createUser(email)
      }

      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        airflowPrivateUrlsMap.foreach { case (env, airflowUrl) =>
          val url = s"$airflowUrl/auth/fab/v1/users/$email"
          val httpPatch = new HttpPatch(url)
          httpPatch.addHeader("Content-type", "application/json")
          httpPatch.addHeader("Accept", "application/json")
          httpPatch.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))
          val masterRole = projectRoles(env)
          val slRole =
            if (masterRole == SlkAirflowAccess.PUBLIC)
              "SL_PUBLIC"
            else
              s"SL_${masterId}_$masterRole"

          // existsRole and createRole each cover all envs, not just the current one. A role
          // missing on any server is posted to all of them, and later iterations then find it.
          // createRole also needs Airflow's role named after the capitalised access value to
          // exist.
          if (!existsRole(slRole)) { // role does not exist, create it
            createRole(masterRole.toString, slRole)
          }

          val jsonEmail = new String(JsonStringEncoder.getInstance().quoteAsString(email))
          // The password is sent again with the same derived value, so login keeps working for
          // this user after the update.
          val data =
            s"""
                  {
                    "first_name": "$jsonEmail",
                    "last_name": "$jsonEmail",
                    "username": "$jsonEmail",
                    "email": "$jsonEmail",
                    "roles": ${s"""[{"name": "$slRole"}]"""},
                    "password": "${airflowPassword(email)}"
                  }
                  """
          val entity = new StringEntity(data, "UTF-8")
          httpPatch.setEntity(entity)

          Utils.withResources(httpClient.execute(httpPatch)) { response =>
            val ok = response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
            if (!ok) {
              logger.error(
                s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
              )
            } else {
              logger.info(EntityUtils.toString(response.getEntity, "UTF-8"))
            }
          }
        }
      }
    }

  }

  /**
   * Deletes the role on every distinct URL, logging non-2xx replies as warnings and continuing
   * with the next env.
   */
  def deleteRole(role: String): Unit = {

    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Deleting role {}", role)
      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        airflowPrivateUrlsMap.foreach { case (env, airflowUrl) =>
          val url = s"$airflowUrl/auth/fab/v1/roles/$role"
          val httpDelete = new HttpDelete(url)
          httpDelete.addHeader("Content-type", "application/json")
          httpDelete.addHeader("Accept", "application/json")
          httpDelete.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))
          Utils.withResources(httpClient.execute(httpDelete)) { response =>
            val ok = response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
            if (!ok) {
              logger.warn(
                s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
              )
            }
          }
        }
      }
    }
  }

  /**
   * For each env, creates SL_<masterId>_VIEWER, _USER and _OP by fetching that env's Viewer, User
   * and Op roles and renaming them. The rename is a text replace of the quoted name, for example
   * "User" becoming "SL_7_USER", so every JSON string equal to the source name changes. A role is
   * posted only when existsRole reports it missing somewhere.
   */
  def upsertMasterRoles(masterId: Long): Unit = {
    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Creating roles for master {}", masterId)
      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        airflowPrivateUrlsMap.foreach { case (env, airflowUrl) =>
          val url = s"$airflowUrl/auth/fab/v1/roles"
          val httpPost = new HttpPost(url)
          httpPost.addHeader("Content-type", "application/json")
          httpPost.addHeader("Accept", "application/json")
          httpPost.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))
          Set("VIEWER", "USER", "OP").foreach { role =>
            val roleName = s"SL_${masterId}_$role"
            // toLowerCase().capitalize turns OP into Op and VIEWER into Viewer, the casing used to
            // fetch the source role. getRoleAsJson throws if that role is missing, which ends the
            // whole call.
            val defaultRole = getRoleAsJson(role.toLowerCase().capitalize, env, airflowUrl)

            val projectRole =
              defaultRole.replace(s""""${role.toLowerCase().capitalize}"""", s""""$roleName"""")
            val entity = new StringEntity(projectRole, "UTF-8")
            httpPost.setEntity(entity)
            if (!existsRole(roleName)) {
              httpPost.setEntity(entity)
              Utils.withResources(httpClient.execute(httpPost)) { response =>
                val ok =
                  response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
                if (!ok) {
                  logger.error(
                    s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
                  )
                  logger.error(EntityUtils.toString(response.getEntity, "UTF-8"))
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Uses the same role names as upsertMasterRoles plus SL_PUBLIC, but creates them through
   * createRole. It has no nonEmpty check of its own; with no private URL, existsRole answers true,
   * so nothing is created.
   */
  def createAllRoles(masterId: Long): Unit = {
    if (!existsRole("SL_PUBLIC"))
      createRole("PUBLIC", "SL_PUBLIC")

    List("VIEWER", "USER", "OP").foreach { role =>
      val slRole = s"SL_${masterId}_$role"
      if (!existsRole(slRole)) { // role does not exist, create it
        createRole(role, slRole)
      }
    }
  }

  /**
   * Fetches the Airflow role named airflowSysRole in capitalised form (PUBLIC becomes Public) from
   * each env and posts it back under roleName. It does not check whether roleName exists, so
   * callers run existsRole first; non-2xx replies are logged per env.
   */
  def createRole(airflowSysRole: String, roleName: String): Unit = {

    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Creating role {} <- {}", airflowSysRole, roleName)
      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        airflowPrivateUrlsMap.foreach { case (env, airflowUrl) =>
          val url = s"$airflowUrl/auth/fab/v1/roles"
          val httpPost = new HttpPost(url)
          httpPost.addHeader("Content-type", "application/json")
          httpPost.addHeader("Accept", "application/json")
          httpPost.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))
          val defaultRole = getRoleAsJson(airflowSysRole.toLowerCase().capitalize, env, airflowUrl)
          val projectRole = defaultRole.replace(
            s""""${airflowSysRole.toLowerCase().capitalize}"""",
            s""""$roleName""""
          )
          val entity = new StringEntity(projectRole, "UTF-8")
          httpPost.setEntity(entity)

          Utils.withResources(httpClient.execute(httpPost)) { response =>
            val ok =
              response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
            if (!ok) {
              logger.error(
                s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
              )
              logger.error(EntityUtils.toString(response.getEntity, "UTF-8"))
            }
          }
        }
      }
    }
  }

  /**
   * Fetches one role's JSON from one env and returns the raw body for the callers to rename. On
   * 401 or 403 it clears the cached header for env before throwing, so the next call fetches a
   * fresh token instead of reusing a rejected one for up to ten minutes. Any other non-2xx reply
   * also throws.
   */
  private def getRoleAsJson(role: String, env: String, airflowUrl: String): String = {

    Utils.withResources(HttpClients.createDefault()) { httpClient =>
      val url = s"$airflowUrl/auth/fab/v1/roles/${role}"
      val httpGet = new HttpGet(url)
      httpGet.addHeader("Content-type", "application/json")
      httpGet.addHeader("Accept", "application/json")
      httpGet.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))
      Utils.withResources(httpClient.execute(httpGet)) { response =>
        val statusCode = response.getStatusLine.getStatusCode
        if (statusCode == 401 || statusCode == 403) {
          invalidateAuth(env)
          throw new RuntimeException(
            s"$statusCode: ${response.getStatusLine.getReasonPhrase} - check Airflow FAB auth_backends configuration"
          )
        }
        val ok = statusCode >= 200 && statusCode < 300
        if (!ok) {
          throw new RuntimeException(s"$statusCode: ${response.getStatusLine.getReasonPhrase}")
        } else {
          val body = EntityUtils.toString(response.getEntity, "UTF-8")
          logger.info(body)
          body
        }
      }
    }
  }

  /**
   * True only when the role lookup returns 2xx on every env. As in existsUser, all envs are
   * queried even after one answers no.
   */
  def existsRole(role: String): Boolean = {

    if (airflowPrivateUrl.nonEmpty) {
      logger.info("Checking if role {} exists", role)
      Utils.withResources(HttpClients.createDefault()) { httpClient =>
        airflowPrivateUrlsMap
          .map { case (env, airflowUrl) =>
            val url = s"$airflowUrl/auth/fab/v1/roles/$role"
            val httpGet = new HttpGet(url)
            httpGet.addHeader("Content-type", "application/json")
            httpGet.addHeader("Accept", "application/json")
            httpGet.addHeader("Authorization", getAuthorizationHeader(env, airflowUrl))
            Utils.withResources(httpClient.execute(httpGet)) { response =>
              response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
            }
          }
          .forall(identity)
      }
    } else
      true
  }

  /**
   * List.forall stops at the first missing name, so later names are not checked once one is
   * missing. Each check still queries every env.
   */
  def existsMasterRoles(masterId: Long): Boolean = {
    val defaultRoles =
      List(s"VIEWER", s"USER", s"OP")
    defaultRoles.forall { role =>
      val roleName = s"SL_${masterId}_$role"
      existsRole(roleName)
    }
  }
  /**
   * Replays the browser form login for one env and returns the cookies to set plus the script
   * path. The steps are: GET /auth/login/ for the CSRF token and the pre-login session cookie,
   * POST the form with the derived password, then GET /auth/ with the cookies from the POST.
   * Redirects are disabled so the 302 replies and their Set-Cookie headers can be read directly.
   * Every thrown error, including an unknown env, becomes a Failure.
   */
  def login(email: String, env: String): Try[(Array[Header], String)] = {
    Try {
      logger.info("Logging in user {} in env {}", email, env)
      Utils.withResources(HttpClientBuilder.create().disableRedirectHandling().build()) {
        httpClient =>
          val loginUrl = s"${airflowPrivateUrlsMap(env)}/auth/login/"
          val httpGet = new HttpGet(loginUrl)
          httpGet.addHeader("Accept", "*/*")
          Utils.withResources(httpClient.execute(httpGet)) { response =>
            val ok = response.getStatusLine.getStatusCode >= 200 && response.getStatusLine.getStatusCode < 300
            if (!ok) {
              throw new RuntimeException(
                s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
              )
            }
            val responseBody = EntityUtils.toString(response.getEntity, "UTF-8")
            // Takes the first line that mentions csrf_token and returns the text between value="
            // and the next quote. Example: <input name="csrf_token" value="abc"> gives abc.
            val csrfToken = responseBody
              .split("\n")
              .find(x => x.contains("csrf_token"))
              .map { line =>
                val indexStart = line.indexOf("value=\"") + "value=\"".length
                val indexEnd = line.indexOf("\"", indexStart)
                line.substring(indexStart, indexEnd)
              }
              .getOrElse(throw new RuntimeException("csrf_token not found"))
            val loginSessionCookie = response
              .getHeaders("Set-Cookie")
              .find(_.getValue.contains("session="))
              .getOrElse(throw new RuntimeException("session cookie not found"))

            val httpPost = new HttpPost(loginUrl)
            httpPost.addHeader("Accept", "*/*")
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded")
            val params = ListBuffer.empty[BasicNameValuePair]
            params.append(new BasicNameValuePair("csrf_token", csrfToken))
            params.append(new BasicNameValuePair("username", email))
            params.append(new BasicNameValuePair("password", airflowPassword(email)))
            // Only the name=value part before the first ; is sent, which drops attributes such as
            // Path. A Set-Cookie value without ; makes indexOf return -1, and substring then
            // throws.
            val endCookieIndex = loginSessionCookie.getValue.indexOf(";")
            var loginSessionCookieValue = loginSessionCookie.getValue.substring(0, endCookieIndex)
            httpPost.addHeader("Cookie", loginSessionCookieValue)
            httpPost.setEntity(new UrlEncodedFormEntity(params.asJava))
            Utils.withResources(httpClient.execute(httpPost)) { response =>
              // A 302 means the form was accepted. Any other status is only logged here, and the
              // session-cookie checks further down decide the outcome.
              val ok = 302 == response.getStatusLine.getStatusCode
              if (!ok) {
                logger.error(
                  s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
                )
                logger.error(EntityUtils.toString(response.getEntity, "UTF-8"))
              }

              val responseHeaders = response.getAllHeaders
              responseHeaders.foreach { header =>
                logger.info(s"Header: ${header.getName} = ${header.getValue}")
              }
              val cookies = response.getHeaders("Set-Cookie")

              val script = airflowScript

              // Call /auth/ with the cookies returned by the login to collect the final cookies
              val httpGetAuth = new HttpGet(s"${airflowPrivateUrlsMap(env)}/auth/")
              httpGetAuth.addHeader("Accept", "*/*")
              // loginCookieSet records whether the POST returned a new session cookie. If it did
              // not, the pre-login session cookie is sent so /auth/ still sees a session.
              var loginCookieSet = false
              cookies.foreach { cookie =>
                val endCookieIndexInner = cookie.getValue.indexOf(";")
                val cookieValue = cookie.getValue.substring(0, endCookieIndexInner)
                httpGetAuth.addHeader("Cookie", cookieValue)
                if (cookie.getValue.contains("session=")) {
                  loginCookieSet = true
                  loginSessionCookieValue = cookie.getValue.substring(0, endCookieIndexInner)
                }
              }
              if (!loginCookieSet) {
                httpGetAuth.addHeader("Cookie", loginSessionCookieValue)
              }
              val tokenCookie = Utils.withResources(httpClient.execute(httpGetAuth)) { response =>
                // Unlike the POST step, a non-302 reply here throws, turning the whole login into
                // a Failure.
                val ok = 302 == response.getStatusLine.getStatusCode
                if (!ok) {
                  logger.error(
                    s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
                  )
                  logger.error(EntityUtils.toString(response.getEntity, "UTF-8"))
                  throw new RuntimeException(
                    s"${response.getStatusLine.getStatusCode}: ${response.getStatusLine.getReasonPhrase}"
                  )
                }
                response.getHeaders("Set-Cookie")
              }

              val allCookies = cookies ++ tokenCookie
              // POST cookies come before /auth/ cookies in allCookies. When both steps set a
              // session cookie, the one from /auth/ is last and is the one kept, together with all
              // non-session cookies.
              val filteredCookies = allCookies.count(_.getValue.contains("session=")) match {
                case 0 =>
                  throw new RuntimeException("session cookie not found after login")
                case 1 =>
                  allCookies
                case n if n > 1 =>
                  logger.warn(s"$n session cookies found after login, using the last one")
                  val sessionCookies = allCookies.filter(_.getValue.contains("session="))
                  val lastSessionCookie = sessionCookies.last
                  val filteredCookies = allCookies.filterNot(_.getValue.contains("session="))
                  filteredCookies :+ lastSessionCookie
              }
              (filteredCookies, script)
            }
          }
      }
    }
  }

  /**
   * Mints an ID token for the given audience from Application Default Credentials. The cast throws
   * ClassCastException when the default credentials cannot act as an IdTokenProvider.
   */
  private def gcpTokenId(url: String): String = {
    val credentials = GoogleCredentials.getApplicationDefault()
    credentials.refreshIfExpired()
    val idTokenCredentials =
      IdTokenCredentials
        .newBuilder()
        .setIdTokenProvider(credentials.asInstanceOf[IdTokenProvider])
        .setTargetAudience(url)
        .setOptions(
          java.util.Arrays.asList(
            IdTokenProvider.Option.FORMAT_FULL,
            IdTokenProvider.Option.LICENSES_TRUE
          )
        )
        .build()

    idTokenCredentials.refreshAccessToken().getTokenValue
  }

  /**
   * Path returned alongside the cookies by login.
   */
  val airflowScript =
    "/airflow/"
}

/**
 * Shared instance; its inherited vals read SlkApiSettings when the object is first accessed.
 */
object AirflowClient extends AirflowClient {

  /**
   * Creates SL_PUBLIC from Airflow's Public role, but only when a private URL is set and no
   * external orchestrator URL is configured; otherwise it does nothing.
   */
  def init(): Unit = {
    if (
      SlkApiSettings.apiConfig.orchestratorExternalUrl.isEmpty
      && SlkApiSettings.apiConfig.airflowPrivateUrl.nonEmpty
    ) {
      // Ensure the public role exists
      if (!existsRole("SL_PUBLIC"))
        createRole("PUBLIC", "SL_PUBLIC")
    }
  }
  /**
   * The no-arg constructors give each case class an empty instance, for deserialisers that
   * construct an object first and set its fields afterwards.
   */
  case class AirflowActionDetail(name: String) {
    def this() = this("")
  }
  case class AirflowResourceDetail(name: String) {
    def this() = this("")
  }

  case class AirflowPermission(action: AirflowActionDetail, resource: AirflowResourceDetail) {
    def this() = this(new AirflowActionDetail(), new AirflowResourceDetail())
  }
  /**
   * A role is a name plus a list of action and resource pairs; the empty instance has a blank name
   * and no permissions.
   */
  case class AirflowRole(name: String, actions: List[AirflowPermission]) {
    def this() = this("", Nil)
  }
}
