package rendezvous;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each server is keyed by its thread id and owns a FIFO call queue plus a map from entry name to
 * handler; registerServer and unregisterServer add and remove both together.
 */
public class RendezVous {

    // Writes hold the lock of the registry; makeAccept reads without it, so both maps are
    // concurrent.
    private Map<Long, LinkedList<EntryCall>> calls =
            new ConcurrentHashMap<>();
    private Map<Long, HashMap<String, IEntry>> entry =
            new ConcurrentHashMap<>();

    public void makeAccept() {
        // Get current thread id
        Long id = Thread.currentThread().getId();
        // Get call list
        LinkedList<EntryCall> list = calls.get(id);
        EntryCall call = null;
        synchronized (list) {
            // Looping rather than a single wait re-checks the queue after every wakeup, so the
            // server only proceeds once a call is really queued.
            while (list.isEmpty()) {
                try {
                    list.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Callers append at the tail and the server takes from the head, so calls are served
            // in arrival order.
            call = list.pollFirst();
        }
        // Get entries for current server
        HashMap<String, IEntry> serverEntry =
                entry.get(id);
        // Get called entry
        IEntry calledEntry =
                serverEntry.get(call.getEntryName());
        // Make function call; a name the server never registered yields null
        Object result = calledEntry == null ? null : calledEntry.entry(call.getParams());
        // Set return value
        call.setResult(result);
    }

    public Object call(long thread,
            String entry, Object params) {
        EntryCall entryCall;
        // Holding the registry lock from lookup to enqueue keeps unregisterServer from dropping
        // the queue in between.
        synchronized (this) {
            LinkedList<EntryCall> list = calls.get(thread);
            if (list != null) {
                entryCall =
                        new EntryCall(thread, entry, params);
                // Add call to server job queue
                synchronized (list) {
                    list.add(entryCall);
                    // Wake the waiting server thread
                    list.notify();
                }
            } else {
                // A call to an unregistered thread queues nothing and yields null.
                return null;
            }
        }
        // The server fills this result in makeAccept after running the entry.
        return entryCall.getResult();

    }

    public synchronized boolean registerServer(Long id) {
        // Check if server is already added
        if (!calls.containsKey(id)) {
            // Create call queue
            calls.put(
                    id, new LinkedList<EntryCall>());
            // Create entry storage
            entry.put(
                    id, new HashMap<String, IEntry>());
            return true;
        }
        return false;
    }

    public synchronized boolean registerServer() {
        Long id = Thread.currentThread().getId();
        return registerServer(id);
    }

    public synchronized void unregisterServer() {
        Long id = Thread.currentThread().getId();
        if (calls.containsKey(id)) {
            // Remove queued calls
            LinkedList<EntryCall> list = calls.get(id);
            synchronized (list) {
                Iterator<EntryCall> it =
                        list.iterator();
                while (it.hasNext()) {
                    EntryCall call = it.next();
                    // Callers still queued when the server leaves receive null as their result.
                    call.setResult(null);
                }
                list.clear();
            }

            // Remove server from storages
            entry.remove(id);
            calls.remove(id);
        }
    }

    public synchronized boolean registerEntry(
            Long id, String name, IEntry entryClass) {
        // Auto register server
        if (!calls.containsKey(id)) {
            // Re-entering registerServer is allowed because this thread already holds the same
            // monitor.
            if (!registerServer(id)) {
                return false;
            }
        }
        // Get server entries storage
        HashMap<String, IEntry> serverEntry
                = entry.get(id);
        // If entry is already registered , do nothing
        if (serverEntry.containsKey(name)) {
            // An existing handler is never replaced by a second registration.
            return false;
        } else {
            // Add current entry to registered entries
            serverEntry.put(name, entryClass);
            return true;
        }
    }

    public synchronized boolean registerEntry(String name, IEntry entryClass) {
        Long id = Thread.currentThread().getId();
        return registerEntry(id, name, entryClass);
    }

    public synchronized Long[] getServersByEntryName(String entryName) {
        HashSet<Long> servers = new HashSet<>();
        Iterator<Map.Entry<Long, HashMap<String, IEntry>>> it
                = entry.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, HashMap<String, IEntry>> e
                    = it.next();
            if (e.getValue().containsKey(entryName)) {
                servers.add(e.getKey());
            }
        }
        // The set removes duplicates, and the array order is unspecified.
        return servers.toArray(new Long[0]);
    }

    public synchronized String[] getEntryByServerID(Long id) {
        return entry.get(id).keySet().toArray(new String[0]);
    }
}
