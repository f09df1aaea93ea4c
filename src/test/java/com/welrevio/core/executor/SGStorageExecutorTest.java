/*
 * Exercises SGStorageExecutor's key-value storage under Robolectric. The first test covers string
 * set, overwrite, delete by storing null, and typed reads with a fallback. The second checks that
 * reads, including a miss, leave no database cursor unclosed.
 */
package com.welrevio.core.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class SGStorageExecutorTest {

    @Test
    public void setGetOverwriteAndDelete() {
        assertNull(SGStorageExecutor.getStorage("k"));
        SGStorageExecutor.setStorage("k", "one");
        assertEquals("one", SGStorageExecutor.getStorage("k"));
        SGStorageExecutor.setStorage("k", "two");
        assertEquals("two", SGStorageExecutor.getStorage("k"));
        // Storing null removes the key, so the next read returns null just as for a key never set.
        SGStorageExecutor.setStorage("k", null);
        assertNull(SGStorageExecutor.getStorage("k"));

        SGStorageExecutor.setStorageValue("v", new int[]{1, 2});
        // The explicit type argument matches the class passed in. The array comes back with its
        // element values intact.
        assertEquals(2, SGStorageExecutor.<int[]>getStorageValue("v", int[].class)[1]);
        // A missing key yields the given default "d" instead of null.
        assertEquals("d", SGStorageExecutor.getStorageValue("missing", String.class, "d"));
    }

    @Test
    public void readsCloseTheirCursors() {
        SGStorageExecutor.setStorage("k", "one");
        assertEquals("one", SGStorageExecutor.getStorage("k"));
        assertNull(SGStorageExecutor.getStorage("missing"));
        // ShadowCloseGuard collects errors for resources released without being closed. Any whose
        // text mentions Cursor fails the test, with that text as the message.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(String.valueOf(open), String.valueOf(open).contains("Cursor"));
        }
    }
}
