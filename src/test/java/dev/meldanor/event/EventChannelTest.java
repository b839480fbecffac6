/*
 * Checks that a channel turns its listener list into one invoker through the factory given to
 * create, rebuilt on each change. It also checks that registrations racing a rebuild are not lost.
 */
package dev.meldanor.event;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class EventChannelTest {
    @Test
    void invokerRunsListenersByPriorityAndIsRebuiltOnChange() {
        List<List<Runnable>> compiled = new ArrayList<>();
        EventChannel<Runnable> channel = EventChannel.create(listeners -> {
            compiled.add(listeners);
            return () -> listeners.forEach(Runnable::run);
        });
        // The factory runs once at creation with an empty list.
        assertEquals(List.of(List.of()), compiled);

        StringBuilder order = new StringBuilder();
        Runnable high = () -> order.append("high ");
        channel.register(() -> order.append("low "));
        channel.register(high, 5);
        channel.register(() -> order.append("low2 "), 0);
        channel.registerFirst(() -> order.append("first "));
        channel.register(() -> order.append("high2 "), 5);
        channel.registerFirst(() -> order.append("first2 "));
        channel.invoker().run();
        // registerFirst entries run ahead of everything in registration order, then priority 5
        // before the rest. Equal priorities keep registration order, as in high before high2 and
        // low before low2.
        assertEquals("first first2 high high2 low low2 ", order.toString());

        assertTrue(channel.unregister(high));
        // unregister reports whether the listener was present, so a second call returns false.
        assertFalse(channel.unregister(high));
        order.setLength(0);
        channel.invoker().run();
        assertEquals("first first2 high2 low low2 ", order.toString());

        channel.clear();
        order.setLength(0);
        channel.invoker().run();
        assertEquals("", order.toString());
        // clear triggers one more rebuild, with an empty list.
        assertEquals(List.of(), compiled.get(compiled.size() - 1));
    }

    @Test
    void registrationsFromTwoThreadsBothReachTheInvoker() throws Exception {
        CountDownLatch compiling = new CountDownLatch(1);
        CountDownLatch secondRegistered = new CountDownLatch(1);
        EventChannel<Runnable> channel = EventChannel.create(listeners -> {
            // Only the rebuild on thread first stalls: it signals compiling, then waits up to 300
            // ms for the main thread's registration.
            if (Thread.currentThread().getName().equals("first")) {
                compiling.countDown();
                try {
                    // Lets the other registration finish first if rebuilds can overlap.
                    secondRegistered.await(300, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return () -> listeners.forEach(Runnable::run);
        });
        StringBuilder order = new StringBuilder();
        Thread first = new Thread(() -> channel.register(() -> order.append("a ")), "first");
        first.start();
        compiling.await();
        channel.register(() -> order.append("b "));
        secondRegistered.countDown();
        first.join();
        channel.invoker().run();
        // Both listeners must appear, in the order they were registered, however the two rebuilds
        // interleaved.
        assertEquals("a b ", order.toString());
    }
}
