/*
 * Keeps an operation's setup closed to public callers: every public setter, event adder, inserter
 * and remover it overrides from Operation throws UnsupportedOperationException. The id, the name
 * and the flag are fixed in the constructor, and getType reports 0. Subclasses and code in the
 * same package can still set the known IED flag, add events and set start and commit events
 * through the four methods ending in Protected. These call the super implementation directly, so
 * they reach Operation's code and skip the throwing overrides declared here. Setup therefore means
 * constructing the object and then calling those protected methods; any public mutator fails at
 * run time rather than at compile time.
 */
package so.kernel.core;

import so.i18n.IntlObj;
import so.kernel.core.notary.DocumentSignatureDescriptor;

/**
 * An operation used to import GCF Docs
 *
 */
public class ImportGCFOperation extends Operation {
    /**
     * Fixed serialization id; changing it stops previously serialized instances of this class from
     * being read back.
     */
    private static final long serialVersionUID = 8606404001914701412L;

    public ImportGCFOperation() {
        // The id constant, the name "ImportGCF" and the false flag are set only here; setID and
        // setHumanName throw below, so public callers cannot change them afterwards.
        super(IMPORT_GCF_OPERATION_ID, "ImportGCF", false);
    }

    @Override
    public int getType() {
        // Always 0 for this class; setType and addType throw, so callers cannot change the type it
        // reports.
        return 0;
    }

    /**
     * Calling through super runs Operation's implementation and so bypasses the override in this
     * class that throws.
     */
    protected void setKnownIEDProtected(boolean aKnownIED) {
        super.setKnownIED(aKnownIED);
    }

    protected AbstractOperation addEventIDProtected(int eventId) {
        // Adds one event by id with a null name, a null icon and index -1, handed straight to the
        // inherited insertEventID; every public addEventID and insertEventID overload here throws
        // instead.
        return super.insertEventID(Integer.valueOf(eventId), null, null, -1);
    }

    protected void setStartEventProtected(int eventId) {
        super.setStartEvent(Integer.valueOf(eventId));
    }

    protected void setCommitEventsProtected(int eventId) {
        // Sets a single commit event id through the inherited setCommitEvent; the public
        // addCommitEvents, which takes an array of ids, throws.
        super.setCommitEvent(Integer.valueOf(eventId));
    }

    @Override
    public void setKnownIED(boolean aKnownIED) {
        // Refused for public callers; setKnownIEDProtected reaches the inherited setter instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setID(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setHumanName(IntlObj name) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each addEventID form throws, whether the event comes as an int, an Integer or a KernelEvent
     * and with or without a name and an icon; events go in through addEventIDProtected.
     */
    @Override
    public AbstractOperation addEventID(int eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addEventID(int eventId, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addEventID(int eventId, String name, String icon) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addEventID(Integer eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addEventID(Integer eventId, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addEventID(Integer eventId, String name, String icon) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addEventID(KernelEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addEventID(KernelEvent event, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addEventID(KernelEvent event, String name, String icon) {
        throw new UnsupportedOperationException();
    }

    /**
     * Positional insertion is refused in every form as well, so outside code cannot place an event
     * at a chosen index.
     */
    @Override
    public AbstractOperation insertEventID(int eventId, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertEventID(int eventId, String name, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertEventID(int eventId, String name, String icon, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertEventID(Integer eventId, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertEventID(Integer eventId, String name, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertEventID(Integer eventId, String name, String icon, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertEventID(KernelEvent event, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertEventID(KernelEvent event, String name, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertEventID(KernelEvent event, String name, String icon, int index) {
        throw new UnsupportedOperationException();
    }

    /**
     * Both start event setters throw; setStartEventProtected boxes its int with Integer.valueOf
     * and calls the inherited Integer form.
     */
    @Override
    public void setStartEvent(int eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setStartEvent(Integer eventId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike the start and commit events, the rollback event has no protected counterpart in this
     * class, so neither setter can be reached through it.
     */
    @Override
    public void setRollbackEvent(int eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRollbackEvent(Integer eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCommitEvent(int eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCommitEvent(Integer eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addCommitEvents(int[] id) {
        throw new UnsupportedOperationException();
    }

    /**
     * The ULA flag, the type and the signature settings are refused in the same way as the event
     * setters.
     */
    @Override
    public void setEnableULA(boolean flag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setType(int type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addType(int type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSignature(DocumentSignatureDescriptor document) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSignatureRequired(boolean required) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removal by id or by event throws, so events added through the protected path cannot be taken
     * out by public callers.
     */
    @Override
    public AbstractOperation removeEvent(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation removeEvent(KernelEvent event) {
        throw new UnsupportedOperationException();
    }

    /**
     * Visible events cannot be added publicly in any form, including the ones with an IntlObj
     * human name, and this class offers no protected path for them.
     */
    @Override
    public AbstractOperation addVisibleEventID(int eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(int eventId, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(int eventId, String name, String icon) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(int eventId, String name, IntlObj humanName, String icon) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(Integer eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(Integer eventId, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(Integer eventId, String name, String icon) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(Integer eventId, String name, IntlObj humanName, String icon) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(KernelEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(KernelEvent event, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(KernelEvent event, String name, String icon) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation addVisibleEventID(KernelEvent event, String name, IntlObj humanName, String icon) {
        throw new UnsupportedOperationException();
    }

    /**
     * Inserting a visible event at an index is refused for every overload too.
     */
    @Override
    public AbstractOperation insertVisibleEventID(int eventId, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertVisibleEventID(int eventId, String name, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertVisibleEventID(int eventId, String name, String icon, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertVisibleEventID(Integer eventId, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertVisibleEventID(Integer eventId, String name, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertVisibleEventID(Integer eventId, String name, IntlObj humanName, String icon, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertVisibleEventID(KernelEvent event, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertVisibleEventID(KernelEvent event, String name, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractOperation insertVisibleEventID(KernelEvent event, String name, String icon, int index) {
        throw new UnsupportedOperationException();
    }
}
