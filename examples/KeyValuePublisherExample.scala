// The host's part for the key-value stream publisher: plays the broker's metadata loader, which
// publishes a snapshot and then a log delta to the publisher, with the authorizer's cache behind it.
package examples

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Map => JMap}

import kafka.server.metadata.ConfluentKeyValueStreamsPublisher
import org.apache.kafka.image._
import org.apache.kafka.image.loader.{LoaderManifest, LoaderManifestType}
import org.apache.kafka.metadata.InternalTopicType
import org.apache.kafka.metadata.authorizer.InMemoryAuthCache
import org.apache.kafka.server.fault.LoggingFaultHandler

import scala.jdk.CollectionConverters._

/**
 * Plays the metadata loader by hand: a snapshot at offset 100, then a log delta at offset 120,
 * printing the authorizer cache after each.
 */
object KeyValuePublisherExample {
  /**
   * Wraps the UTF-8 bytes in a new buffer, so keys and values compare by content when used as map
   * keys.
   */
  private def bytes(s: String): ByteBuffer = ByteBuffer.wrap(s.getBytes(UTF_8))

  /**
   * Builds the map that both the image and the delta carry: one entry under the RBAC_AUTH type
   * byte, holding every pair as UTF-8 buffers. A repeated key keeps its last value, because toMap
   * does.
   */
  private def rbac(entries: (String, String)*): JMap[java.lang.Byte, JMap[ByteBuffer, ByteBuffer]] =
    Map(java.lang.Byte.valueOf(InternalTopicType.RBAC_AUTH.value()) ->
      entries.map { case (k, v) => bytes(k) -> bytes(v) }.toMap.asJava).asJava

  /**
   * Prints the cache as sorted key=value text. Decoding a duplicate() moves only the copy's
   * position, so the cache's own buffers stay readable for later calls.
   */
  private def show(cache: InMemoryAuthCache): String =
    cache.entries.asScala.toSeq
      .map { case (k, v) => s"${UTF_8.decode(k.duplicate())}=${UTF_8.decode(v.duplicate())}" }
      .sorted.mkString(", ")

  def main(args: Array[String]): Unit = {
    val cache = new InMemoryAuthCache
    val publisher = new ConfluentKeyValueStreamsPublisher(1, "broker",
      new LoggingFaultHandler("key-value stream", () => ()), cache)

    // The loader hands over the whole image and, for this update, the entries it changed.
    def publish(kind: LoaderManifestType, offset: Long, image: JMap[java.lang.Byte, JMap[ByteBuffer, ByteBuffer]],
                changes: JMap[java.lang.Byte, JMap[ByteBuffer, ByteBuffer]]): Unit = {
      // The RBAC_AUTH stream is reported at the same offset as the whole image: 100 for the
      // snapshot, then 120.
      val offsets = Map(java.lang.Byte.valueOf(InternalTopicType.RBAC_AUTH.value()) -> java.lang.Long.valueOf(offset))
      // The image carries the full state and the delta only the changed entries. The manifest type
      // says whether this update is a snapshot or a log delta.
      publisher.onMetadataUpdate(new MetadataDelta(new ConfluentKeyValueStreamsDelta(changes)),
        new MetadataImage(offset, new ConfluentKeyValueStreamsImage(offsets.asJava, image)),
        new LoaderManifest(kind, new MetadataProvenance(offset)))
      println(f"After the $kind%-10s at offset $offset: ${show(cache)}; initial load completed=${cache.initialLoadCompleted}")
    }

    // For the snapshot, the image and the changes are the same map.
    val snapshot = rbac("User:alice" -> "ClusterAdmin", "User:bob" -> "DeveloperRead")
    publish(LoaderManifestType.SNAPSHOT, 100L, snapshot, snapshot)
    // The image holds all three entries, but the changes hold only bob's new role and carol.
    // Alice's entry comes from the snapshot alone.
    publish(LoaderManifestType.LOG_DELTA, 120L,
      rbac("User:alice" -> "ClusterAdmin", "User:bob" -> "DeveloperWrite", "User:carol" -> "Operator"),
      rbac("User:bob" -> "DeveloperWrite", "User:carol" -> "Operator"))
    publisher.close()
  }
}
