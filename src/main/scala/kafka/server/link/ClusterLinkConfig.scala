/*
 * Property names under which a cluster link's auto-mirroring, consumer offset sync, ACL sync and
 * connection mode settings are read, plus the default connection mode.
 */
package kafka.server.link

import io.confluent.link.api.ClusterLinkConfig.LinkMode

/**
 * The names of the cluster link configs that the catalog reads.
 */
object ClusterLinkConfig {
  val AutoMirroringEnableProp = "auto.create.mirror.topics.enable"
  val TopicFiltersProp = "auto.create.mirror.topics.filters"
  val ConsumerOffsetSyncEnableProp = "consumer.offset.sync.enable"
  val ConsumerOffsetGroupFiltersProp = "consumer.offset.group.filters"
  val AclSyncEnableProp = "acl.sync.enable"
  val AclFiltersProp = "acl.filters"
  val ConnectionModeProp = "connection.mode"

  /**
   * Returns OUTBOUND for any link mode; the argument does not change the result.
   */
  def defaultConnectionMode(linkMode: LinkMode): ConnectionMode = ConnectionMode.OUTBOUND
}
