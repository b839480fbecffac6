/*
 * Keeps listeners with priorities and passes them, highest first, to a caller-supplied compiler
 * that folds them into one invoker of the same type. Each change to the list rebuilds the invoker,
 * so invoker() is a single volatile read and dispatch never touches the list. Because the sort is
 * stable, listeners with equal priority keep their registration order.
 */
package dev.meldanor.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Event channel whose invoker is rebuilt from the priority-sorted listener list whenever listeners change.
 */
public final class EventChannel<T> {
    private final List<PrioritizedListener<T>> entries = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> compiler;
    private volatile T invoker;

    private EventChannel(Function<List<T>, T> compiler) {
        this.compiler = compiler;
        // An invoker exists before any listener registers, built from an empty list.
        this.invoker = compiler.apply(Collections.emptyList());
    }

    public static <T> EventChannel<T> create(Function<List<T>, T> compiler) {
        return new EventChannel<>(compiler);
    }

    public void register(T listener) {
        register(listener, 0);
    }

    public void register(T listener, int priority) {
        entries.add(new PrioritizedListener<>(listener, priority));
        rebuild();
    }

    public void registerFirst(T listener) {
        // Several registerFirst listeners tie at MAX_VALUE, so they run in the order they were
        // registered.
        register(listener, Integer.MAX_VALUE);
    }

    /**
     * Removes every entry equal to the listener, duplicates included. The loop walks the
     * copy-on-write snapshot, so removing entries does not disturb it, and the invoker is rebuilt
     * only if something was removed.
     */
    public boolean unregister(T listener) {
        boolean removed = false;
        for (PrioritizedListener<T> entry : entries)
            if (entry.listener.equals(listener))
                removed |= entries.remove(entry);
        if (removed) rebuild();
        return removed;
    }

    public void clear() {
        entries.clear();
        rebuild();
    }

    public int size() {
        return entries.size();
    }

    public boolean hasListeners() {
        return !entries.isEmpty();
    }

    public T invoker() {
        return invoker;
    }

    /**
     * Synchronized so rebuilds run one at a time; each copies entries under the lock, so the last
     * rebuild to finish includes every change made before it started.
     */
    private synchronized void rebuild() {
        List<PrioritizedListener<T>> sorted = new ArrayList<>(entries);
        Collections.sort(sorted, new Comparator<PrioritizedListener<T>>() {
            @Override
            public int compare(PrioritizedListener<T> a, PrioritizedListener<T> b) {
                // Comparing b to a gives descending order: priorities 10, 0 and -5 are called in
                // that order.
                return Integer.compare(b.priority, a.priority);
            }
        });
        List<T> raw = new ArrayList<>(sorted.size());
        for (PrioritizedListener<T> entry : sorted) raw.add(entry.listener);
        invoker = compiler.apply(Collections.unmodifiableList(raw));
    }

    private static final class PrioritizedListener<T> {
        final T listener;
        final int priority;

        PrioritizedListener(T listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }
}
