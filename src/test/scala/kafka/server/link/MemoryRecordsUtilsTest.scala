/*
 * Tests how contiguousGroups splits concatenated batches into groups, and how ContiguousBatchGroup
 * checks its slice. A group breaks at an offset gap, a change of compression or leader epoch, or a
 * batch the predicate calls aborted. Each test concatenates small batches, groups them with a
 * predicate that treats every transactional batch as aborted, and compares (base, last, count,
 * aborted) tuples and the base offsets inside each slice.
 */
package kafka.server.link

import java.nio.ByteBuffer

import kafka.server.link.MemoryRecordsUtils.ContiguousBatchGroup
import kafka.utils.Logging
import org.apache.kafka.common.compress.Compression
import org.apache.kafka.common.record.{CompressionType, MemoryRecords, RecordBatch, SimpleRecord}
import org.apache.kafka.common.{InvalidRecordException, TopicPartition}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class MemoryRecordsUtilsTest {
  private val tp = new TopicPartition("mirror", 0)
  private val logger = new Logging {}
  private val gzip = Compression.gzip().build()

  private def batch(baseOffset: Long, epoch: Int, compression: Compression, count: Int): MemoryRecords =
    MemoryRecords.withRecords(baseOffset, compression, epoch,
      (0 until count).map(i => new SimpleRecord(s"v${baseOffset + i}".getBytes)): _*)

  /**
   * One transactional record with producer id 9; the group predicate treats it as aborted.
   */
  private def aborted(baseOffset: Long, epoch: Int): MemoryRecords =
    MemoryRecords.withTransactionalRecords(baseOffset, Compression.NONE, 9L, 0.toShort, 0, epoch,
      new SimpleRecord("aborted".getBytes))

  /**
   * Lays the batches end to end in one buffer and reads them back as a single records view.
   */
  private def concat(batches: MemoryRecords*): MemoryRecords = {
    val buffer = ByteBuffer.allocate(batches.map(_.sizeInBytes).sum)
    batches.foreach(b => buffer.put(b.buffer))
    buffer.flip()
    MemoryRecords.readableRecords(buffer)
  }

  private def group(records: MemoryRecords): Seq[ContiguousBatchGroup] =
    MemoryRecordsUtils.contiguousGroups(tp, records, (b: RecordBatch) => b.isTransactional, logger)

  private def summary(groups: Seq[ContiguousBatchGroup]): Seq[(Long, Long, Int, Boolean)] =
    groups.map(g => (g.baseOffset, g.lastOffset, g.batchCount, g.isAborted))

  private def slicedBaseOffsets(g: ContiguousBatchGroup): Seq[Long] =
    g.batchRecords.batches.asScala.map(_.baseOffset).toSeq

  @Test
  def groupsByContiguityCompressionAndLeaderEpoch(): Unit = {
    val groups = group(concat(
      batch(0, 1, Compression.NONE, 2), batch(2, 1, Compression.NONE, 3), // contiguous: one group
      batch(8, 1, Compression.NONE, 1),                                   // gap
      batch(9, 1, gzip, 1),                                               // compression change
      batch(10, 2, gzip, 1), batch(11, 2, gzip, 1)))                      // leader epoch change
    // Batches 0-1 and 2-4 join into 0..4. Offset 8 stands alone because 5-7 are missing, 9 because
    // it switches to gzip, and 10..11 form one group at epoch 2.
    assertEquals(Seq((0L, 4L, 2, false), (8L, 8L, 1, false), (9L, 9L, 1, false), (10L, 11L, 2, false)),
      summary(groups))
    assertEquals(Seq(0L, 2L), slicedBaseOffsets(groups.head))
    assertEquals(CompressionType.GZIP, groups(2).lastCompressionType)
    assertEquals(2, groups(3).lastLeaderEpoch)
    // Each group's recorded size must equal the byte size of its own slice.
    assertEquals(groups.map(_.sizeInBytes), groups.map(_.batchRecords.sizeInBytes))
  }

  @Test
  def abortedBatchStandsAloneBetweenGroups(): Unit = {
    val groups = group(concat(
      batch(0, 1, Compression.NONE, 2), batch(2, 1, Compression.NONE, 1),
      aborted(3, 1),
      batch(4, 1, Compression.NONE, 2), batch(6, 1, Compression.NONE, 1)))
    // The aborted batch at 3 gets its own group, though its offsets, epoch and compression all
    // match its neighbours.
    assertEquals(Seq((0L, 2L, 2, false), (3L, 3L, 1, true), (4L, 6L, 2, false)), summary(groups))
    assertEquals(Seq(Seq(0L, 2L), Seq(3L), Seq(4L, 6L)), groups.map(slicedBaseOffsets))

    // Two adjacent aborted batches stay in separate one-batch groups rather than merging.
    val leadingAborts = group(concat(aborted(0, 1), aborted(1, 1), batch(2, 1, Compression.NONE, 1)))
    assertEquals(Seq((0L, 0L, 1, true), (1L, 1L, 1, true), (2L, 2L, 1, false)), summary(leadingAborts))
  }

  @Test
  def nullRecordsGiveNoGroup(): Unit = {
    // Null input yields an empty sequence rather than an exception.
    assertEquals(Seq.empty, group(null))
  }

  @Test
  def sliceWithUnexpectedBatchCountIsRejected(): Unit = {
    val records = concat(batch(0, 1, Compression.NONE, 1), batch(1, 1, Compression.NONE, 1))
    var logged = Seq.empty[String]
    def make(slice: MemoryRecords, count: Int) =
      // The last argument appends each logged message to logged. The group compares count with the
      // slice's real batch count when it is built.
      ContiguousBatchGroup(0L, 1L, slice, slice.sizeInBytes, CompressionType.NONE, 1, count, false, logged :+= _)

    assertEquals(2, make(records, 2).batchCount)
    val mismatch = assertThrows(classOf[InvalidRecordException], () => make(records, 1))
    assertTrue(mismatch.getMessage.contains("expected: 1, found: 2"))
    // An empty slice is rejected even when the expected count is 0.
    assertThrows(classOf[InvalidRecordException], () => make(MemoryRecords.EMPTY, 0))
    // Both failures are logged, in order, as well as thrown.
    assertEquals(Seq(mismatch.getMessage, "Empty batch found during mirroring"), logged)
  }
}
