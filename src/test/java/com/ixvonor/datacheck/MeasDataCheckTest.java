/*
 * Checks MeasDataCheck.dataCheckDisplay, which turns a raw reading into a display value from a
 * sorted key list and a checkpoint-to-expected table: with two checkpoints, a straight line
 * through them, or a plain ratio when only one exists.
 */
package com.ixvonor.datacheck;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The calibration rule that the live display, stored readings and the calibration table share. */
public class MeasDataCheckTest {
    @Test
    public void interpolatesBetweenAndBeyondTheNearestCheckpoints() {
        List<Double> keys = Arrays.asList(10.0, 20.0);
        Map<Double, Double> table = new HashMap<>();
        table.put(10.0, 30.0);
        table.put(20.0, 50.0);
        assertEquals(40.0, MeasDataCheck.dataCheckDisplay(15, keys, table), 0);
        assertEquals(31.0, MeasDataCheck.dataCheckDisplay(10.5, keys, table), 0);
        assertEquals(30.0, MeasDataCheck.dataCheckDisplay(10, keys, table), 0);
        // Outside the checkpoints the line through 10→30 and 20→50 (slope 2) is extended: 50 + (25
        // − 20) × 2 = 60, and 5 likewise gives 20.
        assertEquals(60.0, MeasDataCheck.dataCheckDisplay(25, keys, table), 0);
        assertEquals(20.0, MeasDataCheck.dataCheckDisplay(5, keys, table), 0);
    }

    @Test
    public void oneCheckpointScalesTheReading() {
        Map<Double, Double> table = new HashMap<>();
        table.put(10.0, 25.0);
        // The single checkpoint 10→25 gives a ratio of 2.5, so 4 shows 10.
        assertEquals(10.0, MeasDataCheck.dataCheckDisplay(4, Arrays.asList(10.0), table), 0);
    }
}
