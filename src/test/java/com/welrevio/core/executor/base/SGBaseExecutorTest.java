/*
 * Specifies SGBaseExecutor's contract using a minimal Priority item with a name, a priority and a
 * flag that makes it fail. Items added through register are run by executeAsync or executeSync.
 * ExecuteType picks the order, and EndType picks when a run stops and whether it resolves or
 * rejects. Each handle receives the previous result, starting from the default value, so joined
 * names show the order. Priority-0 items are left out of runs and module names but are still found
 * by name.
 */
package com.welrevio.core.executor.base;

import static com.welrevio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.welrevio.core.SGException;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SGBaseExecutorTest {

    /**
     * A test module: name doubles as moduleName, priority sets the chain order, and fails makes
     * the handle reject or throw.
     */
    static class Item implements Priority {
        final String name;
        final int priority;
        final boolean fails;

        Item(String name, int priority, boolean fails) {
            this.name = name;
            this.priority = priority;
            this.fails = fails;
        }

        @Override
        public int priority() {
            return priority;
        }

        @Override
        public String moduleName() {
            return name;
        }
    }

    private static SGBaseExecutor<Item> executor(Item... items) {
        SGBaseExecutor<Item> executor = new SGBaseExecutor<>();
        for (Item item : items) {
            executor.register(item);
        }
        return executor;
    }

    /** Runs every item in the given order, appending its name, and returns the joined names or the error. */
    private static String runAsync(SGBaseExecutor<Item> executor, ExecuteType type, EndType end) {
        AtomicReference<String> out = new AtomicReference<>();
        executor.executeAsync(new AsyncParam<Item, String>(type).setEndType(end).setDefaultValue("")
                .setHandle((item, last) -> item.fails ? SGPromise.reject(new SGException(item.name + "!"))
                        : SGPromise.resolve(last + item.name)))
                .whenComplete((v, e) -> out.set(e != null ? "err:" + e.getMessage() : v));
        waitFor(() -> out.get() != null, 2000);
        return out.get();
    }

    @Test
    public void executeTypesOrderItemsAndSkipPriorityZero() {
        // Priorities a=1, b=5, c=3, z=0. Register order gives abc with z skipped, and its
        // flashback gives cba. Chain order sorts by priority ascending (1, 3, 5) to give acb, and
        // its flashback gives bca.
        SGBaseExecutor<Item> executor = executor(new Item("a", 1, false), new Item("b", 5, false),
                new Item("c", 3, false), new Item("z", 0, false));
        assertEquals("abc", runAsync(executor, ExecuteType.RegisterSequence, EndType.All));
        assertEquals("cba", runAsync(executor, ExecuteType.RegisterFlashback, EndType.All));
        assertEquals("acb", runAsync(executor, ExecuteType.ChainSequence, EndType.All));
        assertEquals("bca", runAsync(executor, ExecuteType.ChainFlashback, EndType.All));
        // getItem by name finds priority-0 items too; by type it takes the first of the order
        assertEquals("z", executor.getItem(new GetItemParam<Item>("z")).name);
        // By type, ChainFlashback's first item is b, which has the highest priority, 5.
        assertEquals("b", executor.getItem(new GetItemParam<Item>(ExecuteType.ChainFlashback)).name);
        assertNull(executor.getItem(new GetItemParam<Item>("none")));
    }

    @Test
    public void asyncEndTypesDecideOnFailures() {
        // Three items of equal priority, with x failing in the middle.
        SGBaseExecutor<Item> executor = executor(new Item("a", 1, false), new Item("x", 1, true),
                new Item("b", 1, false));
        // In sequence, All rejects at x with the message "\nx!". AllSuccess below does the same,
        // while One stops after a's success.
        assertEquals("err:\nx!", runAsync(executor, ExecuteType.RegisterSequence, EndType.All));
        assertEquals("a", runAsync(executor, ExecuteType.RegisterSequence, EndType.One));
        assertEquals("err:\nx!", runAsync(executor, ExecuteType.RegisterSequence, EndType.AllSuccess));
        // Run concurrently, the same failure rejects as "x!" without the leading newline.
        assertEquals("err:x!", runAsync(executor, ExecuteType.Concurrency, EndType.All));
        // With no items, One rejects with "no executable objects", while All resolves with the
        // default "".
        assertEquals("err:no executable objects", runAsync(executor(), ExecuteType.RegisterSequence, EndType.One));
        assertEquals("", runAsync(executor(), ExecuteType.RegisterSequence, EndType.All));
        // SuccessAnyOne passes over a failing first item; FailAnyOne stops there with the default
        SGBaseExecutor<Item> failFirst = executor(new Item("x", 1, true), new Item("b", 1, false));
        // SuccessAnyOne passes over x's failure and ends with b's result. FailAnyOne ends at x,
        // still holding the default.
        assertEquals("b", runAsync(failFirst, ExecuteType.RegisterSequence, EndType.SuccessAnyOne));
        assertEquals("", runAsync(failFirst, ExecuteType.RegisterSequence, EndType.FailAnyOne));
        // FailAnyOne goes on past a success to the failure, and every end type settles when no item decides it
        assertEquals("a", runAsync(executor, ExecuteType.RegisterSequence, EndType.FailAnyOne));
        SGBaseExecutor<Item> allPass = executor(new Item("a", 1, false), new Item("b", 1, false));
        // When no item fails, FailAnyOne rejects with a fixed message, both in sequence and
        // concurrently.
        assertEquals("err:全部执行成功", runAsync(allPass, ExecuteType.RegisterSequence, EndType.FailAnyOne));
        assertEquals("err:全部执行成功", runAsync(allPass, ExecuteType.Concurrency, EndType.FailAnyOne));
        SGBaseExecutor<Item> allFail = executor(new Item("x", 1, true), new Item("y", 1, true));
        // When all items fail, SuccessAnyOne rejects with the messages joined by a newline.
        assertEquals("err:x!\ny!", runAsync(allFail, ExecuteType.Concurrency, EndType.SuccessAnyOne));
    }

    @Test
    public void syncEndTypesAndModuleNames() throws SGException {
        // Priorities a=2, x=1, b=0: b is never run. The sync handle throws for x and otherwise
        // appends the name to the shared list.
        SGBaseExecutor<Item> executor = executor(new Item("a", 2, false), new Item("x", 1, true),
                new Item("b", 0, false));
        SyncParam.Handle<Item, List<String>> handle = (item, last) -> {
            if (item.fails) {
                throw new IllegalStateException(item.name);
            }
            last.add(item.name);
            return last;
        };
        // One returns after the first success, a.
        assertEquals(List.of("a"), executor.executeSync(new SyncParam<Item, List<String>>(EndType.One)
                .setDefaultValue(new ArrayList<>()).setHandle(handle)));
        // Under All, x's IllegalStateException propagates unchanged rather than being wrapped.
        assertThrows(IllegalStateException.class, () -> executor.executeSync(new SyncParam<Item, List<String>>(EndType.All)
                .setDefaultValue(new ArrayList<>()).setHandle(handle)));
        // FailAnyOne returns the list holding a once x fails.
        assertEquals(List.of("a"), executor.executeSync(new SyncParam<Item, List<String>>(EndType.FailAnyOne)
                .setDefaultValue(new ArrayList<>()).setHandle(handle)));
        // An empty executor makes One throw SGException.
        assertThrows(SGException.class, () -> executor().executeSync(new SyncParam<Item, String>(EndType.One)
                .setHandle((item, last) -> last)));
        // Lists a and x but not b, whose priority is 0.
        assertEquals(List.of("a", "x"), List.of(executor.getAllRegisterModuleName()));
    }
}
