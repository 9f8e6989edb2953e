/*
 * Forwards RBAC authorization key-value entries from the Confluent key-value streams metadata into
 * an AuthorizerExternalUpdater as metadata updates arrive. For a snapshot, it pushes every RBAC
 * entry in the new image and signals initial-load completion once. For any other update, it pushes
 * only the RBAC entries changed in the delta. Errors on either path go to the fault handler
 * instead of propagating.
 */
package kafka.server.metadata

import kafka.utils.Logging
import org.apache.kafka.image.{MetadataDelta, MetadataImage}
import org.apache.kafka.image.loader.{LoaderManifest, LoaderManifestType}
import org.apache.kafka.image.publisher.MetadataPublisher
import org.apache.kafka.metadata.InternalTopicType
import org.apache.kafka.metadata.authorizer.AuthorizerExternalUpdater
import org.apache.kafka.server.fault.FaultHandler

class ConfluentKeyValueStreamsPublisher(nodeId: Int,
                                        nodeType: String,
                                        faultHandler: FaultHandler,
                                        rbacProviderUpdater: AuthorizerExternalUpdater) extends Logging with MetadataPublisher {
  logIdent = s"[${name()}] "

  /**
   * Set after the first snapshot load, so completeInitialLoad runs only once; it stays false if
   * that load throws before reaching the flag.
   */
  private var completedInitialLoad = false

  override def name(): String = s"ConfluentInternalKeyValueStreams MetadataPublisher ${nodeType} id=${nodeId}"

  override def onMetadataUpdate(
                                 delta: MetadataDelta,
                                 newImage: MetadataImage,
                                 manifest: LoaderManifest
                               ): Unit = {
    val deltaName = s"MetadataUpdate up to ${newImage.offset}"
    // An update without a key-value streams delta is ignored entirely, even when it is a snapshot.
    Option(delta.confluentKeyValueStreamsDelta()).foreach { kvdelta =>
      if (manifest.`type`().equals(LoaderManifestType.SNAPSHOT)) {
        try {

          info(s"loading confluent key value snapshot at offset=${newImage.offset()} topicTypeOffset=${newImage.confluentKeyValueStreams().topicTypeOffset()}")
          // A snapshot reads the full state from newImage rather than from the delta; a null map
          // means there are no RBAC entries, and completion is still signalled.
          val map = newImage.confluentKeyValueStreams().topicTypeKv.get(InternalTopicType.RBAC_AUTH.value())
          if (map != null) {
            map.forEach((k, v) => {
              // Keys and values are handed over as raw byte arrays.
              rbacProviderUpdater.updateAuthCacheExternally(k.array(), v.array())
            })
          }
          if (!completedInitialLoad) {
            info(s"complete initial load for confluent provider")
            rbacProviderUpdater.completeInitialLoad()
          }
          completedInitialLoad = true
        } catch {
          case t: Throwable => faultHandler.handleFault("Error loading confluent key value stream " +
            s"snapshot in ${deltaName}", t)
        }
      } else {
        try {
          info(s"Updating confluent key value stream delta ${newImage.offset()}  kvChange ${delta.confluentKeyValueStreamsDelta().keyValueStreamsChanges()}")
          // Only RBAC entries changed in this delta are pushed; other internal topic types are
          // skipped.
          val map = kvdelta.keyValueStreamsChanges().get(InternalTopicType.RBAC_AUTH.value())
          if (map != null) {
            map.forEach((k, v) => {
              rbacProviderUpdater.updateAuthCacheExternally(k.array(), v.array())
            })
          }
        } catch {
          case t: Throwable => faultHandler.handleFault("Error loading confluent key value stream " +
            s"changes in ${deltaName}", t)
        }
      }
    }

  }

  /**
   * Nothing is held open, so there is nothing to release.
   */
  override def close(): Unit = {}

}
