/*
 * Checks how timestamp lookups on tiered segments resolve to offsets: through a TierFetcher,
 * through the sync and async pending requests directly, and through the timestamp and offset index
 * fetches beneath them. Each test writes small segments into a LocalTierObjectStore in a temporary
 * directory. The first segment() call creates that store, every later segment of the test shares
 * it, and it is closed after the test. The tests check results, per-partition errors and the
 * completion keys passed to the callback, for normal lookups, an object that was never written, a
 * cancelled request and batches past the size limits.
 */
package kafka.tier.fetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examples.TieredOffsetsExample;

import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kafka.tier.TierUnfetchedTimestampAndOffset;
import kafka.tier.store.LocalTierObjectStore;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.purgatory.DelayedOperationKey;
import org.apache.kafka.server.purgatory.TopicPartitionOperationKey;
import org.apache.kafka.storage.internals.log.TimestampOffset;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class TierFetcherTest {
  @TempDir
  Path dir;
  private LocalTierObjectStore store;

  @AfterEach
  public void closeStore() {
    store.close();
  }

  /** Segments of 4 batches of 3 records; record j of batch i is stamped 1000 + 100 * i + 10 * j. */
  private ObjectMetadata segment(int partition, Compression compression) throws IOException {
    if (store == null) {
      store = new LocalTierObjectStore(dir);
    }
    return TieredOffsetsExample.writeSegment(store, dir, Uuid.ONE_UUID, partition, 100L * partition, 4, 3,
        compression);
  }

  private static TierUnfetchedTimestampAndOffset lookup(ObjectMetadata metadata, long timestamp) {
    // The last two arguments are the size limits that batchesPastTheSizeLimitsAreErrors exercises.
    // 1 << 20 = 1048576 is far above the 20 and 100 that fail there.
    return new TierUnfetchedTimestampAndOffset(metadata, timestamp, 1 << 20, 1 << 20);
  }

  @ParameterizedTest
  @ValueSource(ints = {1, 2, 8})
  public void findsTheFirstOffsetAtOrPastEachTimestamp(int parallelism) throws Exception {
    Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps = new HashMap<>();
    // In partition 0, 1110 is record 1 of batch 1, at offset 0 + 3 + 1 = 4. In partition 1, 1215
    // falls between offset 107 (1210) and offset 108 (1220), so the answer is 108. 999 comes
    // before partition 2's first record, at 200. 1400 is past the last stamp, 1320, so there is no
    // offset.
    timestamps.put(new TopicPartition("t", 0), lookup(segment(0, Compression.NONE), 1110));    // a record's
    timestamps.put(new TopicPartition("t", 1), lookup(segment(1, Compression.gzip().build()), 1215)); // between
    timestamps.put(new TopicPartition("t", 2), lookup(segment(2, Compression.NONE), 999));     // before all
    timestamps.put(new TopicPartition("t", 3), lookup(segment(3, Compression.NONE), 1400));    // past all
    TopicPartition missing = new TopicPartition("t", 4);
    // This object id was never uploaded, so the read fails with NoSuchFileException and the
    // partition lands in errors, not in results.
    timestamps.put(missing, lookup(new ObjectMetadata(Uuid.ONE_UUID, 4, Uuid.randomUuid(), 400), 1000));

    List<DelayedOperationKey> keys = new ArrayList<>();
    CountDownLatch completions = new CountDownLatch(timestamps.size());
    TierFetcher fetcher = new TierFetcher(store, Time.SYSTEM, Optional.empty(), parallelism);
    PendingOffsetForTimestamp pending = fetcher.fetchOffsetForTimestamp(timestamps, key -> {
      // Fetcher threads may run the callback, so the list is guarded. The latch makes the test
      // wait for all five completions before it closes the fetcher.
      synchronized (keys) {
        keys.add(key);
      }
      completions.countDown();
    });
    completions.await();
    fetcher.close();

    assertTrue(pending.isComplete());
    assertEquals(Map.of(new TopicPartition("t", 0), Optional.of(4L), new TopicPartition("t", 1), Optional.of(108L),
        new TopicPartition("t", 2), Optional.of(200L), new TopicPartition("t", 3), Optional.empty()), pending.results());
    assertEquals(Set.of(missing), pending.errors().keySet());
    Throwable error = pending.errors().get(missing);
    // The failure is accepted either bare or as the direct cause of a wrapper.
    assertInstanceOf(NoSuchFileException.class, error instanceof NoSuchFileException ? error : error.getCause());
    assertEquals(timestamps.keySet().stream().map(tp -> new TopicPartitionOperationKey(tp.topic(), tp.partition()))
        .collect(Collectors.toSet()), Set.copyOf(keys));
    // Matching the set shows that every partition completed, the missing one included. A size of 5
    // shows that none completed twice.
    assertEquals(5, keys.size());
  }

  @Test
  public void cancelledRequestRecordsNothingAndStillCompletes() throws Exception {
    Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps =
        Map.of(new TopicPartition("t", 0), lookup(segment(0, Compression.NONE), 1000));
    // Both request types are checked. The last constructor argument collects the cancel actions,
    // which run here before run(), so each request starts out cancelled.
    for (boolean async : new boolean[] {false, true}) {
      List<Runnable> cancellations = new ArrayList<>();
      List<DelayedOperationKey> keys = new ArrayList<>();
      PendingOffsetForTimestamp pending = async
          ? new PendingOffsetForTimestampAsync(new CancellationContext(), store, timestamps, Optional.empty(),
              keys::add, Time.SYSTEM, 2, cancellations::add)
          : new PendingOffsetForTimestampSync(new CancellationContext(), store, timestamps, Optional.empty(),
              keys::add, Time.SYSTEM, cancellations::add);
      cancellations.forEach(Runnable::run);
      pending.run();
      assertTrue(pending.isComplete());
      assertEquals(Map.of(), pending.results());
      assertEquals(Map.of(), pending.errors());
      // Even after cancellation, the one partition's key is still passed to the callback exactly
      // once.
      assertEquals(1, keys.size());
    }
  }

  @Test
  public void batchesPastTheSizeLimitsAreErrors() throws Exception {
    ObjectMetadata metadata = segment(0, Compression.NONE);
    // 1300 falls in batch 3 (offsets 9 to 11). In each entry one limit is 20 or 100 and the other
    // is ample, and each partition ends in an IOException with no result.
    Map<TopicPartition, TierUnfetchedTimestampAndOffset> timestamps = Map.of(
        new TopicPartition("t", 0), new TierUnfetchedTimestampAndOffset(metadata, 1300, 1 << 20, 20),
        new TopicPartition("t", 1), new TierUnfetchedTimestampAndOffset(metadata, 1300, 100, 1 << 20));
    PendingOffsetForTimestamp pending = new PendingOffsetForTimestampSync(new CancellationContext(), store,
        timestamps, Optional.empty(), key -> { }, Time.SYSTEM, cancel -> { });
    pending.run();
    assertEquals(Map.of(), pending.results());
    assertEquals(2, pending.errors().size());
    pending.errors().values().forEach(e -> assertInstanceOf(IOException.class, e));
  }

  @Test
  public void indexLookupsAtTheEdges() throws Exception {
    ObjectMetadata metadata = segment(1, Compression.NONE); // time index: (1020, 102) (1120, 105) (1220, 108) ...
    CancellationContext context = new CancellationContext();

    TimestampIndexFetchRequest.TierFetchTimestampIndexResult beforeAll =
        TimestampIndexFetchRequest.fetchOffsetForTimestamp(context, store, metadata, 1000);
    // Before the first index entry, the start is the base offset 100 with no timestamp and the end
    // is the first entry. Past the last entry, the start is that entry and the end is UNKNOWN.
    assertEquals(new TimestampOffset(RecordBatch.NO_TIMESTAMP, 100), beforeAll.startTimestampOffset);
    assertEquals(new TimestampOffset(1020, 102), beforeAll.endTimestampOffset);
    TimestampIndexFetchRequest.TierFetchTimestampIndexResult pastAll =
        TimestampIndexFetchRequest.fetchOffsetForTimestampAsync(context, store, metadata, 2000).get();
    assertEquals(new TimestampOffset(1320, 111), pastAll.startTimestampOffset);
    assertEquals(TimestampOffset.UNKNOWN, pastAll.endTimestampOffset);

    // Offset index: (102, 0) (105, p1) (108, p2) (111, p3).
    OffsetIndexFetchRequest.TierFetchOffsetIndexResult first =
        OffsetIndexFetchRequest.fetchOffsetPositionForStartingOffsetAsync(context, store, metadata, 100, 105).get();
    // Start 100 lies before the first entry, (102, 0), so the position is 0. For end 105, the end
    // is the next entry, 108.
    assertEquals(0, first.startOffsetPosition.position);
    assertEquals(108, first.endOffsetPosition.offset);
    OffsetIndexFetchRequest.TierFetchOffsetIndexResult last =
        OffsetIndexFetchRequest.fetchOffsetPositionForStartingOffsetAsync(context, store, metadata, 109, 111).get();
    // Start 109 falls back to the entry at 108. No entry lies past 111, so the end is null, as it
    // also is for an end of -1.
    assertEquals(108, last.startOffsetPosition.offset);
    assertNull(last.endOffsetPosition);
    assertNull(OffsetIndexFetchRequest.fetchOffsetPositionForStartingOffsetAsync(context, store, metadata, 102, -1)
        .get().endOffsetPosition);
    // A start of 200, past the segment's last offset of 111, resolves to the last entry.
    assertEquals(111, OffsetIndexFetchRequest.fetchOffsetPositionForStartingOffset(context, store, metadata, 200)
        .startOffsetPosition.offset);
  }
}
