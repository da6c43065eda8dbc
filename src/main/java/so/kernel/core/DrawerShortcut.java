package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * This shortcut binds two objects the Folder and the FolderShortcut.
 *
 */
public class DrawerShortcut extends BinderShortcut {

    /**
     * Description constant.
     */
    public static final String DESCRIPTION = "description";
    private static final long serialVersionUID = 8618145023255870675L;

    /**
     * Create an empty shortcut.
     */
    public DrawerShortcut() {
    }

    /**
     * Create a shortcut with name for a shortcut.
     *
     * @param name is this shortcut's name
     * @param shortcut shortcut to a binder
     */
    public DrawerShortcut(String name, BinderShortcut shortcut) {
        this(name, shortcut, -1);
    }

    /**
     * Create a shortcut with name for a shortcut.
     *
     * @param name is this shortcut's name
     * @param shortcut shortcut to a binder
     * @param action is the operation for this shortcut
     */
    public DrawerShortcut(String name, BinderShortcut shortcut, int action) {
        // Copies the target binder's class data and a clone of its keys. The "isShortcut" field is
        // a flag: only its presence is checked.
        super(name,
                shortcut.getValue("binderName"),
                (String) shortcut.getValue("binderClass"),
                (String) shortcut.getValue("clientBinderClass"),
                (String) shortcut.getValue("visualBinderClass"),
                (DataSet) shortcut.getKeys().clone(),
                (String) shortcut.getValue("icon"),
                (String) shortcut.getValue(DESCRIPTION));
        Data d = new DataField("action");
        d.tryToSetContent(action);
        addData(d);
        d = new DataField("isShortcut");
        addData(d);
    }

    /**
     * Create a shortcut with name for document.
     *
     * @param name is this shortcut's name
     * @param document the document this shortcut points to
     */
    public DrawerShortcut(String name, Document document) {
        // Takes the binder classes and icon from the document's parent shortcut, so that parent
        // shortcut must not be null. The "isDocument" flag makes Drawer.addDataNormal upload the
        // document.
        super(name,
                document.getName(),
                (String) document.getParentShortcut().getValue("binderClass"),
                (String) document.getParentShortcut().getValue("clientBinderClass"),
                (String) document.getParentShortcut().getValue("visualBinderClass"),
                (DataSet) document.getData("keys").clone(),
                (String) document.getParentShortcut().getValue("icon"),
                document.getDescription());
        Data d = new DataField("action");
        d.tryToSetContent(document.getStartedOperation());
        addData(d);
        d = new DataField("isDocument");
        addData(d);
    }

    /**
     * The drawer object itself is stored under "drawer" for getDrawer. The "isFolder" field is a
     * flag that is checked only for presence.
     */
    public DrawerShortcut(String name, Drawer drawer) {
        super(
                name,
                drawer.getName(),
                drawer.getClass().getName(),
                "so.kernel.client.ClientDrawer",
                "so.kernel.client.VisualDrawer",
                (DataSet) drawer.getKeys().clone(),
                "",
                drawer.getDrawerName());
        Data d = new DataField("isFolder");
        addData(d);
        Data ds = new Data("drawer");
        ds.tryToSetContent(drawer);
        addData(ds);
    }

    @Override
    public boolean isFolder() {
        return getIsFolder();
    }

    public Drawer getDrawer() {
        return (Drawer) getValue("drawer");
    }

    public boolean getIsFolder() {
        if (getData("isFolder") != null) {
            return true;
        }
        return false;
    }

    public boolean isDocument() {
        if (getData("isDocument") != null) {
            return true;
        }
        return false;
    }

    public boolean isShortcut() {
        if (getData("isShortcut") != null) {
            return true;
        }
        return false;
    }

    /*
     data for document
     */
    private transient byte[] buffer;

    /**
     * Copied on the way in and on the way out, so callers never share the stored array.
     */
    public void setBuffer(byte[] b) {
        buffer = b != null ? b.clone() : null;
    }

    public byte[] getBuffer() {
        return buffer != null ? buffer.clone() : null;
    }

    /**
     * The buffer is transient and is cleared after deserialisation; the document has to be loaded
     * again through Drawer.loadShortcut.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        buffer = null;
    }
}
