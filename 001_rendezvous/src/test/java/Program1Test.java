/*
 * Runs the whole Program1 with COUNT set to 20 and MAX_WAIT set to 3, capturing System.out. It
 * checks that the client printed call(i) = i*i for i from 0 to 19, in that order.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class Program1Test {
    @Test(timeout = 10000)
    public void everyCallPrintsTheSquareTheServerComputed() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Program1.COUNT = 20;
        Program1.MAX_WAIT = 3;
        System.setOut(new PrintStream(printed, true));
        try {
            new Program1();
        } finally {
            // Restores the real System.out even if Program1 throws.
            System.setOut(out);
        }
        final StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            expected.append("call(").append(i).append(") = ").append(i * i).append(System.lineSeparator());
        }
        assertEquals(expected.toString(), printed.toString());
    }
}
