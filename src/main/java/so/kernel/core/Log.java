/*
 * Routes kernel trace messages for fired data events and applied rules. Two outlets run side by
 * side. Listeners are registered per status bit in a static map and are called whenever any
 * listener exists for that bit. At most one Log instance prints to a PrintStream, and only for the
 * bits in its status mask. enable with a stream replaces that instance; the int-only enable and
 * disable change bits on the current one and do nothing when none exists; disable with no
 * arguments drops it while listeners stay registered.
 */
package so.kernel.core;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Log {
    public static final int DATA_EVENT_LOG = 1;
    public static final int RULE_LOG = 2;

    private static final Integer 
            DATA_EVENT_LOG_INT = new Integer(DATA_EVENT_LOG),
            RULE_LOG_INT = new Integer(RULE_LOG);

    /**
     * Read and replaced only through the synchronized getter and setter below.
     */
    private static Log log = null;
    private static final Map<Integer, List<LogListener>> listeners = 
            new HashMap<Integer, List<LogListener>>();

    private static synchronized void setLog(Log log) {
        Log.log = log;
    }

    private static synchronized Log getLog() {
        return log;
    }

    public static void disable() {
        setLog(null);
    }

    public static void disable(int status) {
        Log log = getLog();
        // Example: a status of 3 followed by disable(RULE_LOG) leaves 1, so rules stop printing
        // while data events still print.
        if (log != null) {
            //Drop the specified status flags
            log.status &= ~status;
        }
    }

    public static void enable(PrintStream out, int status) {
        Log log = new Log(out, status);
        setLog(log);
    }

    public static void enable(int status) {
        Log log = getLog();
        if (log != null) {
            //set the specified status flags
            log.status |= status;
        }
    }

    public static void addListener(int status, LogListener listener) {
        // A zero mask has no bits to register.
        if (status == 0)
            return;

        synchronized (listeners) {
            // Example: status 3 gives rest 2 and bit 1 on the first pass, then rest 0 and bit 2,
            // so the listener lands in both lists. A listener already in a list is not added
            // twice.
            while (status != 0) {
                //status & (status - 1) clears the lowest specified bit,
                //so xor with status leaves only that bit.
                //The listener is registered once per specified bit.
                int rest = status & (status - 1);
                int bit = rest ^ status;
                
                Integer key = new Integer(bit);
                List<LogListener> v = listeners.get(key);
                if (v == null) {
                    v = new ArrayList<LogListener>();
                    listeners.put(key, v);
                    v.add(listener);
                } else if (!v.contains(listener)) {
                    v.add(listener);
                }
                status = rest;
            }
        }
    }

    public static void removeListener(LogListener listener) {
        synchronized (listeners) {
            Iterator<List<LogListener>> iter = listeners.values().iterator();
            while (iter.hasNext()) {
                List<LogListener> v = iter.next();
                // Loops until remove reports false, which clears every copy of the listener from
                // the list.
                while (v.remove(listener)) {
                    //continue
                }
                // Empty lists are dropped through the iterator, so a key stays in the map only
                // while it has listeners. logEvent and logRule rely on this to skip building a
                // LogEvent.
                if (v.isEmpty())
                    iter.remove();
            }
        }
    }

    private static void fire(LogEvent event) {
        // The id is the single bit the event was created with, matching the keys that addListener
        // stores.
        Integer key = event.getID();
        List<LogListener> v = listeners.get(key);
        if (v == null || v.isEmpty())
            return;

        for (int i = 0; i < v.size(); i++) {
            LogListener logList = v.get(i);
            logList.log(event);
        }
    }

    public static void logEvent(Data data, KernelEvent event) {
        if (listeners.get(DATA_EVENT_LOG_INT) != null) {
            LogEvent le = new LogEvent(DATA_EVENT_LOG_INT, data, event);
            fire(le);
        }
        Log log = getLog();
        if (log != null) {
            log.logEventImpl(data, event);
        }
    }

    public static void logRule(RuleInterface rule, KernelEvent event) {
        if (listeners.get(RULE_LOG_INT) != null) {
            LogEvent le = new LogEvent(RULE_LOG_INT, rule, event);
            fire(le);
        }

        Log log = getLog();
        if (log != null) {
            log.logRuleImpl(rule, event);
        }
    }

    private final PrintStream out;
    private int status;

    private Log(PrintStream out, int status) {
        this.out = out;
        this.status = status;
    }

    private void print(String modul, String msg) {
        StringBuilder sb = new StringBuilder();
        // Each printed line reads date:thread:module:message.
        sb.append(new Date()).append(':').append(Thread.currentThread());
        sb.append(':').append(modul).append(':').append(msg);
        out.println(sb.toString());
    }

    private void logEventImpl(Data data, KernelEvent event) {
        // Printing depends only on the instance's status bits, independently of any registered
        // listeners.
        if ((status & DATA_EVENT_LOG) != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Fire event '").append(KernelEvent.getEventName(event));
            sb.append("' on data '").append(data.getLongName());
            print("kernel.core", sb.toString());
        }
    }

    private void logRuleImpl(RuleInterface rule, KernelEvent event) {
        if ((status & RULE_LOG) != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Apply rule '").append(rule);
            sb.append("' with event ").append(KernelEvent.getEventName(event));
            print("kernel.core", sb.toString());
        }
    }
}
