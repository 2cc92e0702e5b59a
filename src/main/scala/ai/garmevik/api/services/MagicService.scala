/*
 * Sends invitation emails built from Mustache templates and encodes and decodes magic-link tokens,
 * which are string maps valid for two days. email renders a template with no variables and sends
 * it with the configured sender and subject. decode checks a token using the shared magicEncoder
 * and config, and main runs the encoder and decodes two fixed tokens, printing the results.
 */
package ai.garmevik.api.services

import ai.garmevik.api.config.SlkApiSettings
import ai.garmevik.api.utils.{MailClient, Mustache}
import com.github.mustachejava.DefaultMustacheFactory
import com.softwaremill.pekkohttpsession.{
  BasicSessionEncoder,
  DecodeResult,
  SessionConfig,
  SessionSerializer
}

import scala.util.Try

object MagicService {
  val USER_INVITE = "user-invite"
  val PROJECT_INVITE = "project-invite"
  val mf = new DefaultMustacheFactory()
  val emailConfig = SlkApiSettings.apiConfig.email

  def email(to: String, template: String): Unit = {
    val emailContent = Mustache.layout(template, Map.empty)
    MailClient.send(emailConfig.from, to, emailConfig.subject, emailContent)
  }

  ///////////////////////
  // magic link
  ///////////////////////
  val magicEncoder: BasicSessionEncoder[Map[String, String]] =
    new BasicSessionEncoder[Map[String, String]]()(SessionSerializer.mapToStringSessionSerializer)
  /**
   * The maximum age is 60 * 60 * 24 * 2 = 172800 seconds, and all other session settings come from
   * the application config.
   */
  val config = SessionConfig.fromConfig().copy(sessionMaxAgeSeconds = Some(60 * 60 * 24 * 2)) // 2d

  def main(args: Array[String]): Unit = {
    def nowMillis = System.currentTimeMillis()
    magicEncoder.encode(Map.empty, nowMillis, config)
    val ok =
      "200105A9E965AA0ED8AD86A0D96E7512BBECFE7-B2D6966F09A16FF03E55129E2B996F1289D4007158015D68F3268D67FA7DE6519FFCD3216B5AEC628BB324BB1A52774CAA723C3BE2DE4BE143461088382A29833E762E7FCC14CC7E94E7727F03E1D3948C63C04E2DF301AA16B33DD4F19F0D28CEE3A5FBB762D4DC271C6A27A184E5DAC0F74390246656FC50C392FDD330E68526286551F5582893B587574E7EC0469A02CBA09491C933F49C2C268B75E3A97B1156206479C05B503EC6124DE5DE110BE7CF0D80178477D412444168845B4F05E384D7886E0374AA9A655095BF657AEFB7BE8F9F7B26B72A815E93E79EA55839D76B3F69F570B1201BB1D47FA1CE600D"
    val ko =
      "0D1467D74D3D787FC8BECF95ED7F0D673CB5604F-BC1A79448F24DE1230C970CA03B9EAEDE8A0FB8952D5D718FC42DB8E9AF9D435C0B89A345BD1E6F3978F10EC5BFD0DE827D17FA3BCDAF3E346EE29600D361EE6AB98F0A6F5AE2370C927EACF2355FE6B123F70AEAE5F018E5F7810BEAC0A6AE7"
    // Both decode results are printed as they are, so whether each one decoded, expired or failed
    // shows up only in the console output.
    val res = magicEncoder.decode(ok, config)
    val res2 = magicEncoder.decode(ko, config)
    println(res)
    println(res2)
  }

  /**
   * A Success here still holds a DecodeResult that callers must inspect, since decoding can
   * succeed for a token that has expired or whose signature does not match.
   */
  def decode(encoded: String): Try[DecodeResult[Map[String, String]]] = {
    MagicService.magicEncoder.decode(encoded, MagicService.config)
  }
}
