/*
 * Specifies SGPromise. then and thenPromise chain values, and a thrown SGException skips later
 * steps while keeping its code and message. catchError observes without recovering, recover and
 * recoverPromise turn a rejection into a value or a new rejection, and twelve thenAsync callbacks
 * that all block on one gate still deliver. timeout rejects only a promise still pending.
 */
package com.welrevio.core.tools;

import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.welrevio.core.SGException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SGPromiseTest {

    /**
     * Formats a rejection as err, code and message, and a success as ok and value, waiting up to 3
     * seconds.
     */
    private static <T> String outcome(SGPromise<T> promise) {
        AtomicReference<String> out = new AtomicReference<>();
        promise.whenComplete((v, e) -> out.set(e != null ? "err:" + e.code + ":" + e.getMessage() : "ok:" + v));
        waitFor(() -> out.get() != null, 3000);
        return out.get();
    }

    @Test
    public void thenChainsAndErrorsSkipToTheEnd() {
        // 1 becomes 2 through then, and 3 through thenPromise.
        assertEquals("ok:3", outcome(SGPromise.resolve(1).then(v -> v + 1).thenPromise(v -> SGPromise.resolve(v + 1))));
        // The thrown SGException keeps code 7 and message bad, and the step returning "never" is
        // skipped.
        assertEquals("err:7:bad", outcome(SGPromise.resolve(1).then(v -> {
            throw new SGException("7", "bad");
        }).then(v -> "never")));
        // catchError only observes: the rejection still goes on
        AtomicReference<String> seen = new AtomicReference<>();
        // An SGException built from a message alone carries code 10001.
        assertEquals("err:10001:no", outcome(SGPromise.reject(new SGException("no")).catchError(e -> seen.set(e.getMessage()))));
        assertEquals("no", seen.get());
    }

    @Test
    public void recoverTurnsRejectionIntoValue() {
        assertEquals("ok:fallback", outcome(SGPromise.<String>reject(new SGException("no")).recover(e -> "fallback")));
        assertEquals("ok:kept", outcome(SGPromise.resolve("kept").recover(e -> "fallback")));
        assertEquals("err:10001:again", outcome(SGPromise.<String>reject(new SGException("no"))
                .recoverPromise(e -> SGPromise.reject(new SGException("again")))));
        // a handler that throws rejects the result with its own error
        assertEquals("err:10001:boom", outcome(SGPromise.<String>reject(new SGException("no")).recover(e -> {
            throw new IllegalStateException("boom");
        })));
    }

    @Test
    public void asyncCallbacksRunWhileManyOthersAreBusy() {
        // Each of the twelve thenAsync callbacks blocks on the gate until it completes. The last
        // promise must then resolve with 11 within the wait.
        CompletableFuture<Void> gate = new CompletableFuture<>();
        List<SGPromise<Integer>> busy = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            busy.add(SGPromise.resolve(i).thenAsync(v -> {
                gate.join();
                return v;
            }));
        }
        gate.complete(null);
        assertEquals("ok:11", outcome(busy.get(11)));
    }

    @Test
    public void timeoutRejectsAPendingPromiseOnly() {
        // A promise never settled rejects after 100 ms with code 0 and message timeout.
        assertEquals("err:0:timeout", outcome(new SGPromise<String>().timeout(100)));
        SGPromise<String> late = new SGPromise<>();
        SGPromise<String> timed = late.timeout(1000);
        // Resolving the source before its 1000 ms pass lets timeout's separate promise resolve
        // with the same value.
        late.resoleValue("in time");
        assertEquals("ok:in time", outcome(timed));
    }
}
