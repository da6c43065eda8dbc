package so.kernel.core;

/**
 * This abstract class represent hidden private variables for the DataField
 * class
 *
 */
public abstract class DataFieldVar {

    /**
     * The constructor is protected to restrict instantiation to subclasses
     */
    protected DataFieldVar() {
    }

    /**
     * Implementations come from DataVarFactory.createDataFieldVar.
     */
    protected abstract void viewHelp(DataField help);

    protected abstract Document findDocument(DataField df);

    protected abstract VDInterface findVisualdDocument(DataField df);

    protected abstract void setCurrentFacet(VisualFacet<?> cf);

    protected abstract VisualFacet<?> getCurrentFacet();

    protected abstract void setLastUsedFacet(VisualFacet<?> cf);

    protected abstract VisualFacet<?> getLastUsedFacet();

    /**
     * Update the timestamp of last use of this DataField.
     *
     * @see #lastUsage()
     */
    protected abstract void use();

    /**
     * Return the timestamp of last use of this DataField.
     *
     * @see #use()
     */
    protected abstract long lastUsage();

    protected abstract boolean isLinkedField();

    protected abstract void setLinkedField(boolean linkedField);

    protected abstract void setAttachedFinder(AttachedFinderInfo attachedFinder);

    protected abstract AttachedFinderInfo getAttachedFinder();
}
