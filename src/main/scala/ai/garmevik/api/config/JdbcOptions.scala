/*
 * JDBC settings for the API database, plus Airflow credentials and host details.
 */
package ai.garmevik.api.config

import java.util.Properties

case class JdbcOptions(
  url: String,
  driver: String,
  user: String,
  password: String,
  airflowUser: String,
  airflowPassword: String,
  host: String,
  port: Int
) {

  /**
   * Carries only url, driver, user and password; the Airflow and host fields are left out.
   */
  def asProperties: Properties = {
    val props = new Properties()
    props.setProperty("url", url)
    props.setProperty("driver", driver)
    props.setProperty("user", user)
    props.setProperty("password", password)
    props
  }
}
