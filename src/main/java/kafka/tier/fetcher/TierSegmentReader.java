package kafka.tier.fetcher;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;

import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.Records;

/**
 * Reads record batches of a tiered segment from a stream.
 */
public class TierSegmentReader {

    /**
     * The offset of the first record whose timestamp is at or past the target; empty when the bytes
     * hold none, or once the request is cancelled.
     *
     * @throws IOException for a batch longer than maxRecordBodySize, one that runs past objectSize, or
     *                     one that the stream cuts short
     */
    public Optional<Long> offsetForTimestamp(CancellationContext cancellationContext, InputStream inputStream,
                                             long targetTimestamp, int objectSize, int maxRecordBodySize)
        throws IOException {
        long bytesRead = 0;
        while (!cancellationContext.isCancelled()) {
            byte[] header = inputStream.readNBytes(Records.LOG_OVERHEAD);
            if (header.length == 0) {
                return Optional.empty();
            }
            if (header.length < Records.LOG_OVERHEAD) {
                throw new EOFException("Truncated record batch header after " + bytesRead + " bytes");
            }
            int bodySize = ByteBuffer.wrap(header).getInt(Records.SIZE_OFFSET);
            if (bodySize > maxRecordBodySize) {
                throw new IOException("Record batch of " + bodySize + " bytes is larger than " + maxRecordBodySize);
            }
            bytesRead += Records.LOG_OVERHEAD + bodySize;
            if (bytesRead > objectSize) {
                throw new IOException("Record batch runs past the segment's " + objectSize + " bytes");
            }
            byte[] body = inputStream.readNBytes(bodySize);
            if (body.length < bodySize) {
                throw new EOFException("Truncated record batch after " + bytesRead + " bytes");
            }
            ByteBuffer batchBuffer = ByteBuffer.allocate(Records.LOG_OVERHEAD + bodySize).put(header).put(body).flip();
            for (RecordBatch batch : MemoryRecords.readableRecords(batchBuffer).batches()) {
                if (batch.maxTimestamp() < targetTimestamp) {
                    continue;
                }
                for (Record record : batch) {
                    if (record.timestamp() >= targetTimestamp) {
                        return Optional.of(record.offset());
                    }
                }
            }
        }
        return Optional.empty();
    }
}
