/*
 * Tests the same protocol with one entry, square, whose handler multiplies the Integer parameter
 * by itself. Callers address the test thread by its id. The tests check arrival order, a failing
 * duplicate registration, and null for an unknown server, for an entry never registered, and for
 * callers released by unregisterServer.
 */
package rendezvous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests 002's own RendezVous. The test thread is the server; each client is a Caller thread
 * blocked in call.
 */
public class RendezVousTest {
    private final RendezVous rv = new RendezVous();

    private class Caller extends Thread {
        private final long thread;
        private final int param;
        /**
         * Non-null start value, so assertNull shows that call really returned null.
         */
        private volatile Object result = "no result";

        Caller(long thread, int param) {
            this.thread = thread;
            this.param = param;
        }

        @Override
        public void run() {
            result = rv.call(thread, "square", param);
        }

        Object answer() throws InterruptedException {
            join();
            return result;
        }
    }

    /** Starts a caller and returns once its call is queued and it waits for the result. */
    private Caller queued(long thread, int param) throws InterruptedException {
        final Caller caller = new Caller(thread, param);
        caller.start();
        // Polls until the call is parked; because queued starts one caller at a time, calls queue
        // in the order the test starts them.
        while (caller.isAlive() && caller.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        return caller;
    }

    @Test(timeout = 5000)
    public void serverAnswersCallsInArrivalOrder() throws InterruptedException {
        final long server = Thread.currentThread().getId();
        assertTrue(rv.registerEntry("square", params -> (Integer) params * (Integer) params));
        assertFalse(rv.registerEntry("square", params -> -1));
        assertArrayEquals(new Long[]{server}, rv.getServersByEntryName("square"));
        assertArrayEquals(new String[]{"square"}, rv.getEntryByServerID(server));

        final Caller first = queued(server, 3);
        final Caller second = queued(server, 4);
        // One makeAccept serves one call, the oldest: first gets 3 * 3 = 9 while second keeps
        // waiting.
        rv.makeAccept();
        assertEquals(9, first.answer());
        assertTrue(second.isAlive());
        rv.makeAccept();
        assertEquals(16, second.answer());
        assertNull(rv.call(server + 1000, "square", 5));
    }

    @Test(timeout = 5000)
    public void callToAnUnregisteredEntryYieldsNull() throws InterruptedException {
        final long server = Thread.currentThread().getId();
        // The server is registered with no entries, so the call to square is queued yet answered
        // null.
        assertTrue(rv.registerServer());
        final Caller caller = queued(server, 3);
        rv.makeAccept();
        assertNull(caller.answer());
    }

    @Test(timeout = 5000)
    public void unregisterReleasesQueuedCallersWithNull() throws InterruptedException {
        final long server = Thread.currentThread().getId();
        assertTrue(rv.registerServer());
        // This handler's value is never used, since unregisterServer releases the caller before
        // any accept.
        rv.registerEntry("square", params -> 0);
        final Caller caller = queued(server, 3);

        rv.unregisterServer();
        assertNull(caller.answer());
        assertEquals(0, rv.getServersByEntryName("square").length);
    }
}
