/*
 * Bundles a FinderInfo, a BinderShortcut and a ResultItem, set once at construction, into one
 * serializable attachment.
 */
package so.kernel.core.mail;

import java.io.Serializable;

import so.kernel.core.BinderShortcut;
import so.kernel.core.FinderInfo;
import so.kernel.core.search.ResultItem;

public class AttachedDocument implements AttachedObject, Serializable {

    private static final long serialVersionUID = -2380487043144353703L;
    private final BinderShortcut shortcut;
    private final ResultItem item;
    private final FinderInfo info;

    public AttachedDocument(FinderInfo info, BinderShortcut shortcut, ResultItem item) {
        this.info=info;
        this.shortcut = shortcut;
        this.item = item;
    }

    public BinderShortcut getShortcut() {
        return shortcut;
    }

    public ResultItem getItem() {
        return item;
    }

    public FinderInfo getFinderInfo() {
        return info;
    }

    public String getMime() {
        // Same string as AttachedDocuments uses, so a MIME check alone does not tell one document
        // from a group.
        return "soclass/document";
    }

    /**
     * Returns the attachment itself, so callers cast it to AttachedDocument to reach its three
     * parts.
     */
    public Object getObject() {
        return this;
    }
}
