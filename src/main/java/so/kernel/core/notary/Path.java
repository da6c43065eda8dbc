/*
 * Serializable list of Info entries used as a stack: add pushes, getLast peeks and remove pops the
 * last entry; getLast and remove throw IndexOutOfBoundsException on an empty path.
 */
package so.kernel.core.notary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Path implements Serializable {

	private static final long serialVersionUID = -2016885387258271160L;
	private final List<Info> info = new ArrayList<Info>();
	
	Path() {
	}
	
	public void add(Info info) {
		this.info.add(info);
	}
	
	public int size() {
		return info.size();
	}
	
	public Info get(int index) {
		return info.get(index);
	}
	
	public Info getLast() {
		return info.get(info.size()-1);
	}
	
	public void remove() {
		info.remove(info.size()-1);
	}

}
