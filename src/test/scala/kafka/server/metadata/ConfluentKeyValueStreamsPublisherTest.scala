/*
 * Tests ConfluentKeyValueStreamsPublisher against a cache that counts completeInitialLoad calls
 * and can fail the next external update, and a fault handler that records each cause. A snapshot
 * writes the image's entries and completes the initial load once, while a log delta writes only
 * its changes. An update with no key-value delta writes nothing. A failed write reaches the fault
 * handler, and a later snapshot still loads.
 */
package kafka.server.metadata

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Map => JMap}

import org.apache.kafka.image._
import org.apache.kafka.image.loader.{LoaderManifest, LoaderManifestType}
import org.apache.kafka.metadata.InternalTopicType
import org.apache.kafka.metadata.authorizer.InMemoryAuthCache
import org.apache.kafka.server.fault.FaultHandler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ConfluentKeyValueStreamsPublisherTest {
  private val RbacKey = java.lang.Byte.valueOf(InternalTopicType.RBAC_AUTH.value())

  private class CountingCache extends InMemoryAuthCache {
    var completions = 0
    var failNext = false
    /**
     * failNext works once: it is reset before throwing, so the next call goes through.
     */
    override def updateAuthCacheExternally(key: Array[Byte], value: Array[Byte]): Unit = {
      if (failNext) { failNext = false; throw new IllegalStateException("cache unavailable") }
      super.updateAuthCacheExternally(key, value)
    }
    override def completeInitialLoad(): Unit = { completions += 1; super.completeInitialLoad() }
  }

  private var faults = Seq.empty[Throwable]
  /**
   * Records each cause and returns it wrapped; the tests check only how many causes arrive.
   */
  private val faultHandler: FaultHandler = (_: String, cause: Throwable) => {
    faults :+= cause
    new RuntimeException(cause)
  }
  private val cache = new CountingCache
  private val publisher = new ConfluentKeyValueStreamsPublisher(1, "broker", faultHandler, cache)

  private def kv(entries: (String, String)*): JMap[java.lang.Byte, JMap[ByteBuffer, ByteBuffer]] =
    Map(RbacKey -> entries.map { case (k, v) =>
      ByteBuffer.wrap(k.getBytes(UTF_8)) -> ByteBuffer.wrap(v.getBytes(UTF_8)) }.toMap.asJava).asJava

  private def update(kind: LoaderManifestType, image: JMap[java.lang.Byte, JMap[ByteBuffer, ByteBuffer]],
                     changes: JMap[java.lang.Byte, JMap[ByteBuffer, ByteBuffer]]): Unit =
    // With null changes the MetadataDelta has no key-value delta. Every update uses offset 10.
    publisher.onMetadataUpdate(
      new MetadataDelta(if (changes == null) null else new ConfluentKeyValueStreamsDelta(changes)),
      new MetadataImage(10L, new ConfluentKeyValueStreamsImage(Map(RbacKey -> java.lang.Long.valueOf(10L)).asJava, image)),
      new LoaderManifest(kind, new MetadataProvenance(10L)))

  private def contents: Map[String, String] = cache.entries.asScala.map { case (k, v) =>
    new String(k.array, UTF_8) -> new String(v.array, UTF_8) }.toMap

  @Test
  def snapshotReplaysEveryEntryAndCompletesInitialLoadOnce(): Unit = {
    // The changes name only a, yet b lands too, so a snapshot writes the image, not the delta.
    update(LoaderManifestType.SNAPSHOT, kv("a" -> "1", "b" -> "2"), kv("a" -> "1"))
    assertEquals(Map("a" -> "1", "b" -> "2"), contents)
    // The second snapshot has only a=3, but b=2 remains: keys missing from the image are not
    // removed, and the load completes only once.
    update(LoaderManifestType.SNAPSHOT, kv("a" -> "3"), kv("a" -> "3"))
    assertEquals(Map("a" -> "3", "b" -> "2"), contents)
    assertEquals(1, cache.completions)
  }

  @Test
  def deltaAppliesOnlyItsChangesAndNeverCompletesInitialLoad(): Unit = {
    // The delta writes only b=5; the image's a and b never reach the cache.
    update(LoaderManifestType.LOG_DELTA, kv("a" -> "1", "b" -> "2"), kv("b" -> "5"))
    assertEquals(Map("b" -> "5"), contents)
    assertEquals(0, cache.completions)
  }

  @Test
  def updateWithoutKeyValueDeltaChangesNothing(): Unit = {
    // Without a key-value delta, even a snapshot writes nothing and leaves the load incomplete.
    update(LoaderManifestType.SNAPSHOT, kv("a" -> "1"), null)
    update(LoaderManifestType.LOG_DELTA, kv("a" -> "1"), null)
    assertEquals(Map.empty, contents)
    assertEquals(0, cache.completions)
  }

  @Test
  def failingUpdaterReachesFaultHandlerAndNextSnapshotStillLoads(): Unit = {
    cache.failNext = true
    // The failed snapshot reaches the fault handler once and does not complete the initial load.
    update(LoaderManifestType.SNAPSHOT, kv("a" -> "1"), kv("a" -> "1"))
    assertEquals(1, faults.size)
    assertEquals(0, cache.completions)
    cache.failNext = true
    update(LoaderManifestType.LOG_DELTA, kv("a" -> "1"), kv("a" -> "1"))
    assertEquals(2, faults.size)
    // A later snapshot succeeds and completes the load exactly once.
    update(LoaderManifestType.SNAPSHOT, kv("a" -> "1"), kv("a" -> "1"))
    assertEquals(Map("a" -> "1"), contents)
    assertEquals(1, cache.completions)
  }
}
