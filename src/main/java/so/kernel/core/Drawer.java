/*
 * Represents a desktop folder that holds shortcuts and nested drawers, and mirrors its contents on
 * a server through ConnectionToServer. At construction each drawer takes the smallest free
 * positive id from a static sorted registry, and loadDesktop reconciles that id with the one
 * stored in the saved stream. Items added through addDataNormal get a random unique Long name, and
 * document shortcuts are then gzip-serialized, hex-encoded and sent with user id, drawer id and
 * item name as keys. A listener on the normal set passes shortcut additions and removals up the
 * chain of parent drawers and deletes removed shortcuts on the server.
 */
package so.kernel.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import so.kernel.core.events.EventConstants;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.exceptions.ShutdownException;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

/**
 * This class has the following features
 *  (a) Create new Drawer with Shortcuts or other drawers.
 *  Every Drawer creates its own shortcut which can be added to other
 *  folder or the desktop.
 */
public class Drawer extends Folder {

    private static final long serialVersionUID = 2376966865019911406L;
    /**
     * Field names used inside the key and normal DataSets of every server request built below.
     */
    public static final String SHORTCUT = "shortcut";
    public static final String ITEM_NAME = "itemName";
    public static final String DRAWER_ID = "drawerId";
    public static final String USER_ID = "userId";
    public static final String DOCUMENT = "document";
    /**
     * Ids currently taken by any drawer, kept in ascending order because getNewDrawerId finds gaps
     * by comparing each position with its expected value; guarded by synchronizing on this list.
     */
    private static final List<Integer> busyId = new ArrayList<>();
    /**
     * Maps each taken id to its drawer, so that loadDesktop can find and renumber a drawer already
     * holding a restored id.
     */
    private static final Map<Integer, Drawer> drawers = new HashMap<>();
    private int id = 0;
    private String drawerName = "New Folder";
    /**
     * Source of the starting point for getFreeName.
     */
    private final Random random = new Random();
    
    
    /**
     * Create a shortcut this drawer.
     */
    protected DrawerShortcut drawerShortcut = null;
    /**
     * Transient, so it is lost on deserialization and loadDesktop registers it again on the normal
     * set.
     */
    private final transient PropertyChangeListener listener
            = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt
        ) {
            Object src = evt.getSource();
            // Only DataSets named "shortcuts" that report a BinderShortcut count; any other source
            // or value is ignored.
            if (evt.getPropertyName().equals("DataAdded")) {
                Object dst = evt.getNewValue();

                if (!(src instanceof DataSet) || !(dst instanceof BinderShortcut)) {
                    return;
                }

                DataSet source = (DataSet) src;

                BinderShortcut shortcut = (BinderShortcut) dst;

                if (source.getName().equals("shortcuts")) {
                    addShortcut(shortcut);
                }
            } else if (evt.getPropertyName().equals("DataRemoved")) {
                Object dst = evt.getOldValue();

                if (!(src instanceof DataSet) || !(dst instanceof BinderShortcut)) {
                    return;
                }

                DataSet source = (DataSet) src;

                BinderShortcut shortcut = (BinderShortcut) dst;

                if (source.getName().equals("shortcuts")) {
                    removeShortcut(shortcut);
                }
            }
        }
    };

    /**
     * Sends an event to the server tagged with this drawer's parent shortcut id, or 0 when the
     * drawer has no parent shortcut, and returns whatever event the server hands back.
     */
    protected ServerEvent callApplyEvent(
            Object binderType, ServerEvent e) throws RemoteException,
            ServerTemporaryOutException {

        int shortcutId = 0;

        BinderShortcut parentShortcut = getParentShortcut();

        if (parentShortcut != null) {
            shortcutId = parentShortcut.getShortcutId();
        }

        // we need get shortcutId for handlePersistence
        ConnectionToServer connection = ConnectionToServer.getConnection();

        e = connection.applyEvent(binderType, shortcutId, e);

        return e;

    }

    /**
     * Drawer has shortcuts that represent other binders.
     */
    public Drawer() {
        this("drawer");
    }

    /**
     * Claims an id and registers it before listening, so the drawer is in the static registry from
     * the moment it exists.
     */
    public Drawer(Object name) {
        super(name);
        id = getNewDrawerId(this);
        DataSet normal = getNormal();
        normal.addPropertyChangeListener(listener);
    }

    /**
     * Override no need to find clientBinder.
     */
    @Override
    public void initializeData() {
    }

    /**
     * Non-drawer shortcuts are ignored; drawer shortcuts are announced to ancestor drawers but not
     * to this one, which already saw the event.
     */
    protected void addShortcut(BinderShortcut shortcut) {
        if (shortcut instanceof DrawerShortcut) {
            DrawerShortcut dsc = (DrawerShortcut) shortcut;
            addDrawerShortcut(dsc, true);
        }
    }

    @Override
    public void saveDesktop(DesktopOutputStream sos) throws IOException {
        // The field order here must match the read order in loadDesktop: shortcut, id, then name.
        super.saveDesktop(sos);
        sos.writeObject(drawerShortcut);
        sos.writeInt(id);
        sos.writeObject(drawerName);
    }

    @Override
    public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        // Reattaches the transient listener, then replaces the id the constructor claimed with the
        // stored one.
        super.loadDesktop(sis);
        DataSet normal = getNormal();
        normal.addPropertyChangeListener(listener);
        drawerShortcut = (DrawerShortcut) sis.readObject();
        int lId = sis.readInt();
        // Example: this drawer was built with id 3, the stream holds 2, and another drawer owns 2.
        // Id 3 is released, 2 stays in busyId and goes to this drawer, and after sorting the other
        // drawer gets the smallest free id, here 3 again.
        synchronized (busyId) {
            busyId.remove(Integer.valueOf(id));
            drawers.remove(id);
            Drawer drawer = drawers.get(lId);
            if (drawer != null) {
                // drawer with lId already in use
                drawers.remove(lId);
                busyId.remove(Integer.valueOf(lId));
                busyId.add(lId);
                id = lId;
                // Sorting must precede getNewDrawerId, since its gap search assumes ascending
                // order.
                Collections.sort(busyId);
                getNewDrawerId(drawer);
            } else {
                busyId.add(lId);
                id = lId;
                Collections.sort(busyId);
            }
            drawers.put(lId, this);
        }
        drawerName = (String) sis.readObject();
    }

    /**
     * The call with dsc resolves to the public DrawerShortcut overload below, which deletes the
     * item on the server; it is not a recursive call.
     */
    protected void removeShortcut(BinderShortcut shortcut) {
        if (shortcut instanceof DrawerShortcut) {
            DrawerShortcut dsc = (DrawerShortcut) shortcut;
            removeShortcut(dsc);
            removeDrawerShortcut(dsc, true);
        }
    }

    /**
     * Walks up through this drawer's own shortcut to the drawer that contains it; each ancestor
     * fires DataRemoved on its normal set, while the drawer where the walk started does not.
     */
    private void removeDrawerShortcut(DrawerShortcut dsc, boolean firstCall) {
        if (drawerShortcut != null && drawerShortcut.getParent() != null) {
            Drawer drawer = (Drawer) drawerShortcut.getParent().getParent();
            drawer.removeDrawerShortcut(dsc, false);
        }
        if (!firstCall) {
            DataSet normal = getNormal();
            normal.firePropertyChange("DataRemoved", dsc, null);
        }
    }

    /**
     * Same upward walk as removeDrawerShortcut, with ancestors firing DataAdded.
     */
    private void addDrawerShortcut(DrawerShortcut dsc, boolean firstCall) {
        // for parent add only in normal set
        if (drawerShortcut != null && drawerShortcut.getParent() != null) {
            Drawer drawer = (Drawer) drawerShortcut.getParent().getParent();
            drawer.addDrawerShortcut(dsc, false);
        }
        if (!firstCall) {
            DataSet normal = getNormal();
            normal.firePropertyChange("DataAdded", null, dsc);
        }
    }

    /**
     * Get name of the folder.
     *
     * @return name of the folder.
     */
    public String getDrawerName() {
        return drawerName;
    }

    /**
     * Set name of the folder.
     *
     * @param s name of the folder.
     */
    public void setDrawerName(String s) {
        // Keeps the shortcut's description field in step with the name when a shortcut exists; an
        // unset shortcut picks up the name when getDrawerShortcut creates it.
        drawerName = s;
        if (drawerShortcut != null) {
            Data d = drawerShortcut.getData(DrawerShortcut.DESCRIPTION);
            d.tryToSetContent(s);
        }
    }

    /**
     * Add the data to the collection
     *
     * @param value the data to add
     */
    @Override
    public void addDataNormal(Data value) {
        // A Drawer is never stored directly; its shortcut is stored instead. Naming and insertion
        // share one lock so that two concurrent adds cannot take the same free name.
        synchronized (this) {
            if (value instanceof Drawer) {
                // drawer
                Drawer drawer = (Drawer) value;
                DrawerShortcut dsc = drawer.getDrawerShortcut();
                value = dsc;

            }
            value.setName(getFreeName());
            super.addDataNormal(value);
        }
        // The server call runs outside the lock, and only document shortcuts are sent; folder and
        // plain shortcuts stay local.
        if (value instanceof DrawerShortcut) {
            DrawerShortcut dsc = (DrawerShortcut) value;
            if (dsc.isDocument()) {
                sendShortcut((DrawerShortcut) value);
            }

        }
    }

    /**
     * Asks the server for the stored item keyed by user, drawer id and item name. When the reply
     * is consumed, its hex DOCUMENT text is decoded into dsc's buffer. Returns null if the server
     * did not consume the event or a shutdown, remote or temporary-outage error occurs.
     */
    public DrawerShortcut loadShortcut(DrawerShortcut dsc) {

        DataSet keys = new DataSet("keys");
        ConnectionToServer connection = ConnectionToServer.getConnection();

        Data d = new DataField(USER_ID, connection.getUserId());
        keys.addData(d);

        d = new DataField(DRAWER_ID, id);
        keys.addData(d);

        d = new DataField(ITEM_NAME, toString(dsc.getName()));
        keys.addData(d);

        ServerEvent event = new ServerEvent(keys, EventConstants.READ_REQUESTED);
        try {
            event = callApplyEvent(getName(), event);
            if (event == null || !event.isConsumed()) {
                return null;
            }
            DataSet newDoc = (DataSet) event.getSource();
            DataSet normal = (DataSet) newDoc.getData("normal");
            d = normal.getData(DOCUMENT);
            Object o = d.getContent();
            if (o != null) {
                byte[] b = memoToArray((String) o);
                dsc.setBuffer(b);
            }
            return dsc;
        } catch (ShutdownException ex) {
        } catch (RemoteException e1) {
            // A RemoteException caused by shutdown is treated like a direct ShutdownException and
            // not logged.
            if (!(e1.getCause() instanceof ShutdownException)) {
                Logger.getLogger(Drawer.class.getName()).log(Level.SEVERE, null, e1);
            }
        } catch (ServerTemporaryOutException e) {
        }

        return null;
    }

    /**
     * Deletes this drawer's items on the server by user and drawer id only, then repeats for every
     * nested folder drawer. Server errors are swallowed, so the local recursion always runs.
     */
    public void removeAll() {
        DataSet keys = new DataSet("keys");
        ConnectionToServer connection = ConnectionToServer.getConnection();

        Data d = new DataField(USER_ID, connection.getUserId());
        keys.addData(d);

        d = new DataField(DRAWER_ID, id);
        keys.addData(d);

        ServerEvent event = new ServerEvent(keys, 1025);
        try {
            callApplyEvent(getName(), event);
        } catch (RemoteException e1) {
        } catch (ServerTemporaryOutException e) {
        }
        DataSet normal = getNormal();

        for (int i = 0; i < normal.size(); i++) {
            d = normal.getDataAt(i);
            if (d instanceof DrawerShortcut) {
                DrawerShortcut dsc = (DrawerShortcut) d;
                if (dsc.getIsFolder()) {
                    Drawer drawer = dsc.getDrawer();
                    drawer.removeAll();
                }
            }
        }

    }

    public void removeShortcut(DrawerShortcut dsc) {
        DataSet keys = new DataSet("keys");
        ConnectionToServer connection = ConnectionToServer.getConnection();

        Data d = new DataField(USER_ID, connection.getUserId());
        keys.addData(d);

        d = new DataField(DRAWER_ID, id);
        keys.addData(d);

        d = new DataField(ITEM_NAME, toString(dsc.getName()));
        keys.addData(d);

        // Deletion is keyed by item name, so it relies on the unique names given by getFreeName.
        ServerEvent event = new ServerEvent(keys, EventConstants.DELETE_REQUESTED);
        try {
            callApplyEvent(getName(), event);
        } catch (RemoteException e1) {
            Logger.getLogger(Drawer.class.getName()).log(Level.WARNING, "RemoveShortcut : {0}", e1.toString());
        } catch (ServerTemporaryOutException e) {
        }
    }

    /**
     * The query DataSet is named after the drawer and carries "keys" plus a "normal" set holding
     * the gzip-serialized shortcut and the hex-encoded document buffer.
     */
    public void sendShortcut(DrawerShortcut dsc) {
        DataSet query = new DataSet(getName());
        DataSet keys = new DataSet("keys");
        
        query.addData(keys);
        ConnectionToServer connection = ConnectionToServer.getConnection();

        Data d = new DataField(USER_ID, connection.getUserId());
        keys.addData(d);

        d = new DataField(DRAWER_ID, id);
        keys.addData(d);

        d = new DataField(ITEM_NAME, toString(dsc.getName()));
        keys.addData(d);

        DataSet normal = new DataSet("normal");
        query.addData(normal);

        byte[] b = saveShortcut(dsc);

        d = new DataField(SHORTCUT, arrayToMemo(b));
        normal.addData(d);
        d = new DataField(DOCUMENT, arrayToMemo(dsc.getBuffer()));
        normal.addData(d);

        ServerEvent event = new ServerEvent(query, EventConstants.CREATE_PROCESSED);
        try {
            callApplyEvent(getName(), event);
        } catch (ShutdownException ex) {
        } catch (RemoteException e1) {
            if (!(e1.getCause() instanceof ShutdownException)) {
                Logger.getLogger(Drawer.class.getName()).log(Level.SEVERE, null, e1);
            }
        } catch (ServerTemporaryOutException e) {
        }
    }

    /**
     * Unlike sendShortcut, only the serialized shortcut is sent and the document content is left
     * untouched.
     */
    public void updateShortcut(DrawerShortcut dsc) {
        DataSet query = new DataSet(getName());
        DataSet keys = new DataSet("keys");
        
        query.addData(keys);
        ConnectionToServer connection = ConnectionToServer.getConnection();

        Data d = new DataField(USER_ID, connection.getUserId());
        keys.addData(d);

        d = new DataField(DRAWER_ID, id);
        keys.addData(d);

        d = new DataField(ITEM_NAME, toString(dsc.getName()));
        keys.addData(d);

        DataSet normal = new DataSet("normal");
        query.addData(normal);

        byte[] b = saveShortcut(dsc);

        d = new DataField(SHORTCUT, arrayToMemo(b));
        normal.addData(d);

        ServerEvent event = new ServerEvent(query, EventConstants.UPDATE_PROCESSED);
        try {
            callApplyEvent(getName(), event);
        } catch (ShutdownException ex) {
        } catch (RemoteException e1) {
            if (!(e1.getCause() instanceof ShutdownException)) {
                Logger.getLogger(Drawer.class.getName()).log(Level.SEVERE, null, e1);
            }
        } catch (ServerTemporaryOutException e) {
        }
    }

    /**
     * Produces two uppercase hex characters per byte, so the text is twice the array length, e.g.
     * {0x0A, 0xFF} becomes "0AFF".
     */
    private String arrayToMemo(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(hex(data[i]));
        }
        return sb.toString();
    }

    /**
     * Reverses arrayToMemo: each character pair is parsed as base 16 into one byte; any unparsable
     * pair aborts with null.
     */
    private byte[] memoToArray(String memo) {
        int len = memo.length();
        byte[] data = new byte[(len >> 1)];
        for (int i = 0; i < len; i += 2) {
            String hexPair = memo.substring(i, i + 2);
            try {
                int b = Integer.parseInt(hexPair, 16);
                data[(i >> 1)] = (byte) (b & 0xFF);
            } catch (NumberFormatException e) {
                Logger.getLogger(Drawer.class.getName()).log(Level.WARNING, "Error data in get saveDesktop");
                Logger.getLogger(Drawer.class.getName()).log(Level.SEVERE, null, e);
                return null;
            }
        }
        return data;
    }

    /**
     * Bytes arrive sign-extended, but only the two low nibbles are used. The low nibble is
     * computed first and appended last. Example: byte 0xAB is -85; the low nibble 11 gives 'B',
     * -85 >> 4 is -6, whose low nibble 10 gives 'A', result "AB".
     */
    private String hex(int value) {
        StringBuilder sb = new StringBuilder();
        String s;
        int nibble = value & 0x0F;
        value >>= 4;
        if (nibble < 10) {
            s = String.valueOf(nibble);
        } else {
            s = String.valueOf((char) (65 + (nibble - 10)));
        }
        nibble = value & 0x0F;
        
        if (nibble < 10) {
            sb.append(String.valueOf(nibble));
        } else {
            sb.append(String.valueOf((char) (65 + (nibble - 10))));
        }
        sb.append(s);
        return sb.toString();
    }

    /**
     * Serializes the shortcut with DesktopOutputStream, then gzips those bytes; returns null if
     * either step throws.
     */
    private byte[] saveShortcut(DrawerShortcut dsc) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DesktopOutputStream sos = new DesktopOutputStream(baos);
            sos.writeObject(dsc);
            // Closing before toByteArray flushes the serialized data into baos.
            sos.close();

            byte[] b = baos.toByteArray();

            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();

            BufferedOutputStream gZipOS = new BufferedOutputStream(new GZIPOutputStream(baos1));

            gZipOS.write(b, 0, b.length);

            // Closing finishes the gzip stream and writes its trailer; reading baos1 earlier would
            // give an incomplete archive.
            gZipOS.close();
            return baos1.toByteArray();
        } catch (IOException e) {
            Logger.getLogger(Drawer.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;

    }

    /**
     * Starts at a random long and counts upward until no entry in the normal set has that key, so
     * the returned Long is unused at the time of the call.
     */
    private synchronized Object getFreeName() {

        DataSet normal = getNormal();

        long pos = random.nextLong();
        Long o = pos;
        while (normal.getData(o) != null) {
            o++;
        }
        return o;

    }

    /**
     * Return true if folder is a part of other folder.
     *
     * @return true or false
     */
    public boolean isSubDrawer() {
        // Any parent makes this a sub-drawer; a parent that is not a DrawerShortcut is only
        // logged, not rejected.
        if (getParent() != null) {
            if (!(getParent() instanceof DrawerShortcut)) {
                Logger.getLogger(Drawer.class.getName()).log(Level.WARNING, "Customization error - folder not a part of folder.");
            }
            return true;

        }
        return false;
    }

    /**
     * Return true if folder is main folder of other drawers.
     *
     * @return true or false
     */
    public boolean isMainDrawer() {
        return !isSubDrawer();
    }

    /**
     * Finds the first position where busyId's value differs from its 1-based index and inserts the
     * id there, keeping the list sorted. Example: [1,2,4] gives 3 at index 2; [1,2] has no gap and
     * appends 3.
     */
    private static int getNewDrawerId(Drawer drawer) {
        synchronized (busyId) {
            int id = 1;
            boolean found = false;
            while (id - 1 < busyId.size()) {
                if (busyId.get(id - 1) != id) {
                    found = true;
                    break;
                }
                id++;
            }

            if (found) {
                busyId.add((id - 1), id);
            } else {
                busyId.add(id);
            }
            drawer.id = id;
            drawers.put(id, drawer);
            return id;
        }
    }

    public int getDrawerId() {
        return id;
    }

    /**
     * Create a shortcut this drawer.
     */
    public synchronized DrawerShortcut getDrawerShortcut() {
        // Created lazily under the object lock, so each drawer hands out one shortcut instance,
        // named from the drawer's name.
        if (drawerShortcut == null) {
            drawerShortcut = new DrawerShortcut(
                    toString(getName()),
                    this);
        }
        return drawerShortcut;
    }

    private String toString(Object val) {
        // Keeps server keys non-null by turning a null name into the text "null".
        return val == null ? "null" : val.toString();
    }
}
