/*
 * Keeps one configuration object in memory and writes it back to disk as JSON in the background.
 * The constructor loads the file, falling back to the factory default and copying an unreadable
 * file aside. A single daemon thread then writes the newest queued JSON every 250 ms. set and
 * update validate the value, deep-copy it through Gson, replace the snapshot, queue its JSON and
 * notify listeners on the caller's thread. Import, export and the generic read and write helpers
 * share that thread, so they never run at the same time as a flush. close queues one last flush
 * and waits up to three seconds.
 */
package dev.meldanor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class JsonConfigStore<T> implements AutoCloseable {
    /**
     * Shared by the static helpers and every store, and also used to deep-copy values by
     * round-tripping them through JSON.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * 1 << 20 is 1,048,576 bytes, the limit checked before reading the config file, an import or a
     * readObject payload.
     */
    private static final long MAX_BYTES = 1 << 20;
    private final Path path;
    private final Class<T> type;
    private final Supplier<T> factory;
    private final Consumer<T> validator;
    private final ScheduledExecutorService io;
    /**
     * Holds the newest JSON that has not been written yet, or null when nothing is waiting, so
     * several sets between two flushes produce a single write of the last value.
     */
    private final AtomicReference<String> pending = new AtomicReference<>();
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole rather than changed in place, and volatile so get on other threads sees
     * the latest snapshot.
     */
    private volatile T current;
    /**
     * Empty until a load, backup or flush fails; later failures overwrite it and nothing here
     * clears it.
     */
    private volatile String lastError = "";
    /**
     * Set when the recovery backup failed, so that the next flush retries the backup before the
     * broken file is overwritten.
     */
    private boolean recoveryNeedsBackup;
    /**
     * System.nanoTime deadline; flush does nothing until it passes after a failed write.
     */
    private long retryAfter;

    private JsonConfigStore(Path path, Class<T> type, Supplier<T> factory, Consumer<T> validator) {
        this.path = path;
        this.type = type;
        this.factory = factory;
        // A missing validator becomes a no-op, so validator is never null afterwards.
        this.validator = validator != null ? validator : value -> {
        };
        String name = path.getFileName().toString();
        // One daemon thread named after the file runs every task of this store in submission order
        // and does not keep the JVM alive.
        this.io = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "MeldaNor-Config-" + name);
            thread.setDaemon(true);
            return thread;
        });
        this.current = loadFromDisk();
        // Queueing the loaded value makes the first flush create a missing file or rewrite an
        // existing one in Gson's pretty-printed form.
        this.pending.set(GSON.toJson(current));
        // With a fixed delay, each run starts 250 ms after the previous one ends, so a slow write
        // never overlaps the next.
        this.io.scheduleWithFixedDelay(this::flush, 250, 250, TimeUnit.MILLISECONDS);
    }

    public static <T> JsonConfigStore<T> open(Path path, Class<T> type, Supplier<T> factory) {
        return new JsonConfigStore<>(path, type, factory, null);
    }

    public static <T> JsonConfigStore<T> open(Path path, Class<T> type, Supplier<T> factory, Consumer<T> validator) {
        return new JsonConfigStore<>(path, type, factory, validator);
    }

    /**
     * Reads once without a store. A non-null parse result replaces the factory default, the
     * sanitizer runs, and the result is written back. If reading, parsing or writing throws, the
     * value held at that point (the default when parsing failed) is sanitized and returned.
     */
    public static <T> T loadOnce(Path path, Class<T> type, Supplier<T> factory, Consumer<T> sanitizer) {
        T value = factory.get();
        try {
            if (Files.exists(path)) {
                T loaded = GSON.fromJson(readText(path), type);
                if (loaded != null) value = loaded;
            }
            if (sanitizer != null) sanitizer.accept(value);
            writeAtomic(path, GSON.toJson(value));
            return value;
        } catch (Exception exception) {
            if (sanitizer != null) sanitizer.accept(value);
            return value;
        }
    }

    public Path path() {
        return path;
    }

    public T get() {
        return current;
    }

    public String error() {
        return lastError;
    }

    /**
     * Only what Gson serializes survives the round trip, and the copy is validated after it is
     * made.
     */
    public T copy(T value) {
        T copy = GSON.fromJson(GSON.toJson(value), type);
        validator.accept(copy);
        return copy;
    }

    public void set(T value) {
        // Validation runs on the caller's object and again on the copy inside copy; the caller
        // keeps no reference into the stored state.
        validator.accept(value);
        current = copy(value);
        pending.set(GSON.toJson(current));
        notifyListeners(current);
    }

    public void update(Consumer<T> mutator) {
        // The mutator works on a copy, so current stays unchanged if the mutator or the validator
        // throws.
        T next = copy(current);
        mutator.accept(next);
        set(next);
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public boolean removeListener(Consumer<T> listener) {
        return listeners.remove(listener);
    }

    /**
     * Exceptions from listeners are swallowed, so one failing listener neither skips later ones
     * nor reaches the caller.
     */
    private void notifyListeners(T val) {
        for (Consumer<T> l : listeners) {
            try {
                l.accept(val);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Leaves pending untouched, so the file is not rewritten until the next set, even when loading
     * fell back to the default.
     */
    public T reload() {
        current = loadFromDisk();
        notifyListeners(current);
        return current;
    }

    public T parse(String json) {
        T parsed = GSON.fromJson(json, type);
        // Gson yields null for an empty or blank payload, which is rejected here; the validator
        // may reject anything else by throwing.
        if (parsed == null) throw new IllegalArgumentException("Empty configuration payload");
        validator.accept(parsed);
        return parsed;
    }

    /**
     * A missing file gives the factory default with no error. An oversized or unparseable file
     * records an error, is copied aside if possible, and is also replaced by the default.
     */
    private T loadFromDisk() {
        if (!Files.exists(path)) {
            T fresh = factory.get();
            validator.accept(fresh);
            return fresh;
        }
        try {
            if (Files.size(path) > MAX_BYTES) throw new IOException("Configuration exceeds 1 MiB");
            return parse(readText(path));
        } catch (Exception exception) {
            lastError = "Config recovery: " + exception.getMessage();
            try {
                backup();
            } catch (IOException backupError) {
                lastError += "; backup failed: " + backupError.getMessage();
                recoveryNeedsBackup = true;
            }
            T fallback = factory.get();
            validator.accept(fallback);
            return fallback;
        }
    }

    public void backup() throws IOException {
        if (!Files.exists(path)) return;
        // The suffix is the current time in milliseconds, so REPLACE_EXISTING only matters for two
        // backups made in the same millisecond.
        Files.copy(path, path.resolveSibling(path.getFileName() + ".backup-" + System.currentTimeMillis()), StandardCopyOption.REPLACE_EXISTING);
    }

    private void flush() {
        if (System.nanoTime() < retryAfter) return;
        // Taking the payload clears the slot, so a set arriving during the write queues its own
        // newer JSON.
        String payload = pending.getAndSet(null);
        if (payload == null) return;
        try {
            if (recoveryNeedsBackup) {
                backup();
                recoveryNeedsBackup = false;
            }
            writeAtomic(path, payload);
        } catch (Exception exception) {
            lastError = exception.toString();
            // The failed payload goes back only if no newer set arrived meanwhile, so an older
            // value never replaces a newer one.
            pending.compareAndSet(null, payload);
            // Waits five seconds before trying again.
            retryAfter = System.nanoTime() + 5_000_000_000L;
        }
    }

    /**
     * Writes the whole text to a sibling ".tmp" file and then moves it over the target, so readers
     * see either the old or the new content. Where an atomic move is unsupported, it uses a plain
     * replacing move instead.
     */
    public static void writeAtomic(Path target, String content) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temporary, content.getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String readText(Path target) throws IOException {
        return new String(Files.readAllBytes(target), StandardCharsets.UTF_8);
    }

    /**
     * Parses and validates on the store's thread but does not change current; the caller decides
     * whether to set the result.
     */
    public CompletableFuture<T> importFile(Path file) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (Files.size(file) > MAX_BYTES) throw new IOException("Profile exceeds 1 MiB");
                return parse(readText(file));
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, io);
    }

    public CompletableFuture<Void> exportFile(Path file, T value) {
        return writeObject(file, value);
    }

    public CompletableFuture<Void> writeObject(Path file, Object payload) {
        // The JSON is built on the calling thread, so changes to the payload after the call do not
        // change what is written.
        String json = GSON.toJson(payload);
        return CompletableFuture.runAsync(() -> {
            try {
                writeAtomic(file, json);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, io);
    }

    public <R> CompletableFuture<R> readObject(Path file, Class<R> objectType) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (Files.size(file) > MAX_BYTES) throw new IOException("Payload exceeds 1 MiB");
                R value = GSON.fromJson(readText(file), objectType);
                if (value == null) throw new IOException("Empty payload");
                return value;
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, io);
    }

    @Override
    public void close() {
        // This flush runs after any tasks already queued, and shutdown still lets queued tasks
        // finish. If they take longer than three seconds, close returns anyway.
        io.execute(this::flush);
        io.shutdown();
        try {
            io.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
