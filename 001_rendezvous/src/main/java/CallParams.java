/**
 * One call of Program1: its parameter and, once the server has answered, its result.
 */
public class CallParams {
    private final int param;
    private int result;
    /**
     * Only setResult sets this, and getResult waits on this object's monitor until it is true, so
     * a result of 0 is not mistaken for no answer yet.
     */
    private boolean done = false;

    public CallParams(int param) {
        this.param = param;
    }

    public int getParam() {
        return param;
    }

    public synchronized void setResult(int result) {
        this.result = result;
        done = true;
        // Wakes the client blocked in getResult.
        notifyAll();
    }

    public synchronized int getResult() {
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
