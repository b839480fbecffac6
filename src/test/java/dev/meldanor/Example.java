/*
 * Runs the main pieces end to end. It opens a JSON settings store, bumps a run counter, fires a
 * two-listener event channel, and feeds five frame times through a ring into frame metrics. The
 * store is closed before the final print, which shows the saved settings.
 */
package dev.meldanor;

import dev.meldanor.config.JsonConfigStore;
import dev.meldanor.event.EventChannel;
import dev.meldanor.telemetry.FrameMetrics;
import dev.meldanor.telemetry.RollingFrameRing;

import java.nio.file.Path;
import java.util.List;

/**
 * Opens a settings file, counts the runs, fires two prioritized listeners and reports frame metrics.
 */
public final class Example {
    public static final class Settings {
        int runs;
        int volume = 80;
    }

    public static void main(String[] args) {
        Path file = Path.of(args.length > 0 ? args[0] : "example-settings.json");
        // The last argument clamps volume into 0..100, so a file holding 150 loads as 100.
        JsonConfigStore<Settings> store = JsonConfigStore.open(file, Settings.class, Settings::new,
                settings -> settings.volume = Math.max(0, Math.min(100, settings.volume)));
        store.update(settings -> settings.runs++);

        EventChannel<Runnable> started = EventChannel.create(
                (List<Runnable> listeners) -> () -> listeners.forEach(Runnable::run));
        started.register(() -> System.out.println("low priority listener"), 0);
        // Registered second but with priority 10 against 0, so its line prints first.
        started.register(() -> System.out.println("high priority listener"), 10);
        started.invoker().run();

        RollingFrameRing ring = new RollingFrameRing();
        double[] frames = {16.6, 16.8, 17.1, 33.4, 16.5};
        // Timestamps are nanoseconds 16 ms apart, so a snapshot at 80 ms with a one-second window
        // keeps all five frames.
        for (int i = 0; i < frames.length; i++) ring.add(i * 16_000_000L, frames[i]);
        FrameMetrics metrics = FrameMetrics.calculate(ring.snapshot(frames.length * 16_000_000L, 1));

        store.close();
        System.out.println("settings in " + file + ": " + JsonConfigStore.GSON.toJson(store.get()));
        System.out.printf("frames %d, average %.2f ms (%.1f fps), p95 %.2f ms, 1%% low %.1f fps, spikes %d%n",
                metrics.samples(), metrics.averageMs(), metrics.averageFps(), metrics.p95(), metrics.low1(),
                metrics.spikes());
    }
}
