/*
 * Receives each LogEvent that Log fires for a bit the listener registered for.
 */
package so.kernel.core;

public interface LogListener {
	
    public void log(LogEvent event);

}
