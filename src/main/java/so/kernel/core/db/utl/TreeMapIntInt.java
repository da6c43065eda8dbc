package so.kernel.core.db.utl;

import java.util.TreeMap;

/**
 * Int-to-int map ordered by key; the members of MapIntInt that the engine uses.
 */
public class TreeMapIntInt {

	private final TreeMap<Integer, Integer> map = new TreeMap<>();

	public int size() {
		return map.size();
	}

	public boolean containsKey(int key) {
		return map.containsKey(key);
	}

	/**
	 * Returns 0 for a missing key.
	 */
	public int get(int key) {
		Integer v = map.get(key);
		// A stored 0 and a missing key look alike; use containsKey to tell them apart.
		return v == null ? 0 : v;
	}

	public void put(int key, int value) {
		// Replaces any value already stored under the key.
		map.put(key, value);
	}

	public void clear() {
		map.clear();
	}
}
