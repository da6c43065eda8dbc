package so.kernel.core;

import java.io.IOException;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

/**
 * This is the Shortcut used by GCF
 *
 * @see DocumentInfo
 */
public class GCFBinderShortcut extends BinderShortcut {

    /**
     * The default serial UID
     */
    private static final long serialVersionUID = 8788089359362739730L;
    /**
     * A DocumentInfo
     */
    private DocumentInfo docInfo;

    /**
     * Empty constructor used by the instantiators.
     */
    public GCFBinderShortcut() {
        super();
    }

    /**
     * Creates a GCFBinderShortcut and sets all the values.
     *
     * @param fields a DataSet with the keys used to create this binderShortcut.
     * @param icon name of the icon associated with this shortcut.
     * @param description a description of the shortcut.
     */
    public GCFBinderShortcut(String binderName, Object className, String newBinderClass,
            String clientBinderClass, String visBinderClass, DataSet fields, String icon, String description) {
        super(binderName, className, newBinderClass, clientBinderClass, visBinderClass, fields, icon, description);
    }

    /**
     * Creates a GCFBinderShortcut and sets all the values.
     *
     * @param keys an array of keys used to create this binderShortcut.
     * @param icon name of the icon associated with this shortcut.
     * @param description a description of the shortcut.
     */
    public GCFBinderShortcut(String binderName, Object className, String newBinderClass,
            String clientBinderClass, String visBinderClass, DocumentKey[] keys, String icon, String description) {
        super(binderName, className, newBinderClass, clientBinderClass, visBinderClass, keys, icon, description);
    }

    public GCFBinderShortcut(String binderName, Object className, String newBinderClass,
            String clientBinderClass, String visBinderClass, DataSet fields, String icon, String description,
            int id, int parentId) {
        super(binderName, className, newBinderClass, clientBinderClass, visBinderClass, fields, icon, description, id, parentId);
    }

    public GCFBinderShortcut(String binderName, Object className, String newBinderClass, 
            String clientBinderClass, String visBinderClass, DocumentKey[] keys, String icon, 
            String description, int id, int parentId) {
        super(binderName, className, newBinderClass, clientBinderClass, visBinderClass, keys, icon, description, id, parentId);
    }

    public GCFBinderShortcut(String binderName, Object className, String newBinderClass, 
            String clientBinderClass, String visBinderClass, DataSet fields, String icon, 
            String description, int id, int parentId, DocumentInfo docInfo) {
        super(binderName, className, newBinderClass, clientBinderClass, visBinderClass, fields, icon, description, id, parentId);
        this.docInfo = docInfo;
    }

    public GCFBinderShortcut(String binderName, Object className, String newBinderClass, 
            String clientBinderClass, String visBinderClass, DocumentKey[] keys, String icon, 
            String description, int id, int parentId, DocumentInfo docInfo) {
        super(binderName, className, newBinderClass, clientBinderClass, visBinderClass, keys, icon, description, id, parentId);
        this.docInfo = docInfo;
    }

    public void setDocumentInfo(DocumentInfo info) {
        this.docInfo = info;
    }

    public DocumentInfo getDocumentInfo() {
        return docInfo;
    }

    /**
     * Saves the state of the GCFBinderShortcut and the DocumentInfo
     *
     * @param sos The DesktopOutputStream
     * @throws java.io.IOException
     */
    @Override
    public void saveDesktop(DesktopOutputStream sos) throws IOException {
        // The DocumentInfo is written after the state of the superclass, and loadDesktop reads it
        // back in that same order; the two must stay in step.
        super.saveDesktop(sos);
        // A null DocumentInfo is written as is and read back as null.
        sos.writeObject(docInfo);
    }

    /**
     * Loads the state of the GCFBinderShortcut and the DocumentInfo
     *
     * @param sis The DesktopInputStream
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     */
    @Override
    public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        super.loadDesktop(sis);
        // Reading the object after the superclass state matches the order used by saveDesktop.
        docInfo = (DocumentInfo) sis.readObject();
    }
}
