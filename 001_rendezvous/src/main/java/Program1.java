/*
 * Runs a two-thread exchange through one shared queue of CallParams: call adds a request and wakes
 * one waiter, and accept blocks until the queue holds an entry, then takes the oldest. The
 * constructor starts a Server and a Klient on this instance and joins both, so main returns only
 * after they end.
 */
import java.util.LinkedList;
import java.util.Random;

public class Program1 {
    private LinkedList<CallParams> calls = new LinkedList<>();
    private Random random = new Random();

    public static int COUNT = 400;
    public static int MAX_WAIT = 100;

    public int getRandomInterval() {
        // Wait in milliseconds from 1 to MAX_WAIT: nextInt gives 0 to MAX_WAIT - 1, and the +1
        // makes it 1 to MAX_WAIT, so it is never zero.
        return random.nextInt(MAX_WAIT) + 1;
    }

    public void sleep() {
        try {
            Thread.sleep(this.getRandomInterval());
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public CallParams accept() {
        CallParams params;

        synchronized (calls) {
            // The loop rechecks emptiness after each wakeup, because wait can return spuriously or
            // after an interrupt, which is only printed.
            while (calls.isEmpty()) {
                try {
                    calls.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            params = calls.removeFirst();
        }
        return params;
    }

    public int call(int param) {
        final CallParams cp = new CallParams(param);

        synchronized (calls) {
            calls.add(cp);
            calls.notify();
        }

        // After queuing, the caller pauses 1 to MAX_WAIT ms before reading the result from its own
        // CallParams.
        sleep();
        return cp.getResult();
    }

    public Program1() {
        Klient klient = new Klient(this);
        Server server = new Server(this);

        server.start();
        klient.start();

        try {
            server.join();
            klient.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        new Program1();
    }
}
