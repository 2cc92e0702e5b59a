/*
 * Hands out increasing integer tickets starting at 0; the atomic counter gives each concurrent
 * caller a distinct value.
 */
package ai.garmevik.api.utils

import java.util.concurrent.atomic.AtomicInteger

// thread smart ticket producer
class TicketProducer(max: Int) {
  private val ticketNumber = new AtomicInteger()
  private val counter = new AtomicInteger()

  def getTicket(): Int = {
    ticketNumber.getAndIncrement()
  }
}
