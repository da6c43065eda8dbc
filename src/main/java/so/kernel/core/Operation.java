/*
 * Holds the settings of one operation: a numeric ID, a localized display name, allowed and denied
 * roles, boolean options, commit events, a type mask and a signature descriptor. The boolean
 * options are stored as bits through getFlag and setFlag using the Flag enum's masks. Bit 2 of the
 * type mask is kept in step with the ENABLED_ULA flag. contains links operations as parent and
 * child in both directions and refuses links that would form a cycle. writeExternal and
 * readExternal must process fields in exactly the same order. Reading accepts streams that end
 * before the two user authentication flags.
 */
package so.kernel.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import so.i18n.IntlObj;
import so.kernel.core.notary.DocumentSignatureDescriptor;
import so.util.FlagSupport;
import so.util.collections.EnumerationIter;
import so.util.collections.HashSetInt;
import so.kernel.core.db.utl.IteratorInt;

public class Operation extends AbstractOperation {
	private static final long serialVersionUID = -2544559924848772046l;
	
	public static final int INTERNAL_OPERATIONS_MAX = 256;

	public static final int CREATE_OPERATION_ID = 1;
	public static final String CREATE_OPERATION_NAME = "Create";
	
	public static final int VIEW_OPERATION_ID = 2;
	public static final String VIEW_OPERATION_NAME = "View";
	
	public static final int UPDATE_OPERATION_ID = 3;
	public static final String UPDATE_OPERATION_NAME = "Open";
	
	public static final int DELETE_OPERATION_ID = 4;
	public static final String DELETE_OPERATION_NAME = "Delete";
	
	public static final int FIND_OPERATION_ID = 5;
	public static final String FIND_OPERATION_NAME = "Find";
	
	public static final int UNLOCK_OPERATION_ID = 6;
	public static final String UNLOCK_OPERATION_NAME = "Unlock";
	
	public static final int LOCK_OPERATION_ID = 7;
	public static final String LOCK_OPERATION_NAME = "Lock";
	
	public static final int IMPORT_GCF_OPERATION_ID = 8;
	public static final String IMPORT_GCF_OPERATION_NAME = "ImportGCF";

	
	public static final int DESIGN_OPERATION_ID = 32;
	public static final String DESIGN_OPERATION_NAME = "Design";
	
	public static final String OC_DESIGN = "Design";
	public static final String OA_VALIDATE = "Validate";
	
	/**
	 * Index of the superclass list that holds commit event IDs, used with add, iter,
	 * containsIndex, writeList and readList.
	 */
	protected static final int COMMIT_EVENTS_ID = 4;
	

	/**
	 * Each constant is one bit, from 64 to 1024. get tests that bit; set ORs the bit in or ANDs
	 * with the precomputed complement. Example: ONLY_KEYS.set(64, false) gives 0.
	 */
	private enum Flag implements FlagSupport {
		 ONLY_KEYS(1 << 6),
		 
		 ENABLED_ULA(1 << 7),
		 
		 SIGNATURE_REQUIRED(1 << 8),
		 
		 USER_AUTH_NEED(1 << 9),
		 
		 USER_AUTH_WANT(1 << 10);
		
		private final int id;
		private final int mask;
		
		private Flag(int id) {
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
			} else {
				return value & mask;
			}
		}
	}
	

	private int id = -1;
	
	/** Human-name of this operation. */
	private IntlObj humanName = null;
	
	/**
	 * Operations directly contained by this one; stays null until the first successful contains
	 * call.
	 */
	private List<Operation> contains;
	
	/**
	 * Operations that directly contain this one; contains keeps it mirrored with the parents'
	 * contains lists.
	 */
	private List<Operation> partOf;
	
	/**
	 * Operation's type bit mask; the bit with value 2 marks an ULA operation.
	 */
	private int type = 1;
	
	private DocumentSignatureDescriptor document = null;
	
	/**
	 * Created lazily on first add; volatile so that the double-checked creation in addRole
	 * publishes a fully built set to other threads.
	 */
	private volatile HashSetInt roles;
	
	private volatile HashSetInt denyRoles;
	
	
	public Operation() {
		super();
	}
	
	public Operation(int id, String name) {
		this(id, name, true);
	}
	
	/**
	 * Derives the display name from lng(name) and uses an empty icon.
	 */
	public Operation(int id, String name, boolean inFind) {
		this(id, name, Operation.lng(name), inFind);
	}

	public Operation(int id, String name, IntlObj humanName, boolean inFind) {
		this(id, name, humanName, "", inFind);
	}
	
	public Operation(int id, String name, IntlObj humanName, String icon, boolean inFind) {
		super(name, icon);
		this.id = id;
		this.humanName = humanName;
		inFind(inFind);
	}

	
	public void addRole(int role) {
		if (roles == null) {
			synchronized (this) {
				if (roles == null) {
					roles = new HashSetInt();
				}
			}
		}
		roles.add(role);
	}

	
	public boolean isUseRole(int role) {
		return roles != null && roles.contains(role);
	}
	
	/**
	 * Returns an empty iterator, not null, when no role was ever added.
	 */
	public IteratorInt useRoles() {
		if (roles == null) {
			return new IteratorInt() {
				public boolean hasNext() {
					return false;
				}
				
				public int next() {
					throw new NoSuchElementException();
				}
				
				public void remove() {
					throw new UnsupportedOperationException();
				}
				
			};
		}
		return roles.iterator();
	}
	

	public void addDenyRole(int role) {
		if (denyRoles == null) {
			synchronized (this) {
				if (denyRoles == null) {
					denyRoles = new HashSetInt();
				}
			}
		}
		denyRoles.add(role);
	}
	
	public boolean isDenyRole(int role) {
		return denyRoles != null && denyRoles.contains(role);
	}

	public IteratorInt denyRoles() {
		if (denyRoles == null) {
			return new IteratorInt() {
				public boolean hasNext() {
					return false;
				}
				
				public int next() {
					throw new NoSuchElementException();
				}
				
				public void remove() {
					throw new UnsupportedOperationException();
				}
				
			};
		}
		return denyRoles.iterator();
	}

	/**
	 * Returns null, not an empty array, when no deny role was ever added.
	 */
	public int[] denyRolesArray() {
		if (denyRoles == null) {
			return null;
		}
		return denyRoles.toArray();
	}
	
	/**
	 * Gets the operation's ID.
	 * 
	 * @return int
	 */
	public int getID() {
		return this.id;
	}

	public void setID(int id) {
		this.id = id;
	}
	
	public String getHumanName() {
		return humanName != null ? humanName.toString() : null;
	}

	public void setHumanName(IntlObj name) {
		this.humanName = name;
	}
	
	public DocumentSignatureDescriptor getDocumentToSign() {
		return document;
	}


	public boolean onlyKeys() {
		return getFlag(Flag.ONLY_KEYS);
	}

	/**
	 * Set the parameter flag of "Only keys"
	 *
	 * @param onlyKeys
	 */
	public void onlyKeys(boolean onlyKeys) {
		setFlag(Flag.ONLY_KEYS, onlyKeys);
	}


	public boolean getWantUserAuthentication() {
		return getFlag(Flag.USER_AUTH_WANT);
	}

	/**
	 * Want and need stay mutually exclusive: turning one on turns the other off, while turning one
	 * off leaves the other unchanged.
	 */
	public void setWantUserAuthentication(boolean flag) {
		setFlag(Flag.USER_AUTH_WANT, flag);
		if(flag == true) {
			setFlag(Flag.USER_AUTH_NEED, false);
		}
	}
	
	/**
	 * Returns the USER_AUTH_NEED flag without changing anything.
	 */
	public boolean setNeedUserAuthentication() {
		return getFlag(Flag.USER_AUTH_NEED);
	}
	
	public void setNeedUserAuthentication(boolean flag) {
		setFlag(Flag.USER_AUTH_NEED, flag);
		if(flag == true) {
			setFlag(Flag.USER_AUTH_WANT, false);
		}
	}
	
	public void setCommitEvent(int eventId) {
		setCommitEvent(Integer.valueOf(eventId));
	}
	
	public void setCommitEvent(Integer eventId) {
		add(COMMIT_EVENTS_ID, eventId);
	}
	
	public Enumeration<Integer> getCommitEvents() {
		return new EnumerationIter(iter(COMMIT_EVENTS_ID));
	}
	
	public boolean isCommitEvent(int id) {
		return isCommitEvent(Integer.valueOf(id));
	}
	
	public boolean isCommitEvent(Integer id) {
		return containsIndex(COMMIT_EVENTS_ID, id);
	}
	
	/**
	 * An event the superclass counts as a middle event stops counting as one once it is marked as
	 * a commit event.
	 */
	public boolean isMiddleEvent(Integer id) {
		boolean rslt = super.isMiddleEvent(id);
		if (rslt) {
			return !containsIndex(COMMIT_EVENTS_ID, id);
		}
		
		return false;
	}
	
	
	/**
	 * Links op as a direct child of this and this as a direct parent of op. Returns false and
	 * changes nothing when this is already below op, op is already below this, or some operation
	 * below op is an ancestor of this. Example: after A.contains(B), B.contains(A) fails because
	 * B.isPartOf(A) is true.
	 */
	public boolean contains(Operation op) {
		if (isPartOf(op) || op.isPartOf(this) || isPartOf(op.contains)) {
			return false;
		}
		
		if (contains == null) {
			contains = new ArrayList<Operation>();
		}
		contains.add(op);
		
		if (op.partOf == null) {
			op.partOf = new ArrayList<Operation>();
		}
		op.partOf.add(this);
		
		return true;
	}

	/**
	 * True if any listed operation, or any operation below it, is an ancestor of this.
	 */
	private boolean isPartOf(List<Operation> v) {
		if (v != null) {
			Iterator<Operation> it = v.iterator();
			while (it.hasNext()) {
				Operation op = it.next();
				if (isPartOf(op) || isPartOf(op.contains)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks up the partOf links depth first and matches with Operation.equals. The recursion ends
	 * because contains refuses links that would form a cycle.
	 */
	public boolean isPartOf(Operation op) {
		if (partOf != null) {
			if (partOf.contains(op)) {
				return true;
			}
			
			for (Operation root : partOf) {
				if (root.isPartOf(op)) {
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public String toString() {
		String str = "";

		String name = getHumanName();
		if (name != null) {
			str = name;
		}
		
		return str;
	}
	
	/**
	 * Operations and strings are compared by the superclass. An Integer matches when it equals
	 * this ID, so an operation with ID 3 equals Integer.valueOf(3).
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Operation || obj instanceof String) {
			return super.equals(obj);
		} else if (obj instanceof Integer) {
			return ((Integer) obj).intValue() == id;
		} else {
			return false;
		}
	}

	private void writeRole(Map<Object, Object> h, String name, HashSetInt roles) {
		if (roles != null) {
			h.put(name, roles.toArray());
		}
	}
	
	/**
	 * Role sets that were never created are left out of the map, not stored as empty arrays.
	 */
	protected void writeCustomizeInfo(Map<Object, Object> h) {
		writeRole(h, "ROLES", roles);
		writeRole(h, "DENY_ROLES", denyRoles);
	}
	
	/**
	 * Returns null when the key is missing or holds something other than an int[], leaving the
	 * field in the same state as before any role was added.
	 */
	private HashSetInt readRole(Map<Object, Object> h, String name) {
		HashSetInt rval = null;
		
		Object o = h.get(name);
		if (o instanceof int[]) {
			int[] troles = (int[]) o;
			rval = new HashSetInt();
			for (int roleId : troles) {
				rval.add(roleId);
			}
		}
		
		return rval;
	}

	protected void readCustomizeInfo(Map<Object, Object> h) {
		roles = readRole(h, "ROLES");
		denyRoles = readRole(h, "DENY_ROLES");
	}

	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order of these writes is the stream format; readExternal must read the same fields
		// in the same order.
		super.writeExternal(out);
		
		out.writeInt(id);
		out.writeObject(humanName);
        out.writeBoolean(getFlag(Flag.ONLY_KEYS));
        
        writeList(out, COMMIT_EVENTS_ID);
        
        // contains
        if (contains != null) {
        	// Each link list is written as its operations followed by a null marker, so a null or
        	// empty list writes only the marker.
        	for (Operation op : contains) {
        		out.writeObject(op);
        	}
        }
        out.writeObject(null);
        // partOf
        if (partOf != null) {
        	for (Operation op : partOf) {
        		out.writeObject(op);
        	}
        }
        out.writeObject(null);

		out.writeBoolean(getFlag(Flag.ENABLED_ULA));
		out.writeInt(type);
		out.writeBoolean(getFlag(Flag.SIGNATURE_REQUIRED));
		out.writeObject(document);
		out.writeBoolean(getFlag(Flag.USER_AUTH_WANT));
		out.writeBoolean(getFlag(Flag.USER_AUTH_NEED));
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		id = in.readInt();
		humanName = (IntlObj) in.readObject();
        setFlag(Flag.ONLY_KEYS, in.readBoolean());
      
        readList(in, COMMIT_EVENTS_ID);
        
        Operation op = null;
        
        // contains
		op = (Operation) in.readObject();
		// The list stays null when the first object read is the null marker, which matches an
		// operation that was never linked.
		if (op != null) {
			contains = new ArrayList<Operation>();
			while (op != null) {
				contains.add(op);
				op = (Operation) in.readObject();
			}
		}
		// partOf
		op = (Operation) in.readObject();
		if (op != null) {
			partOf = new ArrayList<Operation>();
			while (op != null) {
				partOf.add(op);
				op = (Operation) in.readObject();
			}
		}

		setFlag(Flag.ENABLED_ULA, in.readBoolean());
		type = in.readInt();
		setFlag(Flag.SIGNATURE_REQUIRED, in.readBoolean());
		document = (DocumentSignatureDescriptor) in.readObject();
		
		// older streams end before the user authentication flags
		boolean oldVersion = false;
		boolean userAuthWant = false;
		boolean userAuthNeed = false;
		// A stream ending here leaves both user authentication flags false; the need flag is read
		// only when the want flag was present.
		try {
			userAuthWant = in.readBoolean();
		} catch (EOFException ex) {
			oldVersion = true;
		}
		userAuthNeed = oldVersion ? false : in.readBoolean();

		// Want is dropped when need is also set, so the two stay mutually exclusive even if the
		// stream had both.
		setFlag(Flag.USER_AUTH_WANT, userAuthWant & !userAuthNeed);
		setFlag(Flag.USER_AUTH_NEED, userAuthNeed);
	}
	
	
	/**
	 * Adds each ID as an event and marks it as a commit event.
	 *
	 * @param id event IDs, may be null
	 */
	public void addCommitEvents(int[] id) {
		if (id != null) {
			for (int i = 0; i < id.length; i++) {
				addEventID(id[i]);
				setCommitEvent(id[i]);
			}
		}
	}

	public boolean isEnabledULA() {
		return getFlag(Flag.ENABLED_ULA);
	}

	/**
	 * Keeps bit 2 of type in step with the flag. Example: type 1 becomes 3 when enabled and
	 * returns to 1 when disabled.
	 */
	public void setEnableULA(boolean flag) {
		setFlag(Flag.ENABLED_ULA, flag);
		if (flag) {
			type |= 2;
		} else {
			type &= ~2;
		}
	}

	/**
	 * True when type shares any bit with mask; with the default type 1, isType(2) is false and
	 * isType(3) is true.
	 */
	public boolean isType(int mask) {
		return (type & mask) != 0;
	}

	/**
	 * The flag follows bit 2 of the new type, so setType(4) turns ULA off.
	 */
	public void setType(int type) {
		this.type = type;
		setFlag(Flag.ENABLED_ULA, (type & 2) != 0);
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Only adds bits, so this can turn ULA on but never off. Example: type 1 plus 2 gives 3, which
	 * enables ULA.
	 */
	public void addType(int type) {
		this.type |= type;
		setFlag(Flag.ENABLED_ULA, (this.type & 2) != 0);
	}
	
	public void setSignature(DocumentSignatureDescriptor document) {
		this.document = document;
	}

	public void setSignatureRequired(boolean required) {
		setFlag(Flag.SIGNATURE_REQUIRED, required);
	}
	
	public boolean isSignatureRequired() {
		return getFlag(Flag.SIGNATURE_REQUIRED);
	}
	
	/**
	 * Wraps property in an IntlObj together with the fixed "KOperations" argument; the
	 * constructors use it to build display names.
	 */
	public static IntlObj lng(String property) {
		return new IntlObj("KOperations", property);
	}
}
