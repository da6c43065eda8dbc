/*
 * A no-argument callback that TableManager registers per document event for snapshot refresh
 * notifications.
 */
package so.kernel.core.aref;

public interface RefreshListener {

    public abstract void refresh();
}
