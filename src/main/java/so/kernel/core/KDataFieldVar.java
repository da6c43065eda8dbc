package so.kernel.core;

/**
 * The kernel's DataFieldVar: the current and last used facet, the last use, the linked-field flag and
 * the attached finder of one DataField.
 */
public class KDataFieldVar extends DataFieldVar {

    private VisualFacet<?> currentFacet;
    private VisualFacet<?> lastUsedFacet;
    private long lastUsage;
    private boolean linkedField;
    private AttachedFinderInfo attachedFinder;

    /** Showing help is the visual document's work; without one nothing is shown. */
    @Override
    protected void viewHelp(final DataField help) {
    }

    /** The first Document among the field's parents. */
    @Override
    protected Document findDocument(final DataField df) {
        for (DataSet ds = df.getParent(); ds != null; ds = ds.getParent()) {
            if (ds instanceof Document) {
                return (Document) ds;
            }
        }
        return null;
    }

    /** The first visual document (a VDInterface) above the field. */
    @Override
    protected VDInterface findVisualdDocument(final DataField df) {
        for (DataSet ds = df.getFather(); ds != null; ds = ds.getFather()) {
            if (ds instanceof VDInterface) {
                return (VDInterface) ds;
            }
        }
        return null;
    }

    @Override
    protected void setCurrentFacet(final VisualFacet<?> cf) {
        currentFacet = cf;
    }

    @Override
    protected VisualFacet<?> getCurrentFacet() {
        return currentFacet;
    }

    @Override
    protected void setLastUsedFacet(final VisualFacet<?> cf) {
        lastUsedFacet = cf;
    }

    @Override
    protected VisualFacet<?> getLastUsedFacet() {
        return lastUsedFacet;
    }

    @Override
    protected void use() {
        lastUsage = System.currentTimeMillis();
    }

    @Override
    protected long lastUsage() {
        return lastUsage;
    }

    @Override
    protected boolean isLinkedField() {
        return linkedField;
    }

    @Override
    protected void setLinkedField(final boolean linkedField) {
        this.linkedField = linkedField;
    }

    @Override
    protected void setAttachedFinder(final AttachedFinderInfo attachedFinder) {
        this.attachedFinder = attachedFinder;
    }

    @Override
    protected AttachedFinderInfo getAttachedFinder() {
        return attachedFinder;
    }
}
