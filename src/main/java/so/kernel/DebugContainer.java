/*
 * Collects debug messages from named containers and, once "DEBUG ON" is typed on standard input,
 * writes each one with its caller's stack trace to a temporary log file. A background thread
 * started by the static initializer reads console commands and sets the shared activate flag.
 * While the flag is off, log queues each Item in RECORDS, and switching it on flushes that queue
 * in order. Output goes through one shared PrintWriter that is opened lazily on the first print
 * and closed and cleared by "DEBUG OFF", so the next print starts a new file.
 */
package so.kernel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.StringUtil;
import so.util.jndi.prop.SysPropUtil;

public class DebugContainer {

    /**
     * Registry of containers, so that createDebugConainer hands back one instance per name.
     */
    private static final List<DebugContainer> ITEMS = new ArrayList<>();
    /**
     * Items logged while output is off, kept in arrival order until the next "DEBUG ON"; guarded
     * by its own monitor.
     */
    private static final List<Item> RECORDS = new ArrayList<>();
    /**
     * DateFormat instances are not thread-safe, so every use of this shared one locks on it.
     */
    private static final DateFormat FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private static boolean activate = false;
    private static PrintWriter out = null;

    static {
        Runnable doIt = new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            // standard input closed
                            return;
                        }
                        line = line.trim();
                        // Commands are trimmed and matched ignoring case, and any other line is
                        // ignored; ON flushes the queue only on the off-to-on change, so repeating
                        // it does nothing.
                        if (line.equalsIgnoreCase("DEBUG ON")) {
                            if (!activate) {
                                activate = true;
                                print();
                            }
                        } else
                        if (line.equalsIgnoreCase("DEBUG OFF")) {
                            // The writer is closed under its own lock so that a print in progress
                            // finishes its line first, then dropped so that the next print opens a
                            // fresh file.
                            activate = false;
                            if (out!=null) {
                                synchronized (out) {
                                    out.close();
                                }
                                out = null;
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger.getLogger(DebugContainer.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        };
        // The thread ends only when standard input reaches end of stream or a read fails.
        new Thread(doIt).start();
    }

    /**
     * Uses the system subfolder of so.home when that property is set and non-empty, otherwise
     * java.io.tmpdir; the directory is created if missing, and createTempFile gives each call a
     * unique sokdebug*.log name.
     */
    private static File getFile() throws IOException {
        String tmp = SysPropUtil.getProperty("so.home", "");
        if (StringUtil.isEmptyString(tmp)) {
            tmp = SysPropUtil.getProperty("java.io.tmpdir", "");
        } else {
            File file = new File(tmp, "system");
            tmp = file.getAbsolutePath();
        }
        File path = new File(tmp);
        if (!path.exists() && !path.mkdirs()) {
            throw new IOException("Cannot create path "+path);
        }
        return File.createTempFile("sokdebug", ".log", path);
    }

    /**
     * Writes queued items oldest first and then clears the list; holding the queue lock keeps log
     * from adding to it while it is walked and cleared.
     */
    private static void print() {
        synchronized (RECORDS) {
            for (Item item : RECORDS) {
                print(item.getContainer(), item);
            }
            RECORDS.clear();
        }
    }

    /**
     * Opens the output file on first use under the class lock, so concurrent callers create at
     * most one writer; if opening fails the error is logged, this record is dropped and the next
     * call tries again. Each record is the time, the container name and the message, followed by
     * the stack dump.
     */
    private static void print(DebugContainer container, Item item) {
        synchronized (DebugContainer.class) {
            if (out == null) {
                try {
                    File file = getFile();
                    System.out.println("DEBUG LOG WRITE IN FILE " + file.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(file);
                    // Auto-flush is on, so each println reaches the file at once.
                    out = new PrintWriter(fos, true);
                } catch (IOException e) {
                    Logger.getLogger(DebugContainer.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        }
        StringBuilder sb = new StringBuilder(item.getTime());
        sb.append(':').append(container.getName()).append(':').append(item.toString());
        if (out!=null) {
            synchronized (out) {
                out.println(sb.toString());
            }
        }
        sb.setLength(0);
        sb.append("DEBUG:");
        sb.append(':').append(container.getName()).append(':').append(item.msg);
    }

    private final String name;

    private DebugContainer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Captures the call site by printing a fresh exception's stack trace, then writes the item now
     * or, while output is off, queues it for the next "DEBUG ON". keys and vals are paired by
     * index, so vals must be at least as long as keys.
     */
    public void log(String message, Object[] keys, Object[] vals) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new Exception().printStackTrace(pw);
        StringBuffer sb = sw.getBuffer();
        {
            int index = 0;
            int count = 2;
            while ((count > 0)&&(index < sb.length())) {
                char c = sb.charAt(index);
                if ((c == '\n')||(c == '\r')) {
                    ++index;
                    --count;
                }
                ++index;
            }
            sb.delete(0, index);
        }
        Item item = new Item(message, keys, vals, sb.toString());
        if (activate) {
            print(this, item);
        } else {
            synchronized (RECORDS) {
                RECORDS.add(item);
            }
        }
    }

    /**
     * Returns the existing container with an equal name or registers a new one; lookup and add
     * share the ITEMS lock, so two threads asking for one name get the same instance.
     */
    public static DebugContainer createDebugConainer(String name) {
        synchronized (ITEMS) {
            for (Iterator iterator=ITEMS.iterator(); iterator.hasNext(); ) {
                DebugContainer cont = (DebugContainer) iterator.next();
                if (cont.getName().equals(name)) return cont;
            }
            DebugContainer cont = new DebugContainer(name);
            ITEMS.add(cont);
            return cont;
        }
    }

    /**
     * Inner class so each record knows its container; the time is stamped when the item is built,
     * so queued items keep their logging time rather than their writing time.
     */
    private class Item {

        private final String msg;
        private final String dump;
        private final long time = System.currentTimeMillis();
        private Item(String message, Object[] keys, Object[] vals, String dump) {
            // Example: message save, keys {"id"} and vals {7} give save followed by a new line, a
            // tab and "id"="7".
            StringBuilder sb = new StringBuilder(message);
            if (keys != null) {
                for (int i=0; i<keys.length; i++) {
                    sb.append("\n\t\"").append(keys[i]).append("\"=\"").append(vals[i]).append('"');
                }
            }
            this.msg = sb.toString();
            this.dump = dump;
        }

        private DebugContainer getContainer() {
            return DebugContainer.this;
        }

        private String getTime() {
            String s;
            synchronized (FORMAT) {
                s = FORMAT.format(new Date(time))+':';
            }
            return s;
        }

        @Override
        public String toString() {
            return msg+"\n"+dump;
        }

    }

}
