/*
 * Tracks, per thread, which desktop stream is active during a save or load, and queues
 * DesktopObject items to process once the current object is done. The thread-local holds either
 * one Context or, when a different stream is entered while another is active, a Stack of them;
 * getContext returns the single one or the top of the stack. The switchContext overloads that take
 * a stream enter a context and the no-argument one leaves it, so calls must be paired.
 */
package so.kernel.core.persistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Context {

    /**
     * Holds a Context, a Stack<Context>, or null when no save or load is running on this thread.
     */
    private static ThreadLocal<Object> tlContext = new ThreadLocal<Object>();
    private final DesktopStream stream;
    private List<DesktopObject> items;
    /**
     * Nesting count for the same stream; it starts at 1 for the entering call, and the context is
     * dropped when it returns to 0.
     */
    private int inc;

    private Context(DesktopStream out) {
        this.stream = out;
        this.inc = 1;
    }

    public void add(DesktopObject root) {
        if (items == null) {
            items = new ArrayList<DesktopObject>();
        }
        items.add(root);
    }

    public static Context getContext() {
        Context ctx = null;
        Object obj = tlContext.get();
        if (obj instanceof Context) {
            ctx = (Context) obj;
        } else if (obj instanceof Stack) {
            ctx = ((Stack<Context>) obj).peek();
        }
        return ctx;
    }

    public static boolean inSaveDesktop() {
        Context ctx = Context.getContext();
        if (ctx != null && ctx.stream instanceof DesktopOutputStream) {
            return true;
        }
        return false;
    }

    public static boolean inLoadDesktop() {
        Context ctx = Context.getContext();
        if (ctx != null && ctx.stream instanceof DesktopInputStream) {
            return true;
        }
        return false;
    }

    /*---
     * Not the part of public interface
     */
    static void switchContext(DesktopOutputStream out) {
        switchContextImpl(out);
    }

    static void switchContext(DesktopInputStream in) {
        switchContextImpl(in);
    }

    /*---
     * Not the part of public interface
     */
    static void switchContext() {
        Context ctx = getContext();
        // Only the outermost leave for this stream removes it; a stack that becomes empty is
        // cleared so getContext returns null again.
        if (--ctx.inc == 0) {
            Object obj = tlContext.get();
            if (obj instanceof Context) {
                tlContext.set(null);
            } else {
                Stack<Context> stack = (Stack<Context>) obj;
                stack.pop();
                if (stack.isEmpty()) {
                    tlContext.set(null);
                }
            }
        }
    }

    private static void switchContextImpl(DesktopStream stream) {
        Context ctx = Context.getContext();

        if (ctx != null) {
            // Same stream already active: the nested entry is counted instead of pushed.
            if (ctx.stream == stream) {
                ctx.inc++;
                return;
            }

            Object obj = tlContext.get();
            if (obj == null) {
                return;
            }
            
            Stack<Context> stack;
            // First switch to a second stream: the lone Context is moved into a new stack, and the
            // new one goes on top.
            if (obj instanceof Context) {
                ctx = (Context) obj;
                stack = new Stack<Context>();
                stack.push(ctx);
                tlContext.set(stack);
            } else {
                stack = (Stack<Context>) obj;
            }

            stack.push(new Context(stream));
        } else {
            tlContext.set(new Context(stream));
        }
    }

    void writeObjects(DesktopOutputStream dos) throws IOException {
        if (dos != this.stream) {
            throw new IllegalArgumentException("Wrong DesktopOutputStream");
        }

        // Saving or loading an item may add more items, so the list is copied and cleared on each
        // pass until a pass adds nothing.
        while (items != null && !items.isEmpty()) {
            List<DesktopObject> snapshot = new ArrayList<DesktopObject>(items);
            items.clear();
            for (DesktopObject desktopObject : snapshot) {
                desktopObject.saveDesktop(dos);
            }
        }
    }

    void readObjects(DesktopInputStream dis) throws IOException, ClassNotFoundException {
        if (dis != this.stream) {
            throw new IllegalArgumentException("Wrong DesktopInputStream");
        }

        while (items != null && !items.isEmpty()) {
            List<DesktopObject> snapshot = new ArrayList<DesktopObject>(items);
            items.clear();
            for (DesktopObject desktopObject : snapshot) {
                desktopObject.loadDesktop(dis);
            }
        }
    }
}
