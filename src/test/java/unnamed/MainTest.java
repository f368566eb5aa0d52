/*
 * Runs Main.main on the intro script of the game set up by Scripts.newGame. Standard input and
 * output are swapped for in-memory streams and restored afterwards, and the whole printed text is
 * compared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.Test;

public class MainTest {
    @Test
    public void runsTheExampleUntilInputEnds() throws Exception {
        Scripts.newGame();
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Empty input makes the first read for a key return null, which ends the run.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Main.main(new String[] {"intro"});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }

        // Globals are printed last, sorted by name through the TreeMap.
        assertEquals("领取任务：LostKey\nWelcome to the village.\ncoins=11\ngold=0\nmusic=0\n", printed.toString("UTF-8"));
    }
}
