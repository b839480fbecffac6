/*
 * Checks the per-tick admission budget. With a budget of 4, far requests are capped at 2 while all
 * requests share the 4, and a new tick starts fresh.
 */
package dev.meldanor.telemetry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TickAdmissionBudgetTest {
    static final double NEAR = 256, FAR = 257;

    @Test
    void farRequestsGetHalfAndAllShareTheBudgetPerTick() {
        TickAdmissionBudget budget = new TickAdmissionBudget();
        assertTrue(budget.allow(1, FAR, 4, 64));
        assertTrue(budget.allow(1, FAR, 4, 64));
        assertFalse(budget.allow(1, FAR, 4, 64));
        assertTrue(budget.allow(1, NEAR, 4, 64));
        assertTrue(budget.allow(1, NEAR, 4, 64));
        assertFalse(budget.allow(1, NEAR, 4, 64));

        // 4097 is one past 64 * 64 and is refused without using budget, since four more requests
        // still pass.
        assertFalse(budget.allow(2, 64 * 64 + 1, 4, 64));
        for (int i = 0; i < 3; i++) assertTrue(budget.allow(2, NEAR, 4, 64));
        assertTrue(budget.allow(2, FAR, 4, 64));
        assertFalse(budget.allow(2, FAR, 4, 64));
    }
}
