/*
 * Keeps a file's contents in memory as a GZIP-compressed byte array together with a MIME string
 * and a file name. The File and InputStream constructors read and compress their input through
 * coding, while the byte-array constructor stores its array without compressing it. save and
 * getBytes decompress the stored array back to the raw content; getObject returns a copy of the
 * compressed bytes.
 */
package so.kernel.core.mail;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AttachedFile implements AttachedObject {

    private final String mime;
    private String fname;
    private final byte[] obj;

    public AttachedFile(String mime, File file) throws IOException {
        this.mime = mime;
        fname = file.getName();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            obj = coding(fis);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    // A close failure is only logged, so the already compressed data is kept and
                    // the constructor still succeeds.
                    Logger.getLogger(AttachedFile.class.getName()).log(Level.SEVERE, "", ex);
                }
            }
        }
    }

    public AttachedFile(String mime, String fname, byte[] obj) {
        this.mime = mime;
        this.fname = fname;
        // Only copied, not compressed: save and getBytes decompress it, so it must already be GZIP
        // data; null stays null.
        this.obj = obj != null ? obj.clone() : null;
    }

    /**
     * No file name is given here, so getFileName returns null for objects built this way.
     */
    public AttachedFile(String mime, InputStream in) throws IOException {
        this.mime = mime;
        obj = coding(in);
        in.close();
    }

    protected byte[] coding(InputStream is) throws IOException {
        BufferedInputStream in = new BufferedInputStream(is, 2048);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream zout = new BufferedOutputStream(new GZIPOutputStream(baos));
        byte[] buf = new byte[2048];
        int len;
        while ((len = in.read(buf)) != -1) {
            zout.write(buf, 0, len);
        }
        // Closing flushes the buffer and lets GZIPOutputStream write its trailer; baos holds
        // complete GZIP data only after this.
        zout.close();
        buf = baos.toByteArray();
        return buf;
    }

    public void save(OutputStream out) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(obj);
        BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(bais));
        byte[] buf = new byte[2048];
        while (in.available() > 0) {
            int len = in.read(buf);
            if (len > 0) {
                out.write(buf, 0, len);
            }
        }
        in.close();
        // Also closes the caller's stream, so nothing more can be written to it after save.
        out.close();
    }

    public byte[] getBytes() {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(obj);
            BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(bais));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            while (in.available() > 0) {
                int len = in.read(buf);
                if (len > 0) {
                    out.write(buf, 0, len);
                }
            }
            in.close();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            Logger.getLogger(AttachedFile.class.getName()).log(Level.SEVERE, null, e);
        }
        // Reached when decompression fails, for instance if the stored bytes are not GZIP data.
        return null;
    }

    /* (non-Javadoc)
     * @see so.kernel.core.mail.AttachedObject#getMime()
     */
    public String getMime() {
        return mime;
    }

    /* (non-Javadoc)
     * @see so.kernel.core.mail.AttachedObject#getObject()
     */
    public Object getObject() {
        // These are the compressed bytes; getBytes gives the original content.
        return obj != null ? obj.clone() : null;
    }

    /**
     * @return the fname
     */
    public String getFileName() {
        return fname;
    }
}
