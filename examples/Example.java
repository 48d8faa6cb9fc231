/*
 * The latch makes main wait until square is registered, since a call to a server with no entries
 * is answered null. The three calls match the three makeAccept rounds, so the server can then
 * unregister and main's join returns.
 */
import java.util.concurrent.CountDownLatch;
import rendezvous.RendezVous;

/**
 * One server thread registers the entry "square" and serves three calls with makeAccept(); the
 * main thread calls it by the server's thread id and prints the results.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        final RendezVous rv = new RendezVous();
        final CountDownLatch registered = new CountDownLatch(1);
        final Thread server = new Thread(() -> {
            rv.registerEntry("square", params -> (Integer) params * (Integer) params);
            registered.countDown();
            for (int i = 0; i < 3; i++) {
                rv.makeAccept();
            }
            rv.unregisterServer();
        });
        server.start();
        registered.await();
        for (int i = 1; i <= 3; i++) {
            System.out.println("square(" + i + ") = " + rv.call(server.getId(), "square", i));
        }
        server.join();
    }
}
