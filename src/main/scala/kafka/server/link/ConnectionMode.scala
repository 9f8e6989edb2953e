/*
 * A closed set of two connection modes, created only in the companion because the constructor is
 * private, and parsed from config text.
 */
package kafka.server.link

import org.apache.kafka.common.errors.InvalidConfigurationException

/**
 * Which side of a cluster link opens its connections.
 */
final class ConnectionMode private (val name: String) {
  override def toString: String = name
}

object ConnectionMode {
  val OUTBOUND: ConnectionMode = new ConnectionMode("OUTBOUND")
  val INBOUND: ConnectionMode = new ConnectionMode("INBOUND")

  /**
   * Matching ignores case, so "inbound" gives INBOUND. Any other text, null included, throws with
   * the value in the message.
   */
  def fromString(value: String): ConnectionMode =
    Seq(OUTBOUND, INBOUND).find(_.name.equalsIgnoreCase(value)).getOrElse(
      throw new InvalidConfigurationException(s"Unknown cluster link connection mode '$value'"))
}
