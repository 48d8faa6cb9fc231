/*
 * Exercises RendezVous with the test thread as the server. Each test queues Caller threads, then
 * calls makeAccept to serve them and reads each answer after joining the Caller. The tests expect
 * null for calls to an unknown server or entry. They expect a selective accept to serve only
 * matching calls and leave the rest queued, a never-true guard to time out, and unregisterServer
 * to release waiting callers with null.
 */
package rendezvous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import org.junit.Test;

/**
 * The test thread is the server; each client is a Caller thread blocked in call.
 */
public class RendezVousTest {
    private final RendezVous rv = new RendezVous();
    /**
     * Thread id of the test thread, set by registerServer; every Caller addresses its call to it.
     */
    private long server;

    private class Caller extends Thread {
        private final String entry;
        private final int param;
        private final long delay;
        /**
         * Starts non-null, so assertNull passes only if call itself returned null.
         */
        private volatile Object result = "no result";

        Caller(String entry, int param, long delay) {
            this.entry = entry;
            this.param = param;
            this.delay = delay;
            // Starts itself here, and run reads server, so registerServer must come before any
            // Caller.
            start();
        }

        @Override
        public void run() {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            result = rv.call(server, entry, param);
        }

        /**
         * join also makes the result written by the Caller visible to the test thread.
         */
        Object answer() throws InterruptedException {
            join();
            return result;
        }
    }

    /** Starts a caller and returns once its call is queued and it waits for the result. */
    private Caller queued(String entry, int param) throws InterruptedException {
        final Caller caller = new Caller(entry, param, 0);
        // Waits for WAITING, taken as the sign that the call is queued and blocked; a Caller that
        // has already finished also ends the loop.
        while (caller.isAlive() && caller.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        return caller;
    }

    private void registerServer(String... names) {
        server = Thread.currentThread().getId();
        for (String name : names) {
            // Each handler answers name + params, e.g. entry b with 2 gives b2.
            assertTrue(rv.registerEntry(name, params -> name + params));
        }
    }

    @Test(timeout = 5000)
    public void serverAnswersCallsAndReportsItsEntries() throws InterruptedException {
        registerServer("a");
        // A second registration of the same name by the same server is expected to fail.
        assertFalse(rv.registerEntry("a", params -> "second handler"));
        assertArrayEquals(new Long[]{server}, rv.getServersByEntryName("a"));
        assertArrayEquals(new String[]{"a"}, rv.getEntryByServerID(server));
        assertEquals(0, rv.getServersByEntryName("b").length);

        final Caller caller = queued("a", 1);
        rv.makeAccept();
        assertEquals("a1", caller.answer());
        // Nothing serves this id, so call must return null at once; blocking here would hit the
        // timeout.
        assertNull(rv.call(server + 1000, "a", 1));

        final Caller unknown = queued("b", 1);
        rv.makeAccept();
        assertNull(unknown.answer());
    }

    @Test(timeout = 5000)
    public void selectiveAcceptServesTheFirstAcceptedCallAndLeavesTheRest() throws InterruptedException {
        registerServer("a", "b");
        final Caller a1 = queued("a", 1);
        final Caller b1 = queued("b", 1);
        final Caller b2 = queued("b", 2);

        // Only b is accepted, so b1 is served ahead of the older a1, and b2 stays queued for the
        // next accept.
        rv.makeAccept(new String[]{"b"});
        assertEquals("b1", b1.answer());
        assertTrue(b2.isAlive());
        rv.makeAccept(new String[]{"b"});
        assertEquals("b2", b2.answer());

        // b3 arrives while the server waits behind the rejected a1.
        final Caller b3 = new Caller("b", 3, 50);
        // The 50 ms delay lets this makeAccept start first, so it must wait for a new call instead
        // of returning.
        rv.makeAccept(new String[]{"b"});
        assertEquals("b3", b3.answer());
        assertTrue(a1.isAlive());
        rv.makeAccept(new String[]{"a"});
        assertEquals("a1", a1.answer());

        final Caller unknown = queued("c", 1);
        // Entry c was never registered, so the served call answers null.
        rv.makeAccept(new String[]{"c"});
        assertNull(unknown.answer());
    }

    @Test(timeout = 5000)
    public void falseConditionTimesOutAndKeepsTheCallQueued() throws InterruptedException {
        registerServer("a");
        final Caller a1 = queued("a", 1);
        final HashMap<String, IAcceptCondition> accepted = new HashMap<>();
        accepted.put("a", () -> false);

        final long start = System.currentTimeMillis();
        // With a timeout of 100 and a guard that never holds, makeAccept is expected to return
        // false after at least 100 ms.
        assertFalse(rv.makeAccept(accepted, 100));
        assertTrue(System.currentTimeMillis() - start >= 100);
        assertTrue(a1.isAlive());

        // Same map with the always-true guard swapped in, so the untimed makeAccept serves a1.
        accepted.put("a", RendezVous.getTrueCondition());
        rv.makeAccept(accepted);
        assertEquals("a1", a1.answer());
    }

    @Test(timeout = 5000)
    public void unregisterReleasesQueuedCallersWithNull() throws InterruptedException {
        registerServer("a");
        final Caller a1 = queued("a", 1);
        final Caller a2 = queued("a", 2);

        // No makeAccept runs; both waiting callers are expected to get null and the entry to
        // disappear.
        rv.unregisterServer();
        assertNull(a1.answer());
        assertNull(a2.answer());
        assertEquals(0, rv.getServersByEntryName("a").length);
        assertNull(rv.call(server, "a", 3));
    }
}
