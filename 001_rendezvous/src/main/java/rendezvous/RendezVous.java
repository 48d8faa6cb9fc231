/*
 * Routes calls from client threads to server threads keyed by thread id: each registered server
 * has a FIFO queue of EntryCall and a map from entry name to IEntry handler. call appends to the
 * target queue and wakes the server; makeAccept, run by the server thread, takes a call from its
 * own queue, runs the named handler and stores the result. A server must register before
 * makeAccept, since a missing queue makes its synchronized block throw NullPointerException.
 */
package rendezvous;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RendezVous {
    // Writes hold the lock of the registry; makeAccept reads without it, so both maps are
    // concurrent.
    private Map<Long, LinkedList<EntryCall>> calls = new ConcurrentHashMap<>();
    private Map<Long, HashMap<String, IEntry>> entry = new ConcurrentHashMap<>();

    private static IAcceptCondition trueCondition = new AcceptConditionTrue();

    /**
     * Serves the oldest queued call whatever its entry name, waiting with no time limit until one
     * arrives.
     */
    public void makeAccept() {
        final Long id = Thread.currentThread().getId();
        final LinkedList<EntryCall> list = calls.get(id);

        EntryCall call = null;
        synchronized (list) {
            while (list.isEmpty()) {
                try {
                    list.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            call = list.pollFirst();
        }
        final HashMap<String, IEntry> serverEntry = entry.get(id);
        // A name with no handler on this server still completes the call, with null as its result.
        final IEntry calledEntry = serverEntry.get(call.getEntryName());

        final Object result = calledEntry == null ? null : calledEntry.entry(call.getParams());

        call.setResult(result);
    }

    /**
     * Each listed name gets the shared condition; a timeout of 0 makes the wait unlimited.
     */
    public void makeAccept(String acceptedEntry[]) {
        HashMap<String, IAcceptCondition> acceptedEntryHM = new HashMap<String, IAcceptCondition>();
        for (String accEntry : acceptedEntry) {
            acceptedEntryHM.put(accEntry, RendezVous.trueCondition);
        }
        makeAccept(acceptedEntryHM, 0L);
    }

    public void makeAccept(HashMap<String, IAcceptCondition> acceptedEntry) {
        makeAccept(acceptedEntry, 0L);
    }

    /**
     * Returns false only when timeOut is positive and the deadline passes with no match; a timeOut
     * of 0 or less waits without limit.
     */
    public boolean makeAccept(HashMap<String, IAcceptCondition> acceptedEntry, long timeOut) {
        final long konec = System.currentTimeMillis() + timeOut;

        final Long id = Thread.currentThread().getId();
        final LinkedList<EntryCall> list = calls.get(id);
        // ted hlidam ze uz je ve fronte nejaky volani a pokud bude, tak jestli vyhovuje
        // pokud nevyhovuje, tak cekam na notify a pokud se dockam, tak to budu testovat zase
        EntryCall call = null;
        // index survives wakeups, so each pass resumes after calls already rejected and never
        // rechecks them; only the owning thread removes from this queue, so earlier positions stay
        // fixed.
        int index = 0;
        synchronized (list) {
            while (true) {
                final Iterator<EntryCall> it = list.listIterator(index);
                while (it.hasNext()) {
                    final EntryCall ecall = it.next();
                    if (acceptedEntry.containsKey(ecall.getEntryName())
                            && acceptedEntry.get(ecall.getEntryName()).isAcceptable()) {
                        call = ecall;
                        // index equals the match's position because it grows only on rejection:
                        // for [a, b, c] accepting c, index reaches 2 and remove(2) takes c; the
                        // iterator is then abandoned.
                        list.remove(index);
                        break;
                    }
                    ++index;
                }
                if (call != null) {
                    break;
                }
                try {
                    if (timeOut <= 0) {
                        list.wait();
                    } else {
                        // With timeOut 50 started at T, a pass at T+20 waits 30 ms; from T+50 on
                        // it returns false and leaves the queue untouched.
                        long left = konec - System.currentTimeMillis();
                        if (left > 0) {
                            list.wait(left);
                        } else {
                            return false;
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The handler runs outside the queue lock, so callers can keep queuing while it executes.
        final HashMap<String, IEntry> serverEntry = entry.get(id);
        final IEntry calledEntry = serverEntry.get(call.getEntryName());

        final Object result = calledEntry == null ? null : calledEntry.entry(call.getParams());

        call.setResult(result);
        return true;
    }

    /**
     * An unregistered thread id yields null without queuing anything. The lookup and the enqueue
     * hold the lock of the registry, so unregisterServer cannot drop the queue in between.
     */
    public Object call(long thread, String entry, Object params) {
        final EntryCall entryCall;
        synchronized (this) {
            final LinkedList<EntryCall> list = calls.get(thread);
            if (list == null) {
                return null;
            }
            entryCall = new EntryCall(thread, entry, params);

            synchronized (list) {
                list.add(entryCall);
                list.notify();
            }
        }

        return entryCall.getResult();
    }

    public synchronized boolean registerServer(Long id) {
        if (calls.containsKey(id)) {
            return false;
        }
        calls.put(id, new LinkedList<EntryCall>());
        entry.put(id, new HashMap<String, IEntry>());
        return true;
    }

    public synchronized boolean registerServer() {
        final Long id = Thread.currentThread().getId();
        return registerServer(id);
    }

    /**
     * Pending calls each get a null result before the queue is cleared; an unregistered thread
     * changes nothing. It locks the registry before the queue, as call does.
     */
    public synchronized void unregisterServer() {
        final Long id = Thread.currentThread().getId();
        if (calls.containsKey(id)) {
            final LinkedList<EntryCall> list = calls.get(id);
            synchronized (list) {
                final Iterator<EntryCall> it = list.iterator();
                while (it.hasNext()) {
                    final EntryCall call = it.next();
                    call.setResult(null);
                }
                list.clear();
            }
            entry.remove(id);
            calls.remove(id);
        }
    }

    /**
     * Registers the server id first when it is missing; a name already present keeps its first
     * handler and returns false.
     */
    public synchronized boolean registerEntry(Long id, String name, IEntry entryClass) {
        if (!calls.containsKey(id)) {
            if (!registerServer(id)) {
                return false;
            }
        }
        final HashMap<String, IEntry> serverEntry = entry.get(id);
        if (serverEntry.containsKey(name)) {
            return false;
        }
        serverEntry.put(name, entryClass);
        return true;
    }

    public synchronized boolean registerEntry(String name, IEntry entryClass) {
        final Long id = Thread.currentThread().getId();
        return registerEntry(id, name, entryClass);
    }

    /**
     * Collects each server id whose map holds the name; the set drops duplicates and has no fixed
     * order, and an empty array means none match.
     */
    public synchronized Long[] getServersByEntryName(String entryName) {
        final HashSet<Long> servers = new HashSet<>();
        final Iterator<Map.Entry<Long, HashMap<String, IEntry>>> it = entry.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Long, HashMap<String, IEntry>> e = it.next();
            if (e.getValue().containsKey(entryName)) {
                servers.add(e.getKey());
            }
        }
        return servers.toArray(new Long[]{});
    }

    /**
     * The id must be registered; otherwise entry.get returns null and keySet throws
     * NullPointerException.
     */
    public synchronized String[] getEntryByServerID(Long id) {
        return entry.get(id).keySet().toArray(new String[]{});
    }

    public static IAcceptCondition getTrueCondition() {
        return trueCondition;
    }
}
