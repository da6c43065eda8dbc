/*
 * Extends the chain list with a per-chain history of state and date entries, so getState reports
 * the newest recorded state and getState(index, date) replays the history up to that date. add and
 * addAndActivate start a history stamped with the current time, and activate and deactivate append
 * later entries to an existing chain. When a chain has no history, every query falls back to the
 * CertPaths defaults. Serialization writes, after the base chains, a marker byte and then each
 * chain's missing flag and its state records. It relies on the base readObject having already
 * restored the chains so that size() is known.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Adds a state history per chain. missingInfo and infos are parallel to the base chain list and
 * must stay the same length with the same indexes, so a chain is added or removed under this
 * object's lock. A missingInfo entry of true means there is no history, and the base defaults are
 * used instead.
 */
public class CertPaths2 extends CertPaths {

	private static final long serialVersionUID = -3323638055652968457L;
	
	private List<Boolean> missingInfo = new ArrayList<Boolean>();
	
	/**
	 * Each deque is ordered oldest first; the queries take the newest entry from getLast.
	 */
	private List<Deque<Item>> infos = new ArrayList<Deque<Item>>();
	
	public CertPaths2() {
		super();
	}
	
	/**
	 * A plain CertPaths source gets, for each chain, a missing flag of true and a placeholder NONE
	 * entry, so the three lists line up and queries use the base defaults. A CertPaths2 source has
	 * its flags copied, and each deque is copied into a new list whose Item entries are shared.
	 */
	public CertPaths2(CertPaths src) {
		super();
		
		if (!(src instanceof CertPaths2)) {
			for (int i = 0; i < src.size(); i++) {
				super.add(src.get(i));
				
				missingInfo.add(Boolean.TRUE);
				
				Deque<Item> items = new LinkedList<Item>();
				items.add(new Item(State.NONE, null));
				
				infos.add(items);
			}
		} else {
			
			for (int i = 0; i < src.size(); i++) {
				super.add(src.get(i));
			}
			
			CertPaths2 cp2 = (CertPaths2)src;
			missingInfo.addAll(cp2.missingInfo);
			
			for (Deque<Item> items : cp2.infos) {
				infos.add(new LinkedList<Item>(items));
			}
		}
	}
	
	
	/**
	 * Counts the history entries; a chain without history reports 1, matching the one-element
	 * arrays from the base getStates.
	 */
	protected int size(int index) {
		if (missingInfo.get(index)) {
			return 1;
		}
		
		Deque<Item> items = infos.get(index);
		
		return items.size();
	}
	
	/**
	 * Does nothing for a chain without history; on an empty deque, removeFirst throws
	 * NoSuchElementException.
	 */
	protected void removeFirst(int index) {
		if (missingInfo.get(index)) {
			return;
		}
		
		Deque<Item> items = infos.get(index);
		items.removeFirst();
	}
	
	protected void removeLast(int index) {
		if (missingInfo.get(index)) {
			return;
		}
		
		Deque<Item> items = infos.get(index);
		items.removeLast();
	}
	
	/**
	 * Skips the first from entries, then removes up to len entries. If the history has fewer than
	 * from entries, nothing is removed. For example, [A, B, C, D] with from 1 and len 2 leaves [A,
	 * D].
	 */
	protected void remove(int index, int from, int len) {
		if (missingInfo.get(index)) {
			return;
		}
		
		Deque<Item> items = infos.get(index);
		Iterator<Item> it = items.iterator();
		int i = 0;
		while (i < from && it.hasNext()) {
			it.next();
			i++;
		}
		
		if (i < from) {
			return;
		}
		
		i = 0;
		while (i < len && it.hasNext()) {
			it.next();
			it.remove();
			i++;
		}
	}
	
	/**
	 * Clearing the flag keeps any placeholder NONE entry, so it stays first in the history ahead
	 * of the appended state.
	 */
	protected void add(int index, CertPaths.State state, Date date) {
		missingInfo.set(index, false);
		
		Deque<Item> items = infos.get(index);
		items.addLast(new Item(state, date));
	}
	
	/**
	 * Adds under this object's lock so the three parallel lists grow together; the caller supplies
	 * the state and the date.
	 */
	protected synchronized void add(Certificate[] certs, CertPaths.State state, Date date) {
		super.add(certs);
		
		missingInfo.add(false);
		
		Deque<Item> items = new LinkedList<Item>();
		items.addLast(new Item(state, date));
		
		infos.add(items);
	}
	
	@Override
	public State getFirstState(int index) {
		if (missingInfo.get(index)) {
			return super.getState(index);
		}
		
		Deque<Item> items = infos.get(index);
		Item item = items.getFirst();
		return item.state;
	}

	@Override
	public State getLastState(int index) {
		if (missingInfo.get(index)) {
			return super.getLastState(index);
		}
		
		Deque<Item> items = infos.get(index);
		Item item = items.getLast();
		return item.state;
	}
	
	@Override
	public Date getStateDate(int index) {
		if (missingInfo.get(index)) {
			return super.getStateDate(index);
		}
		
		Deque<Item> items = infos.get(index);
		Item item = items.getLast();
		return item.date;
	}
	
	@Override
	public State[] getStates(int index) {
		if (missingInfo.get(index)) {
			return super.getStates(index);
		}
		
		Deque<Item> items = infos.get(index);
		State[] rval = new State[items.size()];
		
		int i = 0;
		for (Item item : items) {
			rval[i++] = item.state;
		}
		
		return rval;
	}
	
	@Override
	public Date[] getStatesDate(int index) {
		if (missingInfo.get(index)) {
			return super.getStatesDate(index);
		}
		
		Deque<Item> items = infos.get(index);
		Date[] rval = new Date[items.size()];
		
		int i = 0;
		for (Item item : items) {
			rval[i++] = item.date;
		}
		
		return rval;
	}

	@Override
	public State getState(int index) {
		if (missingInfo.get(index)) {
			return super.getState(index);
		}
		
		Deque<Item> items = infos.get(index);
		Item item = items.getLast();
		
		return item.state;
	}

	@Override
	public State getState(int index, Date date) {
		if (date == null) {
			return getState(index);
		}
		
		if (missingInfo.get(index)) {
			return super.getState(index, date);
		}
		
		Deque<Item> items = infos.get(index);
		
		Iterator<Item> it = items.iterator();		
		
		State state = null;
		while (it.hasNext()) {
			Item item = it.next();
			if (item.date == null || item.date.before(date)) {
				state = item.state;
			} else {
				break;
			}
		}
		
		// No earlier entry, or a last kept state of NONE, falls back to the base default.
		if (state == null || state == CertPaths.State.NONE) {
			return super.getState(index, date);
		}
		
		return state;
	}

	@Override
	public synchronized void add(Certificate[] cert) {
		super.add(cert);
		
		missingInfo.add(false);
		
		Deque<Item> items = new LinkedList<Item>();
		items.add(new Item(State.ADD, new Date()));
		
		infos.add(items);
	}

	@Override
	public synchronized void addAndActivate(Certificate[] cert) {
		super.add(cert);
		missingInfo.add(false);
		
		Deque<Item> items = new LinkedList<Item>();
		items.add(new Item(State.ACTIVE, new Date()));
		
		infos.add(items);
	}

	@Override
	public void activate(int index) {
		missingInfo.set(index, false);
		
		Deque<Item> items = infos.get(index);
		items.addLast(new Item(State.ACTIVE, new Date()));
	}

	@Override
	public void deactivate(int index) {
		missingInfo.set(index, false);
		
		Deque<Item> items = infos.get(index);
		items.addLast(new Item(State.DEACTIVE, new Date()));
	}

	@Override
	public synchronized boolean remove(Certificate[] cert) {
		int index = indexOf(cert);
		if (index == -1) {
			return false;
		} else {
			super.remove(index);
			// index is an int, so these calls remove by position rather than by value.
			missingInfo.remove(index);
			infos.remove(index);
			return true;
		}
	}

	@Override
	public synchronized void remove(int index) {
		super.remove(index);
		missingInfo.remove(index);
		infos.remove(index);
	}

	/**
	 * Runs after CertPaths.readObject has restored the chains, so size() gives the number of flag
	 * and history records to read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Skips the marker byte that writeObject writes first.
		in.readByte();
		
		// Rebuilt here because field initializers do not run during deserialization.
		missingInfo = new ArrayList<Boolean>();
		infos = new ArrayList<Deque<Item>>();
		
		int len = size();
		for (int i = 0; i < len; i++) {
			boolean b = in.readBoolean();
			missingInfo.add(b);
			
			Deque<Item> items = new LinkedList<Item>();
			if (b) {
				items.add(new Item(State.NONE, null));
			} else {
				State[] states = State.values();
				
				// state ids until a byte with the high bit set
				byte c = in.readByte();
				while ((c & 0x80) == 0) {
					// Ids index into State.values(), so only 0 to 3 are accepted; the -1
					// terminator has its high bit set and ends the loop before this check.
					if (c >= states.length) {
						throw new InvalidObjectException("Unknown state id: " + c);
					}
					State state = states[c];
					// NONE entries carry no time, matching writeObject, which writes a long only
					// for the other states.
					if (state != State.NONE) {
						long time = in.readLong();
						items.add(new Item(state, new Date(time)));
					} else {
						items.add(new Item(state, null));
					}
						
					c = in.readByte();
				}
			}
		
			infos.add(items);
		}
	}
	
	/**
	 * The layout is marker byte 0, then for each chain a boolean missing flag. When the flag is
	 * false, each entry follows as an id byte, plus a long time for non-NONE entries, and the list
	 * ends with -1.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeByte(0);
		
		int len = size();
		for (int i = 0; i < len; i++) {
			boolean b = missingInfo.get(i);
			out.writeBoolean(b);
			
			if (!b) {
				Deque<Item> items = infos.get(i);
				
				for (Item item : items) {
					out.writeByte(item.state.getId());
					if (item.state != State.NONE) {
						out.writeLong(item.date.getTime());
					}
				}
				
				out.writeByte(-1);
			}
		}
	}
	
	/**
	 * Pairs a state with the time it was recorded; date may be null, as in NONE placeholders.
	 */
	private static class Item {

		private final CertPaths.State state;

		private final Date date;

		Item(CertPaths.State action, Date date) {
			this.state = action;
			this.date = date;
		}
	}
	
	/**
	 * super.clone already copies the chain list; the flag list and each deque are copied here so
	 * that history appended to one copy does not show in the other.
	 */
	@Override
	public Object clone() {
		CertPaths2 cloned = (CertPaths2)super.clone();
		
		cloned.missingInfo = new ArrayList<Boolean>(missingInfo);
		
		cloned.infos = new ArrayList<Deque<Item>>();
		for (Deque<Item> items : infos) {
			cloned.infos.add(new LinkedList<Item>(items));
		}
		
		return cloned;
	}

}
