/*
 * Caches TableEditor objects fetched from the server under a reference name, and notifies the
 * listeners registered for that name when its editor is obtained. getReference answers from the
 * cache when it can; otherwise it sends a READ_REQUESTED event through ConnectionToServer, takes
 * the editor out of the reply's "normal" data set, caches it and calls the matching listeners.
 * Registrations live in a list guarded by the instance lock. The overloads that take a Swing
 * holder remove a registration when its enclosing internal frame starts closing.
 */
package so.kernel.core;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ContainerEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import so.kernel.core.events.EventConstants;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;

/** Klasa do obsługi referencji.
 * Pobrane z serwera obiekty TableEditor
 * są zapamiętywane (getReference).
 */
public class Reference {
    private static final Reference instance = new Reference();
    
    private final Set<Object> availableReferences = Collections.synchronizedSet(new HashSet<Object>());
    /**
     * Cache from reference name to editor; being a synchronized map, it is read and written
     * without holding the instance lock.
     */
    private final Map<Object,TableEditor> references = Collections.synchronizedMap(new HashMap<Object,TableEditor>());
    /**
     * Listener registrations, touched only while holding this object's lock; duplicates of the
     * same pair are allowed.
     */
    private final List<Item> itmes = new ArrayList<Item>();
    
    public void registerReference(Object name) {
        availableReferences.add(name);
    }
    
    protected void addAndCallReferenceListener(ReferenceListener listener, Object referenceName) {
        // Only the list update is locked; the immediate callback below runs after the block exits.
        synchronized (this) {
            itmes.add(new Item(referenceName, listener));
        }
        // a reference obtained already is handed to the new listener at once
        TableEditor editor = references.get(referenceName);
        if (editor != null) {
            listener.newReferenceObtained(referenceName, editor);
        }
    }    
    
    /**
     * Looks for the nearest JInternalFrame, starting from holder itself, so the registration can
     * be dropped when that frame closes; with no such ancestor, the listener stays registered
     * until removed explicitly.
     */
    public synchronized void addAndCallReferenceListener(ReferenceListener listener, JComponent holder, Object referenceName) {
        class MyComponentAdapter extends ComponentAdapter {
            Object referenceName;
            ReferenceListener listener;
            MyComponentAdapter(ReferenceListener listener, Object referenceName) {
                this.listener = listener;
                this.referenceName = referenceName;
            }
            public void componentRemoved(ContainerEvent e) {
                removeReferenceListener(listener, referenceName);
            }
        }
        Component comp = holder.getParent();
        // A holder not yet added to any container gets neither a registration nor an immediate
        // callback.
        if ( comp == null) {
            return;
        }
        comp = holder;
        while ((comp != null) && !(comp instanceof JInternalFrame)) {
            comp = comp.getParent();
        }
        if ( comp != null) {
            addAndCallReferenceListener(listener, (JInternalFrame)comp, referenceName);
        } else {
            addAndCallReferenceListener(listener, referenceName);
        }
    }        
    
    /**
     * Every call attaches another frame listener, so registering the same pair twice on one frame
     * yields two removal handlers.
     */
    public synchronized void addAndCallReferenceListener(ReferenceListener listener, JInternalFrame holder, Object referenceName) {
        addAndCallReferenceListener(listener, referenceName);
        class MyInternalFrameAdapter extends InternalFrameAdapter {
            Object referenceName;
            ReferenceListener listener;
            MyInternalFrameAdapter(ReferenceListener listener, Object referenceName) {
                this.listener = listener;
                this.referenceName = referenceName;
            }
            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                removeReferenceListener(listener, referenceName);
            }
        }
        holder.addInternalFrameListener(new MyInternalFrameAdapter(listener, referenceName));
    }
    
    /**
     * Matches the listener by identity and the name by equals, and removes every matching entry,
     * including duplicates; referenceName must not be null.
     */
    protected synchronized void removeReferenceListener(ReferenceListener listener, Object referenceName) {
        Iterator<Item> it = itmes.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (  item.listener == listener && referenceName.equals(item.referenceName)) {
                it.remove();
            }
        }
    }
    
    /**
     * Returns null, and caches nothing, when the server call fails or the server is temporarily
     * unreachable, so a later call tries again.
     */
    public TableEditor getReference(Object name, Object editorName) {
        TableEditor editor = references.get(name);
        if ( editor != null) {
            return editor;
        }
        
        ServerEvent event = new ServerEvent( new DataSet(), EventConstants.READ_REQUESTED);
        try {
            event = ConnectionToServer.getConnection().applyEvent(name,0,event);
        } catch (RemoteException e) {
            // A shutdown is recognised whether it is thrown directly or wrapped as the cause; only
            // other remote failures are logged.
            if( (e instanceof ShutdownException) || (e.getCause() instanceof ShutdownException)) {
                // serwer wyłączony, wyjątek nie jest logowany
            } else { 
                Logger.getLogger(Reference.class.getName()).log(Level.SEVERE, null, e);
            }
            return null;
        } catch (ServerTemporaryOutException e) {
            // nie ma połączenia z serwerem nie ma co robić, ale i tak nie generujemy wyjątku
            return null;
        }
        
        Object source = event.getSource();
        // Assumes the reply's source is a DataSet whose "normal" entry is a DataSet holding a
        // DataField under editorName; any other shape fails here with a cast or null-pointer
        // exception.
        DataField field = (DataField) ((DataSet) ((DataSet)source).getData("normal")).getData(editorName);        
        editor = (TableEditor)field.getContent();
        references.put(name, editor);        
        List<Item> listeners;
        synchronized (this) {
            // Callbacks run on a copy taken under the lock, so listeners may add or remove
            // registrations without the lock held and without disturbing the iteration.
            listeners = new ArrayList<Item>(itmes);
        }
        for (Item item : listeners) {
            if (name.equals(item.referenceName)) {
                item.listener.newReferenceObtained(name, editor);
            }
        }
        return editor;
    }

    /** zmiana referencji nie jest obsługiwana, zawsze zwraca false */
    public boolean requestReferenceChange(Object name) {
        
        return false;
    }
    
    public void cancelReferenceChange(Object name) {
        
    }
    
    public void processReferenceChange(Object name) {
        
    }
    
    /**
     * Immutable pairing of a reference name with the listener waiting for it.
     */
    private static class Item {
        private final Object referenceName;
        private final ReferenceListener listener;
        public Item(Object referenceName, ReferenceListener listener) {
            this.referenceName = referenceName;
            this.listener = listener;
        }
    }
}
