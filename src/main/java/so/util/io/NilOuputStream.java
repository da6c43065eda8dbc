package so.util.io;

import java.io.OutputStream;

/** Output stream that discards everything written to it. */
public class NilOuputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
