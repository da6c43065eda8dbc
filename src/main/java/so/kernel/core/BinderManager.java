/*
 * Builds a binder from a shortcut by reflection: instantiates its class, attaches a cloned
 * shortcut, defines the DOM of Documents, then copies the shortcut's keys in; any failure is
 * logged and yields null.
 */
package so.kernel.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class BinderManager {

    public static Binder createBinder(final BinderShortcut shortcut) {

        Class<? extends Binder> c = shortcut.getBinderClass();

        Binder b = null;
        try {
            // A null class from getBinderClass throws NullPointerException here, which the generic
            // catch turns into a null result.
            b = c.newInstance();
            b.setParentShortcut((BinderShortcut) shortcut.clone());

            if (b instanceof Document) {
                Document doc = (Document) b;
                doc.defineDOM();
            }
        } catch (ExceptionInInitializerError ex) {
            Logger.getLogger(BinderManager.class.getName()).log(Level.SEVERE, null, ex.getException());
            return null;
        } catch (Exception e) {
            Logger.getLogger(BinderManager.class.getName()).log(Level.SEVERE, null, e);
            return null;
        }
        DataSet ds = (DataSet) shortcut.getKeys().clone();
        b.getKeys().copyFrom(ds);

        return b;
    }


    private BinderManager() {
    }
}
