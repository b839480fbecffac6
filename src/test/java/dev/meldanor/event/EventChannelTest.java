package dev.meldanor.event;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EventChannelTest {
    @Test
    void invokerRunsListenersByPriorityAndIsRebuiltOnChange() {
        List<List<Runnable>> compiled = new ArrayList<>();
        EventChannel<Runnable> channel = EventChannel.create(listeners -> {
            compiled.add(listeners);
            return () -> listeners.forEach(Runnable::run);
        });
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
        assertEquals("first first2 high high2 low low2 ", order.toString());

        assertTrue(channel.unregister(high));
        assertFalse(channel.unregister(high));
        order.setLength(0);
        channel.invoker().run();
        assertEquals("first first2 high2 low low2 ", order.toString());

        channel.clear();
        order.setLength(0);
        channel.invoker().run();
        assertEquals("", order.toString());
        assertEquals(List.of(), compiled.get(compiled.size() - 1));
    }
}
