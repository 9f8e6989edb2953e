/*
 * Cuts a MemoryRecords buffer into consecutive byte slices and wraps each slice in a
 * ContiguousBatchGroup that can be handled as one unit. contiguousGroups walks the batches in
 * buffer order and keeps a byte cursor plus the state of the open group. It closes that group when
 * offsets stop being consecutive, when the compression type or leader epoch changes, or when an
 * aborted batch appears, which always gets a group of its own. Each group re-counts the batches in
 * its slice when it is built and throws InvalidRecordException on a mismatch.
 */
package kafka.server.link

import kafka.utils.Logging
import org.apache.kafka.common.record.{CompressionType, MemoryRecords, RecordBatch}
import org.apache.kafka.common.{InvalidRecordException, TopicPartition}

import scala.jdk.CollectionConverters._

object MemoryRecordsUtils {

  // Break the input MemoryRecords into groups of batches with contiguous offsets, the same
  // compression type and the same leader epoch. The result groups will not mix aborted
  // transactional batches (i.e. a single ContiguousBatchGroup only contains either
  // non-aborted batches or a single aborted batch).
  def contiguousGroups(
    tp: TopicPartition,
    records: MemoryRecords,
    maybeAbortBatch: RecordBatch => Boolean,
    logger: Logging
  ): Seq[ContiguousBatchGroup] = {
    if (records == null)
      return Seq.empty

    // bufferPosition is the byte offset where the open group starts, and groupSizeInBytes is its
    // length; slicing assumes batches lie back to back in the buffer.
    var bufferPosition = 0
    val result = scala.collection.mutable.ArrayBuffer.empty[ContiguousBatchGroup]
    val current = scala.collection.mutable.ArrayBuffer.empty[RecordBatch]
    var groupBaseOffset = -1L
    var groupLastOffset = Long.MinValue
    var groupSizeInBytes = 0
    var groupCompressionType: CompressionType = null
    var groupLastLeaderEpoch = RecordBatch.NO_PARTITION_LEADER_EPOCH
    records.batches().forEach { batch =>
      val (base, last) = (batch.baseOffset(), batch.lastOffset)
      // For an aborted batch, any pending non-aborted group is flushed first, then the aborted
      // batch is emitted alone, which keeps output groups in buffer order.
      if (maybeAbortBatch(batch)) {
        val batchRecords = records.slice(bufferPosition, groupSizeInBytes)
        if (current.nonEmpty)
          result += ContiguousBatchGroup(
            groupBaseOffset,
            groupLastOffset,
            batchRecords,
            groupSizeInBytes,
            groupCompressionType,
            groupLastLeaderEpoch,
            current.size,
            false,
            msg => logger.info(s"$msg for $tp")
          )
        bufferPosition += groupSizeInBytes
        groupBaseOffset = base
        groupLastOffset = last
        groupSizeInBytes = batch.sizeInBytes
        groupCompressionType = batch.compressionType()
        groupLastLeaderEpoch = batch.partitionLeaderEpoch()
        // bufferPosition has already moved past the flushed group, so this slice covers exactly
        // the aborted batch's bytes.
        val abortedBatchRecords = records.slice(bufferPosition, groupSizeInBytes)
        result += ContiguousBatchGroup(
          groupBaseOffset,
          groupLastOffset,
          abortedBatchRecords,
          groupSizeInBytes,
          groupCompressionType,
          groupLastLeaderEpoch,
          1,   // 1 aborted batch at a time
          true,
          msg => logger.info(s"$msg for $tp")
        )
        bufferPosition += groupSizeInBytes

        // With current empty and the size zeroed, the next batch takes the current.isEmpty branch,
        // whose += on a zero size starts a fresh group.
        current.clear()
        groupBaseOffset = base
        groupLastOffset = last
        groupSizeInBytes = 0
        groupCompressionType = batch.compressionType()
        groupLastLeaderEpoch = batch.partitionLeaderEpoch()
      } else if (current.isEmpty) {
        current += batch
        groupBaseOffset = base
        groupLastOffset = last
        groupSizeInBytes += batch.sizeInBytes
        groupCompressionType = batch.compressionType()
        groupLastLeaderEpoch = batch.partitionLeaderEpoch()
      } else {
        // Example: a group ending at offset 9 with epoch 3 accepts a batch with base 10, epoch 3
        // and the same compression; a base of 12 or an epoch of 4 closes the group instead.
        if (base == groupLastOffset + 1
          && batch.compressionType() == groupCompressionType
          && batch.partitionLeaderEpoch() == groupLastLeaderEpoch) {
          current += batch
          groupLastOffset = last
          groupSizeInBytes += batch.sizeInBytes
          groupCompressionType = batch.compressionType()
          groupLastLeaderEpoch = batch.partitionLeaderEpoch()
        } else {
          // Flushes the open group, and the mismatching batch then starts a new group whose bytes
          // begin right after the flushed slice.
          val batchRecords = records.slice(bufferPosition, groupSizeInBytes)
          result += ContiguousBatchGroup(
            groupBaseOffset,
            groupLastOffset,
            batchRecords,
            groupSizeInBytes,
            groupCompressionType,
            groupLastLeaderEpoch,
            current.size,
            false,
            msg => logger.info(s"$msg for $tp")
          )
          bufferPosition += groupSizeInBytes
          current.clear()
          current += batch
          groupBaseOffset = base
          groupLastOffset = last
          groupSizeInBytes = batch.sizeInBytes
          groupCompressionType = batch.compressionType()
          groupLastLeaderEpoch = batch.partitionLeaderEpoch()
        }
      }
    }

    // Flushes the last open group; empty input leaves current empty and yields an empty Seq.
    if (current.nonEmpty) {
      val batchRecords = records.slice(bufferPosition, groupSizeInBytes)
      result += ContiguousBatchGroup(
        groupBaseOffset,
        groupLastOffset,
        batchRecords,
        groupSizeInBytes,
        groupCompressionType,
        groupLastLeaderEpoch,
        current.size,
        false,
        msg => logger.info(s"$msg for $tp")
      )
    }
    result.toSeq
  }

  /**
   * Offsets span the whole group, while compression type and leader epoch come from its last
   * batch; log carries the partition name into messages.
   */
  final case class ContiguousBatchGroup(
    baseOffset: Long,
    lastOffset: Long,
    batchRecords: MemoryRecords,  /* sliced from the input records */
    sizeInBytes: Int,
    lastCompressionType: CompressionType,
    lastLeaderEpoch: Int,
    batchCount: Int,
    isAborted: Boolean,
    log: String => Unit) {

    /**
     * Counting walks the whole slice; a zero or differing count means the tracked sizes drifted
     * from the real batch layout, so the group is rejected.
     */
    private val numSlicedBatches = batchRecords.batches.iterator.asScala.size
    if (numSlicedBatches == 0 || numSlicedBatches != batchCount) {
      val msg = if (numSlicedBatches == 0)
        s"Empty batch found during mirroring"
      else
        s"Rejecting appends due to unexpected batch count after slicing, expected: $batchCount, found: $numSlicedBatches, isAborted=$isAborted"
      log(msg)
      throw new InvalidRecordException(msg)
    }
  }
}
