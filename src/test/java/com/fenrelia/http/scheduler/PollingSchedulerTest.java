/*
 * Checks that PollingScheduler returns null before init and then cycles through the map's values
 * in iteration order. It also checks that init with a new map replaces the earlier items.
 */
package com.fenrelia.http.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PollingSchedulerTest {

    @Test
    public void handsOutEachItemOnceARoundInTheSameOrder() {
        PollingScheduler<String> scheduler = new PollingScheduler<String>();
        assertNull(scheduler.getNextObject());

        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("1", "a");
        map.put("2", "b");
        map.put("3", "c");
        // A LinkedHashMap keeps insertion order, so the expected sequence a, b, c is fixed.
        scheduler.init(map);
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            order.add(scheduler.getNextObject());
        }
        assertEquals(Arrays.asList("a", "b", "c", "a", "b", "c"), order);

        // After re-init with one entry, each call returns that single item.
        scheduler.init(java.util.Collections.singletonMap("1", "a"));
        assertEquals("a", scheduler.getNextObject());
        assertEquals("a", scheduler.getNextObject());
    }
}
