// The host's part for record grouping: a mirror fetch hands over several batches, which are grouped
// as the broker would before appending them.
package examples

import java.nio.ByteBuffer

import kafka.server.link.MemoryRecordsUtils
import kafka.utils.Logging
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.compress.Compression
import org.apache.kafka.common.record.{MemoryRecords, SimpleRecord}

object RecordGroupingExample extends Logging {
  /**
   * Producer id that the abort predicate matches; only the transactional batch at offset 16 uses
   * it.
   */
  private val AbortedProducerId = 7L

  /**
   * Holds count records from baseOffset, so the next free offset is baseOffset + count. For
   * example, batch(0, 1, NONE, 3) covers offsets 0 to 2, and the batch at 3 follows without a gap.
   */
  private def batch(baseOffset: Long, leaderEpoch: Int, compression: Compression, count: Int): MemoryRecords =
    MemoryRecords.withRecords(baseOffset, compression, leaderEpoch,
      (0 until count).map(i => new SimpleRecord(s"value-${baseOffset + i}".getBytes)): _*)

  def main(args: Array[String]): Unit = {
    val gzip = Compression.gzip().build()
    // The transactional batch has leader epoch 2 and gzip, like its neighbours, so only the abort
    // predicate sets it apart from the batches around it.
    val batches = Seq(
      batch(0, 1, Compression.NONE, 3),
      batch(3, 1, Compression.NONE, 2),   // contiguous with the first
      batch(10, 1, Compression.NONE, 2),  // a gap in offsets
      batch(12, 1, gzip, 2),              // another compression
      batch(14, 2, gzip, 2),              // another leader epoch
      MemoryRecords.withTransactionalRecords(16L, gzip, AbortedProducerId, 0.toShort, 0, 2,
        new SimpleRecord("aborted".getBytes)),
      batch(17, 2, gzip, 2))
    // Copies every batch back to back into one buffer sized to their total, as a single fetch
    // response would hold them.
    val buffer = ByteBuffer.allocate(batches.map(_.sizeInBytes).sum)
    batches.foreach(b => buffer.put(b.buffer))
    // flip() makes the bytes just written readable from position 0.
    buffer.flip()
    val records = MemoryRecords.readableRecords(buffer)
    println(s"Input: ${batches.size} batches, ${records.sizeInBytes} bytes")

    // The predicate marks as aborted only transactional batches from producer 7. This object is
    // passed as the logger.
    val groups = MemoryRecordsUtils.contiguousGroups(new TopicPartition("mirror-topic", 0), records,
      b => b.isTransactional && b.producerId == AbortedProducerId, this)
    groups.foreach { g =>
      println(f"group offsets ${g.baseOffset}%3d-${g.lastOffset}%-3d batches=${g.batchCount} " +
        s"bytes=${g.sizeInBytes} compression=${g.lastCompressionType} leaderEpoch=${g.lastLeaderEpoch} " +
        s"aborted=${g.isAborted}")
    }
  }
}
