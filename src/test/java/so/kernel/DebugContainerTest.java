/*
 * Checks that a debug container writes an entry logged before "DEBUG ON" arrives on standard
 * input. The entry must land in one sokdebug*.log file in the home's system directory, as
 * ":name:message" followed by "key"="value" pairs. Standard input and so.home are swapped for the
 * test and put back afterwards.
 */
package so.kernel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugContainerTest {

    @Test
    void debugOnWritesBufferedTrace(@TempDir Path home) throws Exception {
        InputStream stdin = System.in;
        String oldHome = System.getProperty("so.home");
        PipedOutputStream console = new PipedOutputStream();
        // Both are set before createDebugConainer, so the container starts with this input and
        // this home.
        System.setIn(new PipedInputStream(console));
        System.setProperty("so.home", home.toString());
        try {
            DebugContainer dc = DebugContainer.createDebugConainer("test");
            dc.log("before on", new Object[]{"key"}, new Object[]{"value"});
            console.write("DEBUG ON\n".getBytes(StandardCharsets.US_ASCII));
            // Closing the pipe ends the input after the single command, so a reader of it sees end
            // of stream instead of waiting for more.
            console.close();

            File system = home.resolve("system").toFile();
            String text = "";
            // The file may appear some time after the command, so it is polled every 50 ms for at
            // most 100 rounds, about five seconds.
            for (int i = 0; i < 100 && !text.contains("before on"); i++) {
                Thread.sleep(50);
                File[] logs = system.listFiles((d, n) -> n.startsWith("sokdebug") && n.endsWith(".log"));
                // Only a single matching file is read; with none or several, the round is skipped
                // and text keeps its last value.
                if (logs != null && logs.length == 1) {
                    text = Files.readString(logs[0].toPath());
                }
            }
            assertTrue(text.contains(":test:before on"), text);
            assertTrue(text.contains("\"key\"=\"value\""), text);
        } finally {
            System.setIn(stdin);
            if (oldHome == null) {
                System.clearProperty("so.home");
            } else {
                System.setProperty("so.home", oldHome);
            }
        }
    }
}
