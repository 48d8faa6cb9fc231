/*
 * Carries one queued call's thread id, entry name and parameter from client to server. The server
 * answers through setResult, and the client blocks in getResult on this object's monitor until
 * done is set.
 */
package rendezvous;

/**
 * One call queued for a server thread. The client waits in getResult until the server has called
 * setResult, with any value, null included.
 */
public class EntryCall {
    private final long thread;
    private final String entryName;
    private final Object params;
    private Object result;
    /**
     * Only setResult sets this, so a null result still ends the wait.
     */
    private boolean done = false;

    public EntryCall(long thread, String entryName, Object params) {
        this.thread = thread;
        this.entryName = entryName;
        this.params = params;
    }

    public String getEntryName() {
        return entryName;
    }

    public Object getParams() {
        return params;
    }

    public synchronized void setResult(Object result) {
        this.result = result;
        done = true;
        notifyAll();
    }

    public synchronized Object getResult() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
