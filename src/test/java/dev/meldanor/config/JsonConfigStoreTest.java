/*
 * Checks the JSON settings store against real files in a temporary directory. It covers persisting
 * set and update on close, notifying listeners, recovering from unreadable files with a backup,
 * one-shot loading, and async profile import and export. Every store is built with the CLAMP
 * sanitizer, so each load caps level at 10.
 */
package dev.meldanor.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class JsonConfigStoreTest {
    static final class Settings {
        int level = 50;
        String name = "default";
    }

    /**
     * Caps level at 10; the default 50 therefore reads back as 10, which shows that the sanitizer
     * ran.
     */
    static final Consumer<Settings> CLAMP = settings -> settings.level = Math.min(10, settings.level);

    @TempDir
    Path dir;

    JsonConfigStore<Settings> open(Path file) {
        return JsonConfigStore.open(file, Settings.class, Settings::new, CLAMP);
    }

    @Test
    void setAndUpdateArePersistedAndReadBack() throws Exception {
        Path file = dir.resolve("settings.json");
        JsonConfigStore<Settings> store = open(file);
        // The file does not exist yet, so defaults are created and sanitized: 50 becomes 10.
        assertEquals(10, store.get().level);
        Settings next = new Settings();
        next.level = 3;
        store.set(next);
        store.update(settings -> settings.name = "changed");
        assertEquals(3, store.get().level);
        assertEquals("changed", store.get().name);
        store.close();
        // After close the file holds exactly the Gson form of the current value.
        assertEquals(JsonConfigStore.GSON.toJson(store.get()), JsonConfigStore.readText(file));
        JsonConfigStore<Settings> reopened = open(file);
        assertEquals("changed", reopened.get().name);
        reopened.close();
    }

    @Test
    void listenersHearSetUpdateAndReloadUntilRemoved() throws Exception {
        Path file = dir.resolve("settings.json");
        JsonConfigStore<Settings> store = open(file);
        List<String> heard = new ArrayList<>();
        Consumer<Settings> throwing = settings -> {
            throw new IllegalStateException("listener failure");
        };
        Consumer<Settings> recording = settings -> heard.add(settings.name);
        // The throwing listener is added first, yet recording must still hear every change, so one
        // failing listener does not stop the rest.
        store.addListener(throwing);
        store.addListener(recording);
        Settings next = new Settings();
        next.name = "set";
        store.set(next);
        store.update(settings -> settings.name = "updated");
        store.close();
        Files.writeString(file, "{\"name\": \"reloaded\"}");
        // The store still reloads after close, and the reload is heard like set and update.
        store.reload();
        assertTrue(store.removeListener(recording));
        // Removed listeners hear nothing, so unheard is absent from the expected list.
        store.update(settings -> settings.name = "unheard");
        assertEquals(List.of("set", "updated", "reloaded"), heard);
    }

    @Test
    void unreadableFilesAreBackedUpAndReplacedUntilFixed() throws Exception {
        // A malformed JSON text and a whitespace-only text of (1 << 20) + 1 = 1,048,577
        // characters; both must be treated as unreadable.
        String[] contents = {"{ not json", " ".repeat((1 << 20) + 1)};
        for (int i = 0; i < contents.length; i++) {
            Path file = Files.createDirectory(dir.resolve("case" + i)).resolve("settings.json");
            Files.writeString(file, contents[i]);
            JsonConfigStore<Settings> store = open(file);
            assertEquals("default", store.get().name);
            assertTrue(store.error().startsWith("Config recovery: "), store.error());
            List<Path> backups;
            try (var listing = Files.list(file.getParent())) {
                // Backups are named settings.json.backup- followed by digits; exactly one must
                // exist and hold the original text unchanged.
                backups = listing.filter(p -> p.getFileName().toString().matches("settings\\.json\\.backup-\\d+")).toList();
            }
            assertEquals(1, backups.size());
            assertEquals(contents[i], Files.readString(backups.get(0)));
            store.close();
            Files.writeString(file, "{\"level\": 4, \"name\": \"fixed\"}");
            // Once the file is valid, reload picks it up even though the store was closed.
            assertEquals("fixed", store.reload().name);
        }
    }

    @Test
    void loadOnceSanitizesAndNormalizesAndNeverThrows() throws Exception {
        Path file = dir.resolve("once.json");
        Files.writeString(file, "{\"level\":70,\"name\":\"disk\"}");
        Settings loaded = JsonConfigStore.loadOnce(file, Settings.class, Settings::new, CLAMP);
        assertEquals(10, loaded.level);
        assertEquals("disk", loaded.name);
        // loadOnce also rewrites the file in normalized Gson form after sanitizing.
        assertEquals(JsonConfigStore.GSON.toJson(loaded), JsonConfigStore.readText(file));

        Files.writeString(file, "{ broken");
        // A broken file yields sanitized defaults instead of an exception.
        Settings fallback = JsonConfigStore.loadOnce(file, Settings.class, Settings::new, CLAMP);
        assertEquals(10, fallback.level);
        assertEquals("default", fallback.name);
    }

    @Test
    void profilesRoundTripAndEmptyFilesAreRejected() throws Exception {
        JsonConfigStore<Settings> store = open(dir.resolve("settings.json"));
        Settings profile = new Settings();
        profile.name = "profile";
        Path exported = dir.resolve("profile.json");
        store.exportFile(exported, profile).join();
        assertEquals("profile", store.importFile(exported).join().name);
        // Importing a profile returns it without replacing the store's current value.
        assertEquals("default", store.get().name);

        Path numbers = dir.resolve("numbers.json");
        store.writeObject(numbers, new int[] {1, 2, 3}).join();
        assertArrayEquals(new int[] {1, 2, 3}, store.readObject(numbers, int[].class).join());

        Path empty = Files.createFile(dir.resolve("empty.json"));
        // The futures fail with CompletionException, and for an empty file the cause is
        // IllegalArgumentException.
        CompletionException imported = assertThrows(CompletionException.class, () -> store.importFile(empty).join());
        assertInstanceOf(IllegalArgumentException.class, imported.getCause());
        assertThrows(CompletionException.class, () -> store.readObject(empty, int[].class).join());
        store.close();
    }
}
