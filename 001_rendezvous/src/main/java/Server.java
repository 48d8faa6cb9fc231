/**
 * Accepts Program1.COUNT calls and answers each with the square of its parameter.
 */
public class Server extends Thread {
    private final Program1 program;

    public Server(Program1 program) {
        this.program = program;
    }

    @Override
    public void run() {
        for (int i = 0; i < Program1.COUNT; i++) {
            // The loop runs COUNT times, as many as the calls Klient makes, so every call gets an
            // answer.
            final CallParams params = program.accept();
            // the time the work takes
            program.sleep();
            // Wakes the waiting client with the square, e.g. parameter 4 gives 16.
            params.setResult(params.getParam() * params.getParam());
        }
    }
}
