package so.kernel.core;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import javax.swing.SwingUtilities;

/**
 * Provide accessible objects of event types data event,
 * long processes events and composite operation events, which are pushed by
 * kernel to ThreadLocal stack during processing.
 */
public final class EventStack {
  /**
   * Kernel inner stuff.
   */
  private static ThreadLocal<Stack<KernelEvent>> eventStacks = new ThreadLocal<Stack<KernelEvent>>();
  
  /**
   * Empty enumeration returned by {@link EventStack#elements()} if there are no
   * events in stack.
   */
  public static final Enumeration<KernelEvent> emptyEnumeration = new Enumeration<KernelEvent>() {
      public boolean hasMoreElements() {
        return false;
      }
      public KernelEvent nextElement() {
        throw new NoSuchElementException("EventStack Enumeration");
      }
    };
  
  public static final int SOURCE = 1;

  /**
   * Only the current DataSet will be checked.
   */
  public static final int CUR_DS = 1 << 1;

  /**
   * The parent of the DataSet / of the current DataSet will be checked.
   */
  public static final int PARENT = 1 << 2;

  /**
   * The ancestors of the DataSet / of the current DataSet will be checked
   * authorizing also same DataSets on different levels (prioritized closer
   * relation).
   */
  public static final int PARENTS = 1 << 3;

  /**
   * The children of the DataSet / of the current DataSet will be checked.
   */
  public static final int CHILD = 1 << 4;

  /**
   * The descendants of the DataSet will be checked authorizing also same
   * DataSets on different levels (prioritized closer relation).
   */
  public static final int CHILDREN = 1 << 5;
  
  private static final int MAX = CHILDREN * 2;

  private EventStack() {
    //nothing
  }

  /**
   * Add kernel event to the stack.
   * 
   * @param event end-user processing event
   */
  static void add(KernelEvent event) {
    Stack<KernelEvent> stack = eventStacks.get();
    if (stack == null) {
      stack = new Stack<KernelEvent>();
      eventStacks.set(stack);
    }
    stack.push(event);
  }

  /**
   * Remove kernel event from top of the stack.
   * 
   * @param event onProcess event.
   */
  static void remove(KernelEvent event) {
    Stack<KernelEvent> stack = eventStacks.get();
    // Pops only when the given event is the current top, so an unbalanced remove leaves the stack
    // unchanged. peek() on an empty stack throws EmptyStackException.
    if (stack != null && event == stack.peek()) {
      stack.pop();
    }
  }

  /**
   * Returns the size of the kernel events and composite operation events stack
   * for current thread.
   * 
   * @return num. events
   */
  public static int size() {
    int len = 0;
    Stack<KernelEvent> stack = eventStacks.get();
    if (stack != null) {
      len = stack.size();
    }
    return len;
  }

  /**
   * Returns top kernel event or composite operation event if exists.
   * 
   * @return top kernel event or composite operation event
   */
  public static KernelEvent peek() {
    // Throws a NullPointerException if this thread has never added an event, and
    // EmptyStackException if its stack is empty.
    Stack<KernelEvent> stack = eventStacks.get();
    return stack.peek();
  }

  /**
   * Returns kernel event or composite operation event at down down from top.
   * 
   * @param down relative position
   * @return kernel event or composite operation event at down down from top
   */
  public static KernelEvent peek(int down) {
    Stack<KernelEvent> stack = eventStacks.get();
    // down = 0 returns the top. A down of size or more causes an index exception.
    int size = stack.size();
    return stack.get(size - down - 1);
  }

  /**
   * Returns iterator for events from top to bottom.
   * 
   * @return enumeration instance
   * @see #size()
   */
  public static Enumeration<KernelEvent> elements() {
    final Stack<KernelEvent> stack = eventStacks.get();
    if (stack != null && !stack.isEmpty()) {
      return new Enumeration<KernelEvent>() {
        int down = 0;
        public boolean hasMoreElements() {
          return down < stack.size();
        }
        // Reads the size on every call, so the enumeration reflects pushes and pops made after it
        // was created. down is an offset from the current top.
        public KernelEvent nextElement() {
          int size = stack.size();
          if (down < size) {
            down++;
            return stack.get(size - down);
          }
          throw new NoSuchElementException("EventStack Enumeration");
        }
      };
    }
    return emptyEnumeration;
  }
  
  /**
   * Checks if there is event with specified id on stack.
   * @param id id
   * @return true if event is among
   */
  public static boolean contains(int id) {
    return indexOf(id, 0) != -1;
  }

  /**
   * Checks if there are events except top with specified id on stack.
   * @param id id
   * @return true if event is among except top
   */
  public static boolean containsWithoutPeek(int id) {
    return indexOf(id, 1) != -1;
  }

  /**
   * Gets the index of event with specified id on stack.
   * @param id id
   * @return index or -1.
   */
  public static int indexOf(int id) {
    return indexOf(id, 0);
  }

  /**
   * Gets the index of event with specified id on stack starting from index.
   * @param id id
   * @param index starting index
   * @return index or -1.
   */
  public static int indexOf(int id, int index) {
    Stack<KernelEvent> stack = eventStacks.get();
    if (stack != null) {
      int size = stack.size();
      // The index is incremented before it is read, so stack.get(size-index) starts at the top
      // element. The returned index-1 is the distance from the top: 0 for the top, 1 for the one
      // below it.
      while (index++ < size) {
        KernelEvent e = stack.get(size-index);
        if (e.getID() == id) {
          return index-1;
        }
      }
    }
    return -1;
  }

  private static boolean check(int flag) {
    // A flag is accepted only if it is at most MAX (64) and selects SOURCE or CUR_DS through the
    // low bits (flag & 3). It must also not ask for both PARENT and PARENTS, or both CHILD and
    // CHILDREN. For example, SOURCE|PARENT = 5 passes, while PARENT|PARENTS = 12 fails.
    if (flag > MAX || (flag & PARENT) != 0 && (flag & PARENTS) != 0 ||
        (flag & CHILD) != 0 && (flag & CHILDREN) != 0 || (flag & 3) == 0) {
      return false;
    } 
    return true;
  }

  /**
   * Matches the event's source and/or current DataSet against data, as the flag selects. The
   * direct match is tried first, then the parent or ancestor relation, then the child or
   * descendant relation.
   */
  private static boolean check(int flag, KernelEvent event, Data data) {
    boolean src = (flag & SOURCE) != 0;
    boolean cur = (flag & CUR_DS) != 0;
    if (src && (event.getSource() == data) || cur && (event.getCurrentDataSet() == data)) {
      return true;
    }
    Data d;
    if ((flag & PARENT) != 0) {
      d = src ? (Data)event.getSource() : null;
      if (d != null && data == d.getParent()) {
        return true;
      }
      d = cur ? event.getCurrentDataSet() : null;
      if (d != null && data == d.getParent()) {
        return true;
      }
    } else if ((flag & PARENTS) != 0) {
      // For PARENTS, the chain is walked from the source when SOURCE is set and from the current
      // DataSet otherwise. Only one of the two starting points is ever checked.
      d = src ? (Data)event.getSource() : event.getCurrentDataSet();
      while (d != null) {
        DataSet parent = d.getParent();
        if (parent == data) {
          return true;
        }
        d = parent;
      }
    }
    if ((flag & CHILD) != 0) {
      d = src ? (Data)event.getSource() : null;
      if (d != null && data.getParent() == d) {
        return true;
      }
      d = cur ? (Data)event.getCurrentDataSet() : null;
      if (d != null && data.getParent() == d) {
        return true;
      }
    } else if ((flag & CHILDREN) != 0) {
      // For CHILDREN, the walk goes upward from data itself. A match means data lies under the
      // event's source or current DataSet. The local data is reassigned, and the caller's
      // reference does not change.
      d = src ? (Data)event.getSource() : (Data)event.getCurrentDataSet();
      while (d != null && data != null) {
        DataSet parent = data.getParent();
        if (parent == d) {
          return true;
        }
        data = parent;
      }
    }
    return false;
  }

  /**
   * Returns iterator for kernel events from top to bottom that are connected
   * with specified DataSet and restricted with relations represented with
   * integer flags.
   * 
   * @param data data to which kernel events must be connected
   * @param flag flag for restrictions
   * @return enumeration instance
   * @see #size()
   */
  public static Enumeration<KernelEvent> elements(DataSet data, int flag) {
    if (!check(flag)) {
      throw new UnsupportedOperationException("EventStack.elements with " // NOI18N
          + flag + " is unsupported!"); // NOI18N
    }
    final Stack<KernelEvent> stack = eventStacks.get();
    if (stack != null && !stack.isEmpty()) {
      return new Enumeration<KernelEvent>() {
        int down = 0;
        public boolean hasMoreElements() {
          int size = stack.size();
          // Skips non-matching events so that down rests on the next match. This keeps
          // hasMoreElements and nextElement in step with each other.
          while (down < stack.size()) {
            KernelEvent e = stack.get(size - down - 1);
            if (check(flag, e, data)) {
              return true;
            }
            ++down;
          }
          return false;
        }
        public KernelEvent nextElement() {
          int size = stack.size();
          // down counts the elements already consumed. After it is incremented, size-down is the
          // element being examined.
          while (down++<size) {
            KernelEvent e = stack.get(size - down);
            if (check(flag, e, data)) {
              return e;
            }
          }
          throw new NoSuchElementException("EventStack Enumeration");
        }
      };
    }
    return emptyEnumeration;
  }

  /**
   * Checks if there is event with specified id on stack connected with specified DataSet and restricted with relations represented with
   * integer flags.
   * @param id id
   * @param data data to which kernel events must be connected
   * @param flag flag for restrictions
   * @return true if event is among
   */
  public static boolean contains(int id, Data data, int flag) {
    return indexOf(id, data, flag, 0) != -1;
  }

  /**
   * Checks if there are events except top with specified id on stack connected with specified DataSet and restricted with relations represented with
   * integer flags.
   * @param id id
   * @param data data to which kernel events must be connected
   * @param flag flag for restrictions
   * @return true if event is among except top
   */
  public static boolean containsWithoutPeek(int id, Data data, int flag) {
    return indexOf(id, data, flag, 1) != -1;
  }

  /**
   * Gets the index of event with specified id on stack connected with specified DataSet and restricted with relations represented with
   * integer flags.
   * @param id id
   * @param data data to which kernel events must be connected
   * @param flag flag for restrictions
   * @return index or -1.
   */
  public static int indexOf(int id, Data data, int flag) {
    return indexOf(id, data, flag, 0);
  }

  /**
   * Gets the index of event with specified id on stack connected with specified DataSet and restricted with relations represented with
   * integer flags starting from index.
   * @param id id
   * @param data data to which kernel events must be connected
   * @param flag flag for restrictions
   * @return index or -1.
   */
  public static int indexOf(int id, Data data, int flag, int index) {
    // The result of this check is ignored. An unsupported flag is not rejected here, unlike in
    // elements(DataSet, int).
    check(flag);
    Stack<KernelEvent> stack = eventStacks.get();
    if (stack != null) {
      int size = stack.size();
      while (index++ < size) {
        KernelEvent e = stack.get(size-index);
        if (e.getID() == id && check(flag, e, data)) {
          return index-1;
        }
      }
    }
    return -1;
  }
  
  public static final Object ATTACHED_FINDER_IMPORT = new Object();
  
  private static final ThreadLocal<Map<Object, int[]>> TL_ACTIVES = new ThreadLocal<Map<Object, int[]>>();
  
  /**
   * Increments "enters" counter that allows to check later if we are in specified
   * context.
   * @param target to incherement "enters" counter
   */
  public static void enter(Object target) {
    Map<Object, int[]> targets = TL_ACTIVES.get();
    if (targets == null) {
      targets = new HashMap<Object, int[]>();
      TL_ACTIVES.set(targets);
    }
    int[] enters = targets.get(target);
    if (enters == null) {
      enters = new int[] {0};
    }
    ++enters[0];
    // Re-putting the array is only needed for a new target. For an existing one, the shared array
    // has already been incremented in place.
    targets.put(target, enters);
  }

  /**
   * Decrements "enters" counter that allows to check later if we are in specified
   * context.
   * @param target to check
   */
  public static void leave(Object target) {
    // Leaving when this thread has no entries at all is silently ignored. Leaving an unknown
    // target while other targets are active throws.
    Map<Object, int[]> targets = TL_ACTIVES.get();
    if (targets == null) {
      return;
    }
    int[] enters = targets.get(target);
    if (enters == null) {
      throw new IllegalStateException(
          "Try to leave " + target + " but there is no enter."); //$NON-NLS-2$
    }
    --enters[0];
    // Removes the entry once its count reaches zero, and clears the thread-local once the map is
    // empty, so idle threads keep no map.
    if (enters[0] == 0) {
      targets.remove(target);
      if (targets.isEmpty()) {
        TL_ACTIVES.set(null);
      }
    }
  }
  
  /**
   * Checks "enters" counter to identify if we are in specified
   * context.
   * @param target checked
   * @return true if "enters" counter is > 0.
   */
  public static boolean isActive(Object target) {
    boolean rval = false;
    Map<Object, int[]> targets = TL_ACTIVES.get();
    if (targets != null) {
      int[] enters = targets.get(target);
      if (enters != null) {
        rval = enters[0] != 0;
      }
    }
    return rval;
  }

  private static boolean facetVerify = false;
  
  /**
   * Facets checking concept - special processing in {@link so.kernel.facet.Verify}
   * in EDT. Do it when we are proceeding some time consumming/urgent operation and wants
   * don't allow facets to put warnings that prevents from operation success.
   * Ignored outside of EDT.
   * 
   * @param facet new facet verification state
   */
  public static void setFacetVerify(boolean facet) {
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }
    facetVerify = facet;
  }
  
  public static boolean isFacetVerify() {
    if (!SwingUtilities.isEventDispatchThread()) {
      return false;
    }
    return facetVerify;
  }
  
  /**
   * Need keep close transactional relation between {@link Process} and {@link Verify}.
   * See {@link Transaction}.
   */
  private static ThreadLocal<Boolean> finalVerify = new ThreadLocal<Boolean>();

  /**
   * Specifies finality of the active {@link Verify} in unique way that is untouchable
   * from outside.
   */
  public static void setFinalVerify(boolean verify) {
    if (verify) {
      finalVerify.set(Boolean.TRUE);
    } else {
      finalVerify.set(null);
    }
  }

  /**
   * @return true if context is final
   * @see #setFinalVerify(boolean)
   */
  public static boolean isFinalVerify() {
    return Boolean.TRUE.equals(finalVerify.get());
  }

  /**
   * Need keep form TXT.import... and auto-xxx-warnings work together.
   * See {@link Transaction}.
   */
  private static ThreadLocal<Boolean> _import = new ThreadLocal<Boolean>();

  /**
   * Per-thread import flag. Passing false clears the thread-local value instead of storing FALSE.
   */
  public static void setImporting(boolean imp) {
    if (imp) {
      _import.set(Boolean.TRUE);
    } else {
      _import.set(null);
    }
  }

  public static boolean isImporting() {
    return Boolean.TRUE.equals(_import.get());
  }
}
