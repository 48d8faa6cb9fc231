/**
 * Makes Program1.COUNT calls with the parameters 0 to COUNT - 1 and prints each result.
 */
public class Klient extends Thread {
    private final Program1 program;

    public Klient(Program1 program) {
        this.program = program;
    }

    @Override
    public void run() {
        for (int i = 0; i < Program1.COUNT; i++) {
            // Blocks until the server has answered this call, so the results print in order, e.g.
            // call(3) = 9.
            final int result = program.call(i);
            System.out.println("call(" + i + ") = " + result);
        }
    }
}
