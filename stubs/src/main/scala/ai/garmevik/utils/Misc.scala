// Stand-in for the core library (ai.garmevik.utils): GCP credentials, AES encryption of connection
// passwords, table-declaration parsing and DAG template descriptions.
package ai.garmevik.utils

import com.google.auth.oauth2.{AccessToken, GoogleCredentials}

import java.io.{ByteArrayInputStream, FileInputStream}
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}
import javax.crypto.{Cipher, KeyGenerator}

case class DagTemplateInfo(name: String, template: String, content: String)

object GcpCredentials {
  /** Credentials of a BigQuery connection: the access token given, application default,
    * a service account key (inline `jsonKeyDecoded`/`jsonKey` or `jsonKeyfile` path); refreshed. */
  def credentials(options: Map[String, String], accessToken: Option[String] = None): Option[GoogleCredentials] = {
    val scopes = java.util.List.of("https://www.googleapis.com/auth/cloud-platform")
    val creds = accessToken.filter(_.nonEmpty) match {
      case Some(token) => Some(GoogleCredentials.create(new AccessToken(token, null)))
      case None =>
        options.get("authType").map(_.toUpperCase) match {
          case Some("APPLICATION_DEFAULT") => Some(GoogleCredentials.getApplicationDefault.createScoped(scopes))
          case _ if options.contains("jsonKeyfile") || options.contains("jsonKeyDecoded") || options.contains("jsonKey") =>
            val in = options.get("jsonKeyDecoded").orElse(options.get("jsonKey"))
              .map(s => new ByteArrayInputStream(s.getBytes("UTF-8")))
              .getOrElse(new FileInputStream(options("jsonKeyfile")))
            try Some(GoogleCredentials.fromStream(in).createScoped(scopes)) finally in.close()
          case _ => None
        }
    }
    creds.foreach(c => if (accessToken.forall(_.isEmpty)) c.refreshIfExpired())
    creds
  }
}

object AESEncryption {
  private val prefix = "ENC:"
  private val random = new SecureRandom()

  /** A new 256-bit AES key, Base64. */
  def generateSecretKey(): String = {
    val gen = KeyGenerator.getInstance("AES")
    gen.init(256)
    Base64.getEncoder.encodeToString(gen.generateKey().getEncoded)
  }

  private def key(secretKey: String) = new SecretKeySpec(Base64.getDecoder.decode(secretKey), "AES")

  def isEncrypted(value: String): Boolean = value != null && value.startsWith(prefix)

  /** AES-GCM with a random IV; result `ENC:` + Base64(iv ++ ciphertext). */
  def encrypt(plain: String, secretKey: String): String = {
    val iv = new Array[Byte](12)
    random.nextBytes(iv)
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, key(secretKey), new GCMParameterSpec(128, iv))
    prefix + Base64.getEncoder.encodeToString(iv ++ c.doFinal(plain.getBytes("UTF-8")))
  }

  def decrypt(encrypted: String, secretKey: String): String = {
    val bytes = Base64.getDecoder.decode(encrypted.stripPrefix(prefix))
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.DECRYPT_MODE, key(secretKey), new GCMParameterSpec(128, bytes.take(12)))
    new String(c.doFinal(bytes.drop(12)), "UTF-8")
  }
}

object ParseUtils {
  private val decl = "(?s)\\s*([A-Za-z_][\\w.]*)\\s*\\(([^)]*)\\)\\s*;?".r

  /** Splits leading table declarations `name(col type, col type);` from the query that starts at
    * the first of `keywords`; returns (declarations, query). */
  def parse(text: String, keywords: List[String]): (Array[(String, Array[(String, String)])], String) = {
    val start = keywords
      .flatMap(k => s"(?i)(^|\\s|;)($k)\\b".r.findFirstMatchIn(text).map(_.start(2)))
      .minOption
      .getOrElse(text.length)
    val (head, query) = text.splitAt(start)
    val tables = decl.findAllMatchIn(head).map { m =>
      val cols = m.group(2).split(",").map(_.trim).filter(_.nonEmpty).map { c =>
        val parts = c.split("\\s+", 2)
        parts(0) -> (if (parts.length > 1) parts(1) else "string")
      }
      m.group(1) -> cols
    }.toArray
    (tables, query.trim)
  }
}
