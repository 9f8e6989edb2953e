// The host's part for tiered offset lookups: writes segments with their offset and time indexes as
// the broker's log would, uploads them to the object store, and asks the TierFetcher for offsets.
package examples;

import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import kafka.tier.TierUnfetchedTimestampAndOffset;
import kafka.tier.fetcher.PendingOffsetForTimestamp;
import kafka.tier.fetcher.TierFetcher;
import kafka.tier.store.LocalTierObjectStore;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.SimpleRecord;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.storage.internals.log.OffsetIndex;
import org.apache.kafka.storage.internals.log.TimeIndex;

/**
 * Writes three local tiered segments, then looks up each target timestamp in all three partitions.
 * Every lookup is run once with fetcher parallelism 1 and once with 2.
 */
public class TieredOffsetsExample {
    /**
     * Passed to every lookup as maxRecordBodySize. It is far larger than any batch written here.
     */
    public static final int MAX_BATCH_SIZE = 1024 * 1024;

    /**
     * Writes a segment of `batches` batches of `perBatch` records from baseOffset, record j of batch i
     * stamped 1000 + 100 * i + 10 * j, with its offset and time indexes, and uploads the three files.
     */
    public static ObjectMetadata writeSegment(LocalTierObjectStore store, Path dir, Uuid topicId, int partition,
                                              long baseOffset, int batches, int perBatch, Compression compression)
        throws IOException {
        // Each segment gets a fresh random object id, and all three file names derive from it, so
        // they share one stem.
        ObjectMetadata metadata = new ObjectMetadata(topicId, partition, Uuid.randomUuid(), baseOffset);
        File segment = dir.resolve(metadata.objectId() + ".log").toFile();
        // Room for 64 index entries in each file: offset index entries take 8 bytes and time index
        // entries take 12.
        OffsetIndex offsetIndex = new OffsetIndex(dir.resolve(metadata.objectId() + ".index").toFile(), baseOffset, 8 * 64);
        TimeIndex timeIndex = new TimeIndex(dir.resolve(metadata.objectId() + ".timeindex").toFile(), baseOffset, 12 * 64);
        try (FileChannel channel = FileChannel.open(segment.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            long offset = baseOffset;
            for (int i = 0; i < batches; i++) {
                SimpleRecord[] records = new SimpleRecord[perBatch];
                for (int j = 0; j < perBatch; j++) {
                    // Record j of batch i is stamped 1000 + 100*i + 10*j. For example, batch 2,
                    // record 1 gets 1210, and its value is "value-" followed by its own offset.
                    records[j] = new SimpleRecord(1000 + 100 * i + 10 * j, null, ("value-" + (offset + j)).getBytes());
                }
                MemoryRecords batch = MemoryRecords.withRecords(offset, compression, records);
                // withRecords returns a single batch; it is read back to obtain its last offset
                // and maximum timestamp.
                RecordBatch written = batch.batches().iterator().next();
                // The position is taken before the write, so the entry points at where this batch
                // starts. With base offset 0 and 3 records per batch, the first entry is (2, 0).
                offsetIndex.append(written.lastOffset(), (int) channel.position());
                // A batch's maximum timestamp is the stamp of its last record, for example 1020
                // for batch 0 of 3 records.
                timeIndex.maybeAppend(written.maxTimestamp(), written.lastOffset());
                channel.write(batch.buffer());
                offset += perBatch;
            }
        }
        // Closing trims each index file to its written entries before upload. The object store
        // therefore gets only real entries, not the preallocated room.
        offsetIndex.close();
        timeIndex.close();
        store.putSegment(metadata, segment, offsetIndex.file(), timeIndex.file());
        return metadata;
    }

    /** Runs one request and waits until every partition's completion was called back. */
    public static PendingOffsetForTimestamp lookup(TierFetcher fetcher,
                                                   Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps)
        throws InterruptedException {
        // One count per partition. complete() calls the callback once for each key of timestamps,
        // so await returns only after the request has completed.
        CountDownLatch completions = new CountDownLatch(timestamps.size());
        PendingOffsetForTimestamp pending = fetcher.fetchOffsetForTimestamp(timestamps, key -> completions.countDown());
        completions.await();
        return pending;
    }

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("tiered-segments");
        Uuid topicId = Uuid.randomUuid();
        try (LocalTierObjectStore store = new LocalTierObjectStore(dir)) {
            Map<TopicPartition, ObjectMetadata> segments = new LinkedHashMap<>();
            // Partitions 0, 1 and 2 start at base offsets 0, 1000 and 2000. Only partition 1 is
            // gzip-compressed, which lets compressed and uncompressed batches be compared.
            for (int p = 0; p < 3; p++) {
                segments.put(new TopicPartition("events", p),
                    writeSegment(store, dir, topicId, p, 1000L * p, 4, 3, p == 1 ? Compression.gzip().build() : Compression.NONE));
            }
            System.out.println("Segments: 4 batches of 3 records each; record j of batch i is stamped 1000 + 100*i + 10*j");
            // Default targets: 1000 is the first stamp, and 999 lies before every record. 1115
            // falls inside batch 1, whose stamps are 1100, 1110 and 1120, so partition 0 should
            // give offset 5. 1400 is past the last stamp, 1320, so no offset is expected.
            String[] targets = args.length > 0 ? args : new String[] {"1000", "1115", "999", "1400"};
            for (int parallelism : new int[] {1, 2}) {
                TierFetcher fetcher = new TierFetcher(store, Time.SYSTEM, Optional.of(new Metrics()), parallelism);
                for (String target : targets) {
                    Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps = new LinkedHashMap<>();
                    // objectSize is the segment file's length in bytes. Each target is parsed per
                    // lookup, so a non-numeric argument fails here.
                    segments.forEach((tp, metadata) -> timestamps.put(tp, new TierUnfetchedTimestampAndOffset(
                        metadata, Long.parseLong(target), (int) dir.resolve(metadata.objectId() + ".log").toFile().length(),
                        MAX_BATCH_SIZE)));
                    PendingOffsetForTimestamp pending = lookup(fetcher, timestamps);
                    for (TopicPartition tp : segments.keySet()) {
                        // A partition's error takes precedence; otherwise its result must be
                        // present, and an empty result prints as "no offset at or past it".
                        System.out.println("parallelism " + parallelism + ", timestamp " + target + ", " + tp + " (base offset "
                            + segments.get(tp).baseOffset() + "): " + (pending.errors().containsKey(tp)
                            ? "error " + pending.errors().get(tp) : pending.results().get(tp).map(o -> "offset " + o)
                            .orElse("no offset at or past it")));
                    }
                }
                fetcher.close();
            }
        }
    }
}
