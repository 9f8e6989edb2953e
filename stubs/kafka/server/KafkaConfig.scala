// Stand-in for the broker's configuration: made from the broker's properties, it gives the broker's
// log defaults under their topic config names.
package kafka.server

import org.apache.kafka.server.config.ServerTopicConfigSynonyms

import scala.jdk.CollectionConverters._

class KafkaConfig(props: java.util.Map[_, _]) {

  /** Each topic config that the broker sets through one of its synonyms, the first one set winning. */
  def extractLogConfigMap: java.util.Map[String, Object] = {
    val logConfigs = new java.util.HashMap[String, Object]()
    ServerTopicConfigSynonyms.ALL_TOPIC_CONFIG_SYNONYMS.asScala.foreach { case (topicConfig, synonyms) =>
      synonyms.asScala.find(s => props.containsKey(s.name)).foreach { synonym =>
        logConfigs.put(topicConfig, synonym.converter.apply(props.get(synonym.name).toString))
      }
    }
    logConfigs
  }
}
