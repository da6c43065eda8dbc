/*
 * Row that records whether its values are loaded and counts how many pages hold it; link and
 * unlink must be paired for isLinked to return to false.
 */
package so.kernel.core.db.mem;

import so.kernel.core.db.Row;

public class MemRow extends Row {

    private boolean loaded = false;
    private int links = 0;

    public MemRow(int columnsCount) {
        super(columnsCount);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded() {
        loaded = true;
    }

    void link() {
        links++;
    }

    void unlink() {
        links--;
    }

    boolean isLinked() {
        return links != 0;
    }
}
