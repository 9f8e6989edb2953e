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

object KeyValuePublisherExample {
  private def bytes(s: String): ByteBuffer = ByteBuffer.wrap(s.getBytes(UTF_8))

  private def rbac(entries: (String, String)*): JMap[java.lang.Byte, JMap[ByteBuffer, ByteBuffer]] =
    Map(java.lang.Byte.valueOf(InternalTopicType.RBAC_AUTH.value()) ->
      entries.map { case (k, v) => bytes(k) -> bytes(v) }.toMap.asJava).asJava

  private def show(cache: InMemoryAuthCache): String =
    cache.entries.asScala.toSeq
      .map { case (k, v) => s"${UTF_8.decode(k.duplicate())}=${UTF_8.decode(v.duplicate())}" }
      .sorted.mkString(", ")

  def main(args: Array[String]): Unit = {
    val cache = new InMemoryAuthCache
    val publisher = new ConfluentKeyValueStreamsPublisher(1, "broker",
      new LoggingFaultHandler("key-value stream", () => ()), cache)

    val snapshotKv = rbac("User:alice" -> "ClusterAdmin", "User:bob" -> "DeveloperRead")
    val snapshotImage = new MetadataImage(100L, new ConfluentKeyValueStreamsImage(
      Map(java.lang.Byte.valueOf(InternalTopicType.RBAC_AUTH.value()) -> java.lang.Long.valueOf(100L)).asJava, snapshotKv))
    publisher.onMetadataUpdate(new MetadataDelta(new ConfluentKeyValueStreamsDelta(snapshotKv)), snapshotImage,
      new LoaderManifest(LoaderManifestType.SNAPSHOT, new MetadataProvenance(100L)))
    println(s"After the snapshot: ${show(cache)}; initial load completed=${cache.initialLoadCompleted}")

    val changes = rbac("User:bob" -> "DeveloperWrite", "User:carol" -> "Operator")
    val deltaImage = new MetadataImage(120L, new ConfluentKeyValueStreamsImage(
      Map(java.lang.Byte.valueOf(InternalTopicType.RBAC_AUTH.value()) -> java.lang.Long.valueOf(120L)).asJava, changes))
    publisher.onMetadataUpdate(new MetadataDelta(new ConfluentKeyValueStreamsDelta(changes)), deltaImage,
      new LoaderManifest(LoaderManifestType.LOG_DELTA, new MetadataProvenance(120L)))
    println(s"After the delta:    ${show(cache)}; initial load completed=${cache.initialLoadCompleted}")
    publisher.close()
  }
}
