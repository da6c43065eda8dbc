/*
 * Checks the per-connection handler over a real loopback socket. A subclass answers one line in
 * upper case in implRun and writes BUSY to a pending socket in implReject, and the test checks
 * that waitToFinish times out while the client is silent, returns once the reply is sent, and that
 * reject marks the handler finished even when implReject throws.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class KTLHandlerTest {

    /** The transport's per-connection handler: echoes one line in upper case; a refused client gets "BUSY". */
    static class EchoHandler extends KTLHandler {
        /**
         * The socket implReject answers; it has to be set before reject is called, and a null
         * value makes implReject throw NullPointerException.
         */
        Socket pending;

        @Override
        protected void implRun(Socket socket) {
            // try-with-resources closes the socket after the reply, so the client sees the end of
            // the stream.
            try (socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                out.println(in.readLine().toUpperCase());
            } catch (IOException e) {
                // Neither override can throw IOException, so the error is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void implReject() {
            try (Socket s = pending) {
                s.getOutputStream().write("BUSY\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    void runAndRejectOnALoopbackSocket() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port; the backlog of 5 holds the second client until
        // it is accepted.
        try (ServerSocket server = new ServerSocket(0, 5, lo);
             Socket client = new Socket(lo, server.getLocalPort())) {
            Socket accepted = server.accept();
            EchoHandler h = new EchoHandler();
            // run blocks until the client sends a line, so it runs on its own thread while the
            // test goes on.
            Thread t = new Thread(() -> h.run(accepted));
            t.start();
            // the handler waits for the client's line: the time-out passes first
            long t0 = System.nanoTime();
            assertFalse(h.waitToFinish(200));
            // The wait must have taken at least 190 ms of the 200 ms asked for, a 10 ms margin for
            // timer granularity.
            assertTrue(System.nanoTime() - t0 >= 190_000_000L);
            assertFalse(h.isFinished());

            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            out.println("hello");
            // Without a time-out the wait blocks until the handler is done; afterwards even a 1 ms
            // wait returns true at once.
            h.waitToFinish();
            assertTrue(h.isFinished());
            assertTrue(h.waitToFinish(1));
            assertEquals("HELLO", in.readLine());

            // a refused connection; the handler counts as finished even when implReject throws
            try (Socket client2 = new Socket(lo, server.getLocalPort())) {
                EchoHandler r = new EchoHandler();
                // The second connection is accepted but not run, and is handed to reject through
                // pending.
                r.pending = server.accept();
                r.reject();
                assertTrue(r.waitToFinish(1000));
                assertEquals("BUSY", new BufferedReader(new InputStreamReader(client2.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }
            EchoHandler broken = new EchoHandler();
            // With no pending socket, implReject's NullPointerException passes out of reject, yet
            // the handler still counts as finished.
            assertThrows(NullPointerException.class, broken::reject);
            assertTrue(broken.isFinished());
        }
    }
}
