// Stand-in for the cloud object store that holds tiered segments: one file per segment object and
// fragment type in a local directory; async reads complete on an executor of its own.
package kafka.tier.store;

import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalTierObjectStore implements TierObjectStore, AutoCloseable {
    private final Path directory;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "LocalTierObjectStore");
        thread.setDaemon(true);
        return thread;
    });

    public LocalTierObjectStore(Path directory) {
        this.directory = directory;
    }

    private Path path(ObjectMetadata metadata, FragmentType type) {
        return directory.resolve(metadata.topicId() + "-" + metadata.partition() + "-" + metadata.objectId() + "."
            + type.name().toLowerCase());
    }

    /**
     * Uploads a segment's three files.
     */
    public void putSegment(ObjectMetadata metadata, File segment, File offsetIndex, File timestampIndex)
        throws IOException {
        Files.copy(segment.toPath(), path(metadata, FragmentType.SEGMENT), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(offsetIndex.toPath(), path(metadata, FragmentType.OFFSET_INDEX), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(timestampIndex.toPath(), path(metadata, FragmentType.TIMESTAMP_INDEX),
            StandardCopyOption.REPLACE_EXISTING);
    }

    private TierObjectStoreResponse read(ObjectMetadata metadata, FragmentType type, Long start, Long end)
        throws IOException {
        Path path = path(metadata, type);
        if (!Files.exists(path)) {
            throw new NoSuchFileException(path.toString(), null, "no such object in the tier object store");
        }
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            long to = end == null ? file.length() : Math.min(end, file.length());
            byte[] bytes = new byte[(int) Math.max(0, to - start)];
            file.seek(start);
            file.readFully(bytes);
            InputStream stream = new ByteArrayInputStream(bytes);
            return new TierObjectStoreResponse() {
                public InputStream getInputStream() {
                    return stream;
                }

                public void close() {
                }
            };
        }
    }

    @Override
    public TierObjectStoreResponse getObjectStoreFragment(ObjectMetadata metadata, FragmentType type, Long start)
        throws IOException {
        return read(metadata, type, start, null);
    }

    @Override
    public CompletableFuture<TierObjectStoreResponse> getObjectStoreFragmentAsync(ObjectMetadata metadata,
                                                                                  FragmentType type, Long start) {
        return getObjectStoreFragmentAsync(metadata, type, start, null);
    }

    @Override
    public CompletableFuture<TierObjectStoreResponse> getObjectStoreFragmentAsync(ObjectMetadata metadata,
                                                                                  FragmentType type, Long start,
                                                                                  Long end) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return read(metadata, type, start, end);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, executor);
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
