/*
 * Robolectric test of StatsStore. openStore builds a new store on the test application and opens
 * it before each test, and closeStore closes it afterwards.
 */
package com.ixrarex.statcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrarex.statcalc.storage.StatsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsStoreTest {

    private StatsStore store;

    @Before
    public void openStore() {
        store = new StatsStore(RuntimeEnvironment.getApplication());
        store.open();
    }

    @After
    public void closeStore() {
        store.close();
    }

    @Test
    public void repeatedInputKeepsItsRowPlaceLockAndComment() {
        store.addStatObject(new StatObject("2 1"));
        store.addStatObject(new StatObject("3 4"));
        StatObject first = store.get(1);
        first.setLocked(true);
        first.setComment("kept");
        store.save(first);
        // The lock and the comment are written through two separate calls before the repeated
        // input arrives.
        store.saveComment(first);

        // Worked example: "1 2" holds the same numbers as "2 1". The store must add no row, so the
        // size stays 2, and "3 4" stays at index 0. Index 1 must read "1 2" and still be locked
        // with the comment "kept". get(2) gives null rather than throwing.
        store.addStatObject(new StatObject("1 2"));

        assertEquals(2, store.size());
        assertEquals("3 4", store.get(0).getInputString());
        assertEquals("1 2", store.get(1).getInputString());
        assertTrue(store.get(1).isLocked());
        assertEquals("kept", store.get(1).getComment());
        assertNull(store.get(2));
    }
}
