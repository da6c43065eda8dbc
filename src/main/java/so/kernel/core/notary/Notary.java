/*
 * Notary service contract: register listeners for notary state and property changes, and read a
 * named property.
 */
package so.kernel.core.notary;

import java.beans.PropertyChangeListener;

public interface Notary {

	public void addNotaryListener(NotaryListener listener);

	public void removeNotaryListener(NotaryListener listener);

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);

	public Object getProperty(String propertyName);

}
