import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Disabling the plug-in, in a JVM of its own: the proxy's instance is set once per JVM.
 */
public class DisablingTest {

    @Test
    public void stopClosesTheDatabaseConnection() throws Exception {
        PrintStream standardOut = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true, "UTF-8"));
        try {
            StandInProxy.start(new File("target/disabling-test/plugins"), new File(System.getProperty("jar"))).stop();
        } finally {
            System.setOut(standardOut);
        }
        // The plug-in reports the closed connection on standard output, so capture has to start
        // before start() and last through stop().
        assertTrue(output.toString("UTF-8").contains("Die Verbindung wurde erfolgreich geschlossen!"));
    }
}
