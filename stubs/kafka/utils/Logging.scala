// Stand-in for the broker's logging trait: lines go to slf4j, each prefixed with logIdent.
package kafka.utils

import org.slf4j.{Logger, LoggerFactory}

trait Logging {
  protected lazy val logger: Logger = LoggerFactory.getLogger(getClass)

  protected var logIdent: String = _

  private def withLogIdent(msg: String): String = if (logIdent == null) msg else logIdent + msg

  def info(msg: => String): Unit = if (logger.isInfoEnabled) logger.info(withLogIdent(msg))
}
