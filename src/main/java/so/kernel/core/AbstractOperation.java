/*
 * Keeps an ordered list of event ids, each with its own entry holding a display name, icon,
 * translated human name and group, plus separate doubly linked lists that mark which events are
 * visible, start or rollback events. Every list node is also recorded in its event's entry under
 * the list type, so removing an event can unlink it from each list without scanning. An event must
 * be registered through an insertEventID overload before it is put on any list or given a group,
 * because those paths look the entry up and use it without a null check. Six boolean settings live
 * as bits in one int. The object is written and read by hand in a fixed field order that
 * writeExternal and readExternal must keep in step, and clone rebuilds the lists so the copy's
 * nodes belong to the copy's entries.
 */
package so.kernel.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.i18n.IntlObj;
import so.util.FlagSupport;
import so.util.collections.EnumerationIter;

/**
 * Subclasses supply isEnabledULA and may carry their own serialized data through the
 * writeCustomizeInfo and readCustomizeInfo hooks.
 */
public abstract class AbstractOperation implements Externalizable, Cloneable {

   public static final String DEFAULT_ICON_NAME = "img/default_operation.gif";
   public static final String DEFAULT_ACTION_NAME = "Open";
   /**
    * Stored under the "VERSION" key of the extras map written by writeExternal; readExternal does
    * not check it, but readCustomizeInfo receives it in that map.
    */
   private static final Integer VERSION = 2;

   /**
    * These ids are the keys into rootIndex and into each entry's eventsIndex, one per kind of
    * linked list.
    */
   protected static final int VISIBLE_EVENT_ID = 1;
   protected static final int START_EVENT_ID = 2;
   protected static final int ROLLBACK_EVENT_ID = 3;

   /**
    * Each constant's id is a single bit, and mask is its complement, used to clear that bit; for
    * KNOWN_IED, id is 2, so set(0x03, false) gives 0x03 & ~2 = 0x01.
    */
   private enum Flag implements FlagSupport {

      IN_FIND(1), KNOWN_IED(2), REQUIRE_LOCK(4), IN_LIBRARY(8), AUTO_FINISH(16),
      NIL(32);
      private final int id;
      private final int mask;

      Flag(int id) {
         this.id = id;
         this.mask = ~id;
      }

      @Override
      public boolean get(int value) {
         return (value & id) != 0;
      }

      @Override
      public int set(int value, boolean b) {
         if (b) {
            return value | id;
         }
         return value & mask;
      }
   }

   private static final long serialVersionUID = 2097024046862073814L;
   private String name;
   private String icon;
   /**
    * Display order of registered event ids; each id appears once because insertEventID refuses an
    * id that is already in events.
    */
   private List<Integer> items = new ArrayList<Integer>();
   /**
    * Per-event data keyed by id; having a key here is what makes an event registered.
    */
   private Map<Integer, EventEntry> events = new HashMap<Integer, EventEntry>();
   /**
    * Created on the first addGroupVE call and null until then, so every reader checks for null.
    */
   private Map<String, Group> groups;
   /**
    * Starts with bits 1 and 2 set, so IN_FIND and KNOWN_IED are on and the other four flags are
    * off.
    */
   private int flags = 0x03;
   private int defaultLayer = 0;
   /**
    * Created lazily and maps a list type to the head, tail and size of that list; null means no
    * list has been made yet.
    */
   private Map<Integer,RootIndex> rootIndex;

   /**
    * Public no-arg form that Externalizable reading needs; name and icon stay null until
    * readExternal fills them.
    */
   public AbstractOperation() {
   }

   /**
    * A null icon falls back to DEFAULT_ICON_NAME, while a null name is refused.
    */
   protected AbstractOperation(String name, String icon) {
      if (name == null) {
         throw new IllegalArgumentException(
                 "AbstractOperaction.<init> requares no null name");
      }
      this.name = name;
      this.icon = icon == null ? DEFAULT_ICON_NAME : icon;
   }

   public abstract boolean isEnabledULA();

   protected final boolean getFlag(FlagSupport flag) {
      return flag.get(flags);
   }

   /**
    * FlagSupport.set returns a new int rather than changing flags, so the result has to be stored
    * back.
    */
   protected final void setFlag(FlagSupport flag, boolean b) {
      flags = flag.set(flags, b);
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      if (name == null) {
         throw new IllegalArgumentException(
                 "OperactionClass.setName requares no null argument");
      }
      this.name = name;
   }

   public String getIcon() {
      return icon;
   }

   public void setIcon(String icon) {
      if (icon == null) {
         throw new IllegalArgumentException(
                 "OperactionClass.setIcon requares no null argument");
      }
      this.icon = icon;
   }

   public boolean inFind() {
      return getFlag(Flag.IN_FIND);
   }

   public void inFind(boolean flag) {
      setFlag(Flag.IN_FIND, flag);
   }

   public boolean isKnownIED() {
      return getFlag(Flag.KNOWN_IED);
   }

   public void setKnownIED(boolean aKnownIED) {
      this.setFlag(Flag.KNOWN_IED, aKnownIED);
   }

   public boolean isRequireLock() {
      return getFlag(Flag.REQUIRE_LOCK);
   }
   
   public boolean isNil() {
      return getFlag(Flag.NIL);
   }

   public void setNil(boolean nil) {
      this.setFlag(Flag.NIL, nil);
   }   

   public void setRequireLock(boolean aRequireLock) {
      this.setFlag(Flag.REQUIRE_LOCK, aRequireLock);
   }

   public void setInLibrary(boolean anInLibrary) {
      setFlag(Flag.IN_LIBRARY, anInLibrary);
   }

   public boolean inLibrary() {
      return getFlag(Flag.IN_LIBRARY);
   }

   public void setAutoFinish(boolean autoFinish) {
      this.setFlag(Flag.AUTO_FINISH, autoFinish);
   }

   public boolean isAutoFinish() {
      return getFlag(Flag.AUTO_FINISH);
   }

   /**
    * Zero is accepted; only negative layers are rejected.
    */
   public void setDefault(int aDefaultLayer) {
      if (aDefaultLayer < 0) {
         throw new IllegalArgumentException("Default layer must be positively number!");
      }
      this.defaultLayer = aDefaultLayer;
   }

   public int getDefault() {
      return defaultLayer;
   }
   
   /**
    * Appends a node for the event to the end of the list of the given type, creating the map and
    * the list on first use. The node is also recorded in the event's entry so that removeEvent can
    * unlink it later. The event must already be registered in events, because its entry is used
    * directly.
    */
   protected Index add(int type, Integer eventId) {
      Index rval = new Index(eventId);
      if (rootIndex == null) {
         rootIndex = new HashMap<Integer, RootIndex>();
      }
      RootIndex root = rootIndex.get(type);
      if (root == null) {
         root = new RootIndex();
         root.count = 1;
         root.first = root.last = rval;
         this.rootIndex.put(type, root);
      } else {
         // On a list that removal has emptied, root.last is null, so the new node starts with no
         // prev.
         rval.prev = root.last;
         root.last = rval;
         // A count of zero means the root still exists but all its nodes were removed, so the new
         // node becomes first as well as last; otherwise the old tail is linked forward to it.
         if (root.count++ == 0) {
            root.first = root.last;
         } else {
            rval.prev.next = rval;
         }
      }
      EventEntry eventEntry = events.get(eventId);
      eventEntry.addIndex(type, rval);
      return rval;
   }

   /**
    * Inserts the node so that it sits at position index in this type's list, counted from zero. A
    * negative index, or one at or past the current count, appends instead. A type with no list yet
    * gets a one-node list whatever the index is.
    */
   protected Index add(int type, Integer eventId, int index) {
      if (index < 0) {
         return add(type,eventId);
      }
      Index rval = new Index(eventId);
      if (this.rootIndex == null) {
         rootIndex = new HashMap<Integer, RootIndex>();
      }

      RootIndex root = rootIndex.get(type);
      Index c, prev = null;
      if (root == null) {
         root = new RootIndex();
         root.count = 1;
         root.first = root.last = rval;
         rootIndex.put(type, root);
         EventEntry eventEntry = events.get(eventId);         
         eventEntry.addIndex(type, rval);
         return rval;
      }
      if (index >= root.count) {
         return add(type, eventId);
      }
      // find the node after which the new one goes, walking from the nearer end
      if (index <= root.count/2) {
         // Front walk: after index steps, prev is the node at index - 1 and c the node at index;
         // for index 0, prev stays null and the new node becomes the head.
         c = root.first;
         for (int i=0; i<index; i++) {
            prev = c;
            c = c.next;
         }
      } else {
         // Back walk takes count - index steps from the tail; with count 5 and index 3, prev moves
         // from node 4 to node 2, so the new node follows node 2 and lands at position 3.
         prev = root.last;
         c = prev.prev;
         for (int i=root.count; i>index; i-- ) {
            prev = c;
            c = c.prev;
         }
      }
      rval.prev = prev;
      // A null prev means insertion at the head, so root.first moves to the new node.
      if (prev == null) {
         rval.next = root.first;
         root.first = rval;
      } else {
         rval.next = prev.next; 
         prev.next = rval;
      }
      if (rval.next != null) {
         rval.next.prev = rval;
      }
      // root.last needs no update because positions at or past count were sent to the append path.
      root.count++;
      EventEntry eventEntry = events.get(eventId);
      eventEntry.addIndex(type, rval);
      return rval;
   }


   /**
    * Walks one list type from head to tail and yields event ids; a missing map or list gives an
    * empty iterator.
    */
   protected Iterator<Integer> iter(int type) {
      RootIndex root = rootIndex != null ? rootIndex.get(type) : null;
      return iter(root!=null ? root.first : null);
   }

   /**
    * Reads the next links as it advances and keeps no copy of the list; removal through the
    * iterator is not supported.
    */
   protected Iterator<Integer> iter(final Index start) {
      return new Iterator<Integer>() {

         Index next = start;

         @Override
         public boolean hasNext() {
            return next != null;
         }

         @Override
         public Integer next() {
            Index rval = next;
            if (rval == null) {
               throw new NoSuchElementException();
            }
            next = next.next;
            return rval.eventId;
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
         }
      };
   }

   /**
    * The event must be registered, because its entry is used without a null check; unlike
    * isStartEvent, there is no fallback for unknown ids.
    */
   protected boolean containsIndex(int type, Integer eventId) {
      EventEntry entry = events.get(eventId);
      return entry.hasIndex(type);
   }

   /**
    * Every addEventID overload appends by passing index -1 to the matching insertEventID.
    */
   public AbstractOperation addEventID(int eventId) {
      return insertEventID(eventId, -1);
   }

   public AbstractOperation addEventID(int eventId, String name) {
      return insertEventID(eventId, name, -1);
   }

   public AbstractOperation addEventID(int eventId, String name, String icon) {
      return insertEventID(eventId, name, icon, -1);
   }

   public AbstractOperation addEventID(Integer eventId) {
      return insertEventID(eventId, -1);
   }

   public AbstractOperation addEventID(Integer eventId, String name) {
      return insertEventID(eventId, name, -1);
   }

   public AbstractOperation addEventID(Integer eventId, String name,
           String icon) {
      return insertEventID(eventId, name, icon, -1);
   }

   /**
    * KernelEvent forms use only the event's getID value.
    */
   public AbstractOperation addEventID(KernelEvent event) {
      return insertEventID(event.getID(), -1);
   }

   public AbstractOperation addEventID(KernelEvent event, String name) {
      return insertEventID(event.getID(), name, -1);
   }

   public AbstractOperation addEventID(KernelEvent event, String name,
           String icon) {
      return insertEventID(event.getID(), name, icon, -1);
   }

   /**
    * The int forms box the id and delegate to the Integer forms.
    */
   public AbstractOperation insertEventID(int eventId, int index) {
      return insertEventID(Integer.valueOf(eventId), index);
   }

   public AbstractOperation insertEventID(int eventId, String name, int index) {
      return insertEventID(Integer.valueOf(eventId), name, index);
   }

   public AbstractOperation insertEventID(int eventId, String name,
           String icon, int index) {
      return insertEventID(Integer.valueOf(eventId), name, icon, index);
   }

   public AbstractOperation insertEventID(Integer eventId, int index) {
      return insertEventID(eventId, null, null, index);
   }

   public AbstractOperation insertEventID(Integer eventId, String name,
           int index) {
      return insertEventID(eventId, name, null, index);
   }

   /**
    * Registers the event with its optional name and icon and places its id in items, returning
    * this for chaining. An id already present is only logged as a warning, and its entry, name,
    * icon and position stay as they were. An index of -1, or any index at or past items.size(),
    * appends. An index from zero to size - 1 inserts before the id now at that position. Any other
    * negative value reaches List.add, which throws IndexOutOfBoundsException.
    */
   public AbstractOperation insertEventID(Integer eventId, String name,
           String icon, int index) {
      EventEntry entry = events.get(eventId);
      if (entry != null) {
         Logger.getLogger(AbstractOperation.class.getName()).log(Level.WARNING,
                 "The event " + eventId + " has already been added and this is an attempt to add it again.");
      } else {
         entry = new EventEntry(name, icon);
         this.events.put(eventId, entry);

         if (index != -1 && index < items.size()) {
            items.add(index, eventId);
         } else {
            items.add(eventId);
         }
      }
      return this;
   }

   public AbstractOperation insertEventID(KernelEvent event, int index) {
      return insertEventID(event.getID(), index);
   }

   public AbstractOperation insertEventID(KernelEvent event, String name, int index) {
      return insertEventID(event.getID(), name, index);
   }

   public AbstractOperation insertEventID(KernelEvent event, String name,
           String icon, int index) {
      return insertEventID(event.getID(), name, icon, index);
   }

   public AbstractOperation removeEvent(int id) {
      return removeEvent(Integer.valueOf(id));
   }

   /**
    * Drops the entry, unlinks its nodes from every list it was on, and removes the id from items;
    * an id that was never registered changes nothing.
    */
   public AbstractOperation removeEvent(Integer id) {
      EventEntry entry = this.events.remove(id);
      if (entry != null) {
         entry.removed(rootIndex);
      }
      while (items.remove(id));
      return this;
   }

   public AbstractOperation removeEvent(KernelEvent event) {
      return removeEvent(event.getID());
   }

   /**
    * Setting rootIndex to null drops every list at once, so no unlinking is needed per entry;
    * groups, flags and the name are kept.
    */
   public AbstractOperation removeAllEvents() {
      events.clear();
      items.clear();
      rootIndex = null;
      return this;
   }

   /**
    * Visible overloads append with index -1; forms that take a name but no human name derive one
    * with Operation.lng(name).
    */
   public AbstractOperation addVisibleEventID(int eventId) {
      return insertVisibleEventID(eventId, -1);
   }

   public AbstractOperation addVisibleEventID(int eventId, String name) {
      return insertVisibleEventID(eventId, name, -1);
   }

   public AbstractOperation addVisibleEventID(int eventId, String name,
           String icon) {
      return insertVisibleEventID(Integer.valueOf(eventId), name, Operation.lng(name), icon, -1);
   }

   public AbstractOperation addVisibleEventID(int eventId, String name,
           IntlObj humanName, String icon) {
      return insertVisibleEventID(eventId, name, humanName, icon, -1);
   }

   public AbstractOperation addVisibleEventID(Integer eventId) {
      return insertVisibleEventID(eventId, -1);
   }

   public AbstractOperation addVisibleEventID(Integer eventId, String name) {
      return insertVisibleEventID(eventId, name, -1);
   }

   public AbstractOperation addVisibleEventID(Integer eventId, String name,
           String icon) {
      return insertVisibleEventID(eventId, name, Operation.lng(name), icon, -1);
   }

   public AbstractOperation addVisibleEventID(Integer eventId, String name,
           IntlObj humanName, String icon) {
      return insertVisibleEventID(eventId, name, humanName, icon, -1);
   }

   public AbstractOperation addVisibleEventID(KernelEvent event) {
      return insertVisibleEventID(event.getID(), -1);
   }

   public AbstractOperation addVisibleEventID(KernelEvent event, String name) {
      return insertVisibleEventID(event.getID(), name, -1);
   }

   public AbstractOperation addVisibleEventID(KernelEvent event, String name,
           String icon) {
      return insertVisibleEventID(event.getID(), name, icon, -1);
   }

   public AbstractOperation addVisibleEventID(KernelEvent event, String name,
           IntlObj humanName, String icon) {
      return insertVisibleEventID(event.getID(), name, humanName, icon, -1);
   }

   public AbstractOperation insertVisibleEventID(int eventId, int index) {
      return insertVisibleEventID(Integer.valueOf(eventId), index);
   }

   public AbstractOperation insertVisibleEventID(int eventId, String name,
           int index) {
      return insertVisibleEventID(Integer.valueOf(eventId), name, index);
   }

   public AbstractOperation insertVisibleEventID(int eventId, String name,
           String icon, int index) {
      return insertVisibleEventID(Integer.valueOf(eventId), name, Operation.lng(name), icon, index);
   }

   /**
    * Without a name, no human name is set, and the event's display name later falls back to
    * DEFAULT_ACTION_NAME.
    */
   public AbstractOperation insertVisibleEventID(Integer eventId, int index) {
      return insertVisibleEventID(eventId, null, null, null, index);
   }

   public AbstractOperation insertVisibleEventID(Integer eventId, String name,
           int index) {
      return insertVisibleEventID(eventId, name, Operation.lng(name), null, index);
   }

   /**
    * Registers the event as insertEventID does, then puts it on the visible list. The same index
    * is used for both steps, but it counts positions in items for the first and positions among
    * visible events for the second, so the two orders can differ. For an id that was already
    * registered, the existing entry is kept and the visible list still gains a node. A null
    * humanName leaves the entry's current human name in place.
    */
   public AbstractOperation insertVisibleEventID(Integer eventId, String name,
           IntlObj humanName, String icon, int index) {
      AbstractOperation rslt = insertEventID(eventId, name, icon, index);
      add(VISIBLE_EVENT_ID, eventId, index);
      if (humanName != null) {
         EventEntry entry = events.get(eventId);
         entry.humanNameOfVE = humanName;
      }
      return rslt;
   }

   public AbstractOperation insertVisibleEventID(KernelEvent event, int index) {
      return insertVisibleEventID(event.getID(), index);
   }

   public AbstractOperation insertVisibleEventID(KernelEvent event, String name, int index) {
      return insertVisibleEventID(event.getID(), name, index);
   }

   public AbstractOperation insertVisibleEventID(KernelEvent event, String name,
           String icon, int index) {
      return insertVisibleEventID(event.getID(), name, icon, index);
   }

   public void setStartEvent(int eventId) {
      setStartEvent(Integer.valueOf(eventId));
   }

   /**
    * Appends to the start list rather than replacing it, so several start events can exist; the
    * event must already be registered.
    */
   public void setStartEvent(Integer eventId) {
      add(START_EVENT_ID,eventId);
   }

   public void setRollbackEvent(int eventId) {
      setRollbackEvent(Integer.valueOf(eventId));
   }

   /**
    * Works like setStartEvent but on the rollback list, with the same need for a registered event.
    */
   public void setRollbackEvent(Integer eventId) {
      add(ROLLBACK_EVENT_ID, eventId);
   }

   public boolean containsEvent(int eventId) {
      return this.events.containsKey(eventId);
   }

   public boolean containsEvent(Integer eventId) {
      return this.events.containsKey(eventId);
   }

   /**
    * Position follows items order; an out-of-range position throws IndexOutOfBoundsException from
    * the list.
    */
   public int getEventAt(int index) {
      return items.get(index);
   }

   /**
    * Falls back to DEFAULT_ACTION_NAME when the entry has no name or, in getEventName, when the id
    * is not registered.
    */
   public String getNameEventAt(int index) {
      EventEntry entry = events.get(items.get(index));
      String o = entry!=null ? entry.name : null;
      return o == null ? DEFAULT_ACTION_NAME : o;
   }

   public String getEventName(int event) {
      return getEventName(Integer.valueOf(event));
   }

   public String getEventName(Integer event) {
      EventEntry entry = events.get(event);
      String o = entry!=null ? entry.name : null;
      return o == null ? DEFAULT_ACTION_NAME : o;
   }

   /**
    * Falls back to DEFAULT_ICON_NAME in the same way as the name lookups do.
    */
   public String getEventIconAt(int index) {
      EventEntry entry = events.get(items.get(index));
      String s = entry!=null ? entry.icon : null;
      return s == null ? DEFAULT_ICON_NAME : s;
   }

   public String getEventIcon(int event) {
      return getEventIcon(Integer.valueOf(event));
   }

   public String getEventIcon(Integer event) {
      EventEntry entry = events.get(event);
      String s = entry!=null ? entry.icon : null;
      return s == null ? DEFAULT_ICON_NAME : s;
   }

   /**
    * Counts every registered event, not only the visible ones.
    */
   public int eventsNumber() {
      return items.size();
   }

   public String getHumanNameOfVisibleEvent(int event) {
      return getHumanNameOfVisibleEvent(Integer.valueOf(event));
   }

   /**
    * Prefers the translated human name, then the plain event name, then DEFAULT_ACTION_NAME.
    */
   public String getHumanNameOfVisibleEvent(Integer event) {
      EventEntry entry = events.get(event);
      IntlObj intl = entry!=null ? entry.humanNameOfVE : null;
      if (intl != null) {
         return intl.getTranslation();
      }
      return getEventName(event);
   }

   /**
    * Enumeration view over the same walk as getVisibleEventsIterator.
    */
   public Enumeration<Integer> getVisibleEvents() {
      return new EnumerationIter(iter(VISIBLE_EVENT_ID));
   }

   public Iterator<Integer> getVisibleEventsIterator() {
      return iter(VISIBLE_EVENT_ID);
   }

   public Enumeration<Integer> getStartEvents() {
      return new EnumerationIter(iter(START_EVENT_ID));
   }

   public Iterator<Integer> getStartEventsIterator() {
      return iter(START_EVENT_ID);
   }

   public boolean isStartEvent(int id) {
      return isStartEvent(Integer.valueOf(id));
   }

   /**
    * Unknown ids give false rather than failing.
    */
   public boolean isStartEvent(Integer id) {
      EventEntry entry = events.get(id);
      return entry!=null && entry.hasIndex(START_EVENT_ID);
   }

   public boolean isMiddleEvent(int id) {
      return isMiddleEvent(Integer.valueOf(id));
   }

   /**
    * True for a registered event on neither the start list nor the rollback list, so both visible
    * events and events on no list count.
    */
   public boolean isMiddleEvent(Integer id) {
      EventEntry entry = events.get(id);
      return entry!=null && !entry.hasIndex(START_EVENT_ID) && !entry.hasIndex(ROLLBACK_EVENT_ID);
   }

   public Enumeration<Integer> getRollbackEvents() {
      return new EnumerationIter(iter(ROLLBACK_EVENT_ID));
   }

   public Iterator<Integer> getRollbackEventsIterator() {
      return iter(ROLLBACK_EVENT_ID);
   }

   public boolean isRollbackEvent(int id) {
      return isRollbackEvent(Integer.valueOf(id));
   }

   public boolean isRollbackEvent(Integer id) {
      EventEntry entry = events.get(id);
      return entry!=null && entry.hasIndex(ROLLBACK_EVENT_ID);
   }

   public void addVEToGroup(int event, String groupName) {
      addVEToGroup(Integer.valueOf(event), groupName);
   }

   /**
    * The event must be registered and already on the visible list. The group name is not checked
    * against groups, so a group can be named here before addGroupVE defines it.
    */
   public void addVEToGroup(Integer event, String groupName) {
      EventEntry entry = events.get(event);
      if (!entry.hasIndex(VISIBLE_EVENT_ID)) {
         throw new IllegalStateException("First add VE and then add event to group");
      }
      entry.veGroup = groupName;
   }

   public String getGroupNameOfVE(int event) {
      return getGroupNameOfVE(Integer.valueOf(event));
   }

   /**
    * Returns null for a registered event with no group; the id itself must be registered.
    */
   public String getGroupNameOfVE(Integer event) {
      EventEntry entry = events.get(event);
      return entry.veGroup;
   }

   /**
    * A second call with the same name replaces the earlier group.
    */
   public void addGroupVE(String groupName, IntlObj humanName, String icon) {
      if (groups == null) {
         groups = new HashMap<String, Group>();
      }
      groups.put(groupName, new Group(humanName, icon));
   }

   /**
    * Returns null for an unknown group or when no group has been added.
    */
   public IntlObj getHumamNameOfGroupVEIntl(String groupName) {
      Group group = groups != null ? groups.get(groupName) : null;
      if (group != null) {
         return group.humanName;
      }
      return null;
   }

   /**
    * Falls back to the group name itself when the group is unknown or has no human name.
    */
   public String getHumamNameOfGroupVE(String groupName) {
      String rval = groupName;
      Group group = groups != null ? groups.get(groupName) : null;
      if (group != null && group.humanName != null) {
         rval = group.humanName.getTranslation();
      }
      return rval;
   }

   public String getGroupVEIcon(String groupName) {
      Group group = groups != null ? groups.get(groupName) : null;
      if (group != null) {
         return group.icon;
      }
      return null;
   }

   /**
    * Equality uses only the name, and an operation also counts as equal to a String that holds its
    * name.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj instanceof AbstractOperation) {
         AbstractOperation ao = (AbstractOperation) obj;
         return name.equals(ao.name);
      } else if (obj instanceof String) {
         return name.equals(obj);
      } else {
         return false;
      }
   }

   /**
    * Built from the name alone so that it agrees with equals; a null name contributes 0.
    */
   @Override
   public int hashCode() {
      int hash = 3;
      hash = 29 * hash + (this.name != null ? this.name.hashCode() : 0);
      return hash;
   }

   /**
    * super.clone copies name, icon, flags and default layer, and then the mutable parts are
    * rebuilt. Entries are copied before the lists because RootIndex.copy registers each new node
    * in the copy's entries, whose copies start with no node links. The groups map is new, but its
    * Group values are shared; their fields are final.
    */
   @Override
   public Object clone() {
      try {
         Object obj = super.clone();
         AbstractOperation ao = (AbstractOperation) obj;
         ao.items = new ArrayList<Integer>(items);
         ao.events = new HashMap<Integer, EventEntry>();
         for (Map.Entry<Integer, EventEntry> entry : this.events.entrySet()) {
            ao.events.put(entry.getKey(), entry.getValue().copy());
         }
         if (this.rootIndex != null) {
            ao.rootIndex = new HashMap<Integer,RootIndex>();
            for (Map.Entry<Integer, RootIndex> entry : rootIndex.entrySet()) {
               ao.rootIndex.put(entry.getKey(),entry.getValue().copy(entry.getKey(), ao.events));
            }
         }
         ao.groups = groups != null ? new HashMap<String, Group>(groups)
                 : null;
         return obj;
      } catch (CloneNotSupportedException e) {
         // cannot happen, the class implements Cloneable
      }
      return null;
   }


   /**
    * Writes one list as a count followed by its ids from head to tail; a missing list writes a
    * count of 0.
    */
   protected final void writeList(ObjectOutput out, int type) throws IOException {
      writeList(out, rootIndex != null ? rootIndex.get(type) : null);
   }

   
   private void writeList(ObjectOutput out, RootIndex root) throws IOException {
      if (root == null) {
         out.writeInt(0);
         return;
      }
      out.writeInt(root.count);
      Index c = root.first;
      int i = 0;
      while (c != null) {
         out.writeInt(c.eventId);
         c = c.next;
         i++;
      }
      // If the walked length differs from count, a stack trace is printed; the count already
      // written stays unchanged.
      if (i != root.count) {
         Thread.dumpStack();
      }
   }

   /**
    * Hook for subclasses: entries put into h travel in the same map. The built-in keys added
    * afterwards (Integer ids with human names, "VERSION", "veGroups", "groups") overwrite any
    * subclass value under the same key.
    */
   protected void writeCustomizeInfo(Map<Object, Object> h) {
   }

   /**
    * Receives the whole map read back, built-in keys included, after those keys have already been
    * applied.
    */
   protected void readCustomizeInfo(Map<Object, Object> h) {
   }

   /**
    * Field order must match readExternal exactly: icon, two flags, name, the other four flags,
    * default layer, the events, the visible list, the extras map, then the start and rollback
    * lists. writeUTF needs non-null strings, so name and icon must be set. Each event's name and
    * icon are preceded by a boolean that says whether they are present.
    */
   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeUTF(this.icon);
      out.writeBoolean(Flag.IN_FIND.get(flags));
      out.writeBoolean(Flag.KNOWN_IED.get(flags));
      out.writeUTF(name);
      out.writeBoolean(Flag.REQUIRE_LOCK.get(flags));
      out.writeBoolean(Flag.NIL.get(flags));
      out.writeBoolean(Flag.IN_LIBRARY.get(flags));
      out.writeBoolean(Flag.AUTO_FINISH.get(flags));
      out.writeInt(defaultLayer);

      out.writeInt(items.size());
      for (Integer key : items) {
         out.writeInt((int) key);
         // items and events hold the same ids, so every item has an entry here.
         EventEntry entry = events.get(key);
         boolean b = (entry.name != null);
         String s = entry.name;
         out.writeBoolean(b);
         if (b) {
            out.writeUTF(s);
         }
         b = entry.icon != null;
         s = entry.icon;
         out.writeBoolean(b);
         if (b) {
            out.writeUTF(s);
         }
      }

      this.writeList(out, VISIBLE_EVENT_ID);

      // Human names and group assignments travel in this map rather than in fixed fields, keyed by
      // event id and under "veGroups".
      Map<Object, Object> h = new HashMap<Object, Object>();
      this.writeCustomizeInfo(h);
      Map<Integer, String> veGroups = new HashMap<Integer, String>();
      for (Map.Entry<Integer, EventEntry> entry : events.entrySet()) {
         EventEntry value = entry.getValue();
         if (value.humanNameOfVE != null) {
            h.put(entry.getKey(), value.humanNameOfVE);
         }
         if (value.veGroup != null) {
            veGroups.put(entry.getKey(), value.veGroup);
         }
      }
      h.put("VERSION", VERSION);
      if (!veGroups.isEmpty()) {
         h.put("veGroups", veGroups);
      }
      if (groups != null) {
         h.put("groups", groups);
      }
      out.writeObject(h);

      this.writeList(out, START_EVENT_ID);
      this.writeList(out, ROLLBACK_EVENT_ID);
   }

   /**
    * Rebuilds one list from a count and ids, linking nodes in stored order and registering each in
    * its entry. Ids with no entry are still linked but not registered. A count of 0 or less leaves
    * rootIndex untouched, which matches writeList's 0 for a missing list.
    */
   protected final void readList(ObjectInput in, int type) throws IOException {
      int size = in.readInt();
      if (size > 0) {
         RootIndex root = new RootIndex();
         Index c, prev = null;
         for (int i = 0; i < size; i++) {
            Integer key = in.readInt();
            c = new Index(key);
            if (i == 0) {
               root.first = c;
            } else {
               prev.next = c;
               c.prev = prev;
            }
            EventEntry entry = events.get(key);
            if (entry != null) {
               entry.addIndex(type, c);
            }
            prev = c;
         }
         root.count = size;
         root.last = prev;
         if (rootIndex == null) {
            rootIndex = new HashMap<Integer,RootIndex>();            
         }
         rootIndex.put(type, root);
      }
   }

   /**
    * Reads fields in the exact order writeExternal wrote them. Events are read before any list so
    * that readList can register nodes in their entries. Each flag is applied onto the current bits
    * with Flag.set.
    */
   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // The events a no-arg constructor added are replaced by the stored ones.
      removeAllEvents();
      this.icon = in.readUTF();
      flags = Flag.IN_FIND.set(flags, in.readBoolean());
      flags = Flag.KNOWN_IED.set(flags, in.readBoolean());
      this.name = in.readUTF();
      flags = Flag.REQUIRE_LOCK.set(flags, in.readBoolean());
      flags = Flag.NIL.set(flags, in.readBoolean());
      flags = Flag.IN_LIBRARY.set(flags, in.readBoolean());
      flags = Flag.AUTO_FINISH.set(flags, in.readBoolean());
      defaultLayer = in.readInt();
      int size = in.readInt();
      for (int i = 0; i < size; i++) {
         Integer key = in.readInt();
         items.add(key);
         String name = null;      
         if (in.readBoolean()) {
            name = in.readUTF();
         }
         String icon = null;
         if (in.readBoolean()) {
            icon = in.readUTF();
         }
         events.put(key,new EventEntry(name, icon));
      }
      this.readList(in, VISIBLE_EVENT_ID);

      Map<Object, Object> h = (Map<Object, Object>) in.readObject();
      // Integer keys set human names, "veGroups" sets group names, and "groups" replaces the group
      // map; keys of other types are left for readCustomizeInfo.
      for (Map.Entry<Object, Object> entry : h.entrySet()) {
         Object key = entry.getKey();
         if (key instanceof Integer) {
            EventEntry eventEntry = events.get(key);
            if (eventEntry != null) {
               eventEntry.humanNameOfVE = (IntlObj) entry.getValue();
            }
         } else if ("veGroups".equals(key)) {
            Map<Integer,String> veGroups = (Map<Integer, String>) entry.getValue();
            for (Map.Entry<Integer, String> entry1 : veGroups.entrySet()) {
               EventEntry eventEntry = events.get(entry1.getKey());
               if (eventEntry!=null) {
                  eventEntry.veGroup = entry1.getValue();
               }
            }
         } else if ("groups".equals(key)) {         
            // The stored map is used as it is; when the key is absent, groups keeps its current
            // value.
            groups = (Map<String, Group>) entry.getValue(); 
         }         
      }
      this.readCustomizeInfo(h);

      this.readList(in, START_EVENT_ID);
      this.readList(in, ROLLBACK_EVENT_ID);
   }

   /**
    * Serializable because instances are written inside the extras map by writeObject.
    */
   private static class Group implements Serializable {

      private static final long serialVersionUID = -4785356338491483084L;
      private final IntlObj humanName;
      private final String icon;

      public Group(IntlObj humanNane, String icon) {
         this.humanName = humanNane;
         this.icon = icon;
      }
   }

   /**
    * Head, tail and size of one typed list; count is kept by hand and is not recomputed from the
    * links.
    */
   private static class RootIndex {
      private Index first;
      private Index last;
      private int count;

      RootIndex() {
      }

      /**
       * Builds a fresh chain with the same ids and order and registers each new node under type in
       * the given entries; ids missing from those entries are linked but not registered.
       */
      RootIndex copy(int type, Map<Integer, EventEntry> events) {
         RootIndex rval = new RootIndex();
         Index s = this.first, c;
         Index prev = null;
         EventEntry eventEntry;
         while (s != null) {
            c = new Index(s.eventId);
            eventEntry = events.get(s.eventId);
            if (eventEntry != null) {
               eventEntry.addIndex(type, c);
            }
            if (prev == null) {
               rval.first = c;
            } else {
               prev.next = c;
               c.prev = prev;
            }
            prev = c;
            s = s.next;
         }
         rval.last = prev;
         rval.count = this.count;
         return rval;
      }
   }

   /**
    * One node of a typed list; different lists hold separate nodes for the same event.
    */
   private static class Index {

      private Integer eventId;
      private Index prev;
      private Index next;

      public Index(Integer eventId) {
         this.eventId = eventId;
      }
   }

   /**
    * eventsIndex maps a list type to this event's node in that list and is created on the first
    * addIndex.
    */
   private static class EventEntry {

      private String icon;
      private String name;
      private IntlObj humanNameOfVE;
      private String veGroup;
      private Map<Integer, Index> eventsIndex;

      EventEntry(String name, String icon) {
         this.name = name;
         this.icon = icon;
      }

      private Map<Integer, Index> getAndCreateMap() {
         if (eventsIndex == null) {
            eventsIndex = new HashMap<Integer, Index>();
         }
         return eventsIndex;
      }

      /**
       * A later node for the same type replaces the earlier one in the map.
       */
      void addIndex(int type, Index index) {
         Map<Integer, Index> map = getAndCreateMap();
         map.put(type, index);
      }

      boolean hasIndex(int type) {
         return eventsIndex != null && eventsIndex.containsKey(type);
      }

      /**
       * Unlinks each recorded node from its list and lowers that list's count; it expects
       * rootIndex to have a root for every type recorded here.
       */
      void removed(Map<Integer,RootIndex> rootIndex) {
         if (rootIndex == null || eventsIndex == null) {
            return;
         }
         for (Map.Entry<Integer, Index> entry : eventsIndex.entrySet()) {
            RootIndex root = rootIndex.get(entry.getKey());
            Index c = entry.getValue();
            // A node with no prev is the head, so first moves to its successor; in the same way, a
            // node with no next is the tail, so last moves back.
            if (c.prev == null) {
               root.first = c.next;
            } else {
               c.prev.next = c.next;
            }
            if (c.next == null) {
               root.last = c.prev;
            } else {
               c.next.prev = c.prev;
            }
            root.count--;
         }
      }

      /**
       * Copies the data but not eventsIndex, because node links belong to the original's lists;
       * clone registers the new nodes afterwards.
       */
      EventEntry copy() {
         EventEntry rval = new EventEntry(name, icon);
         rval.humanNameOfVE = this.humanNameOfVE;
         rval.veGroup = this.veGroup;
         return rval;
      }
   }
}
