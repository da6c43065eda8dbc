package so.kernel.core;

import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import so.i18n.IntlObj;
import so.i18n.Translator;
import so.kernel.Util;
import so.kernel.core.persistence.ComparisonType;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.DebugOutput;

/**
 * Reprezentuje obecne polozku v nejakem dokumentu (<code>Document</code>). To jestli
 * je polozka integer, real, string nebo obecn√Ω Object urcuji jednotlive fasety (<code>Facet</code>).
 *
 */
public class DataField extends Data implements MessageDestination {
    /** Cislo verze, nesmi se zmenit. */
    private static final long serialVersionUID = 7002552181961013118L;
    /**
     * {@code DATA_FIELD_DESKTOP_VERSION} je cislo verze pouzite v metode
     * {@link #saveDesktop} a {@link #loadDesktop}.
     */
    private static final int DATA_FIELD_DESKTOP_VERSION = 3;
    /** Jmeno property, kterou se pripadne vystreli zmena stavu zpravy. */
    public static final String MESSAGE_STATUS_PROPERTY = "message status";
    //------------------
    /** Jmeno property, kterou je signalizovano zavolani metody {@link #jumpHere}. */
    public static final String ELF_JUMP_HERE = "ElfJumpHere";

    /** Promenna cast polozky, vytvari se az pri prvnim pouziti. */
    private transient volatile DataFieldVar var = null;
    private static final AtomicReferenceFieldUpdater<DataField, DataFieldVar> VAR_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(DataField.class, DataFieldVar.class, "var");
    private int status = Message.NOTHING;
/** Pocet pouziti teto polozky jako cile mazani zprav. */
    private transient int countClearDest = 0;
    private static final String MSG_SET_ORIGINAL_CONTENT = "Can not set original content";

    //------------------------------------------------------------------------------
    /**
     * Konstruktor politky bez pocatecniho obsahu a s prazdnym jmenem
     */
    public DataField() {
        this("", null);
    }


    //------------------------------------------------------------------------------
    /**
     * Vytvori polozku dokumentu <code>Document</code> s danym jmenem.
     *
     * @param name jmeno polozky. Muze byt jakehokoliv typu. Je volan jeho toString()
     */
    public DataField(Object name) {
        this(name, null);
    }




    //------------------------------------------------------------------------------
    /**
     * Vytvori polozku <code>DataField</code> s danym jmenem a obsahem.
     *
     */
    public DataField(Object name, Object content) {
        // A null content leaves the field empty, and the error status is not set to UNKNOWN. The
        // primitive constructors always store a value and mark it UNKNOWN for verification.
        super(name);
        if (content != null) {
            boolean b = tryToSetOriginalContent(content);
            assert b : MSG_SET_ORIGINAL_CONTENT;
            setErrorStatus(ErrorStatus.UNKNOWN);
        }
    }

    //------------------------------------------------------------------------------
    /**
     * Konstruktor pro <code>boolean</code> datafield
     */
    public DataField(Object name, boolean content) {
        super(name);
        boolean b = tryToSetOriginalContent(content);
        assert b : MSG_SET_ORIGINAL_CONTENT;
        setErrorStatus(ErrorStatus.UNKNOWN);
    }

    //------------------------------------------------------------------------------
    /**
     * Konstruktor pro <code>byte</code> datafield
     */
    public DataField(Object name, byte content) {
        super(name);
        boolean b = tryToSetOriginalContent(content);
        assert b : MSG_SET_ORIGINAL_CONTENT;
        setErrorStatus(ErrorStatus.UNKNOWN);
    }

    //------------------------------------------------------------------------------
    /**
     * Konstruktor pro <code>short</code> datafield
     */
    public DataField(Object name, short content) {
        super(name);
        boolean b = tryToSetOriginalContent(content);
        assert b : MSG_SET_ORIGINAL_CONTENT;
        setErrorStatus(ErrorStatus.UNKNOWN);
    }

    //------------------------------------------------------------------------------
    /**
     * Konstruktor pro <code>int</code> datafield
     */
    public DataField(Object name, int content) {
        super(name);
        boolean b = tryToSetOriginalContent(content);
        assert b : MSG_SET_ORIGINAL_CONTENT;
        setErrorStatus(ErrorStatus.UNKNOWN);
    }

    //------------------------------------------------------------------------------
    /**
     * Konstruktor pro <code>long</code> datafield.
     */
    public DataField(Object name, long content) {
        super(name);
        boolean b = tryToSetOriginalContent(content);
        assert b : MSG_SET_ORIGINAL_CONTENT;
        setErrorStatus(ErrorStatus.UNKNOWN);
    }

    //------------------------------------------------------------------------------
    /**
     * Konstruktor pro <code>float</code> datafield.
     */
    public DataField(Object name, float content) {
        super(name);
        boolean b = tryToSetOriginalContent(content);
        assert b : MSG_SET_ORIGINAL_CONTENT;
        setErrorStatus(ErrorStatus.UNKNOWN);
    }

    //------------------------------------------------------------------------------
    /**
     * Konstruktor pro <code>double</code> datafield.
     */
    public DataField(Object name, double content) {
        super(name);
        boolean b = tryToSetOriginalContent(content);
        assert b : MSG_SET_ORIGINAL_CONTENT;
        setErrorStatus(ErrorStatus.UNKNOWN);
    }

    //------------------------------------------------------------------------------


    /** Vraci <code>var</code> objektu {@code DataField}, nebo ho vytvori. */
    private DataFieldVar getVar() {
        if (var == null) {
            // Nastavi se atomicky, jen pokud ho mezitim nevytvoril nikdo jiny.
            VAR_UPDATER.compareAndSet(this, null, DataVarFactory.createDataFieldVar(this));
        }
        return var;
    }

    /**
     * Nastavi obsah DataField a navic oznami, v jake sekci doslo ke zmene
     * obsahu (zvolenamu faceta). Ta v dane udalosti zustava.
     *
     * Musi by synchronizovani, aby najednou fasety mohly jen jedna pres druhou
     * budit zmenu a proto je jeji volani zde obaleno.
     *
     *
     */
    public synchronized void setContent(VisualFacet<?> f, Object value) throws PropertyVetoException {
        canModified();
        if (getCurrentFacet() == null) {
            // The content is changed only when the new value differs under equals, with null
            // handled explicitly. An equal value only triggers verification while the error status
            // is still UNKNOWN.
            if (
                (
                    (content != null && !content.equals(value)) || (
                        content == null && value != null
                    )
                )
            ) {
                // Prazdna polozka nastavovana na vychozi hodnotu fasety se nemeni,
                // jen se pripadne overi.
                Object defaultValue = f.defaultValue();

                // An empty field being set to the facet's default value is treated as no change.
                // For example, null content with a default of 0 and value 0 stores nothing and
                // fires no change, and only verifies if the status is still UNKNOWN.
                if ( content == null && defaultValue != null) {

                    if (defaultValue.equals(value)) {

                        if (getErrorStatus() == ErrorStatus.UNKNOWN){
                            dataVerify();
                        }

                        return;
                    }
                }
                // getVar() guarantees that var exists, so the following direct uses of var cannot
                // be null. The last used facet and the usage time are recorded even if the
                // superclass then vetoes the value.
                getVar().setCurrentFacet(f);
                var.setLastUsedFacet(f);
                var.use();
                try {
                    super.setContent(value);
                } finally {
                    var.setCurrentFacet(null);
                }
            } else {

                if (getErrorStatus() == ErrorStatus.UNKNOWN){
                    dataVerify();
                }
            }
        }
    }

//------------------------------------------------------------------------------

    /**
     * Nastavuje help polozky
     * @param url pozice helpu
     */
    public void setHelp(String url) {
        canModified();
        if (logLevel >= 10) {
            DebugOutput.print(">>> DataField.setHelp(\"" + url + "\")");
        }
        VDInterface vd = getVisualDocument();
        if (vd != null) {
            vd.setHelp(this, url);
        }
    }

    //------------------------------------------------------------------------------

    /**
     * Zobrazi help. Pokud neni nastaven nic se neprovede
     */
    public void viewHelp() {
        if (logLevel >= 10) {
            DebugOutput.print(">>> DataField.viewHelp()");
        }
        getVar().viewHelp(this);
    }

    //------------------------------------------------------------------------------

    public VisualFacet<?> firstFacet() {
        for (int i = 0; i < countRules(); i++) {
            RuleInterface result = getRuleAt(i);
            if (result instanceof VisualFacet) {
                return (VisualFacet<?>) result;
            }
        }
        return null;
    }
    protected void setLastUsedFacet(VisualFacet<?> f) {
        canModified();
        getVar().setLastUsedFacet(f);
    }
    /**
     * Vraci posledni pouzitou fasetu na tomto DataFieldu. Pokud
     * zadna neexistuje vraci prvni nalezenou. Pokud ani ta neexistuje vraci <code>null</code>.
     *
     */
    public VisualFacet<?> getLastUsedFacet() {
        VisualFacet<?> rval = null;
        if (var != null) {
            rval = var.getLastUsedFacet();
        }
        if (rval == null) {
            rval = firstFacet();
        }
        return rval;
    }
    /** Vraci posledni pouzitou fasetu bez nahrady prvni fasetou, pripadne <code>null</code>. */
    /*package*/  VisualFacet<?> getLastUsedFacetUnsafe() {
        if (var != null) {
            return var.getLastUsedFacet();
        } else {
            return null;
        }
    }

    public VisualFacet<?> getCurrentFacet() {
        if (var != null) {
            return var.getCurrentFacet();
        } else {
            return null;
        }
    }


    /**
     * A document missing from the superclass is looked up through the var, which is created if
     * needed.
     */
    public Document getDocument() {
        Document doc = super.getDocument();
        if (doc == null) {
            doc = getVar().findDocument(this);
        }
        return doc;
    }

    public VDInterface getVisualDocument() {
        return getVar().findVisualdDocument(this);
    }

    void applyEventWithoutTwins(KernelEvent e) {
        super.applyEvent(e);
    }

    public MessageDestination shadow() {
        return new Shadow();
    }

    /**
     * A field with twins but without any visual facet delegates to the first twin that has one, so
     * messages land on a field that can be shown. Without twins, or when this field has a facet,
     * the field itself is the source.
     */
    public MessageDestination getShadowSource() {
        DataField source = this;
        Iterator<Data> iter = source.twins();
        if ((iter.hasNext()) && (source.firstFacet() == null)) {
            while (iter.hasNext()) {
                Data d = iter.next();
                if (d instanceof DataField) {
                    DataField df = (DataField) d;
                    if (df.firstFacet() != null) {
                        return df;
                    }
                }
            }
        }
        return source;
    }

    /**
     * When searchingFor resolves to one of this field's twins, that twin is returned. Otherwise
     * this field is returned, or, if no DataField can be found, the plain shadow source is
     * returned.
     */
    public MessageDestination getShadowSource(MessageDestination searchingFor) {
        DataField target = null;
        if (!(searchingFor instanceof DataField)) {
            searchingFor = searchingFor.getShadowSource();
        }
        if (searchingFor instanceof DataField) {
            target = (DataField) searchingFor;
        }
        if (target == null) {
            return getShadowSource();
        }

        DataField source = this;
        Iterator it = source.twins();
        while (it.hasNext()) {
            if (it.next() == target) {
                return target;
            }
        }
        return source;
    }

    /**
     * A field holds a destination when that destination, looked up against this field, resolves to
     * this very instance.
     */
    public boolean hasDestination(MessageDestination me) {
        return this == me.getShadowSource(this);
    }

    //------------------------------------------------------------------------------
    /**
     * Maze postupne vsechny zpravy, ktere byly nastaveny z <code>Visual Facet</code> tohoto
     * <code>DataField</code>
     */
    public void clearMessages(KernelEvent e) {
        // After the first clearing pass, the second pass runs only when the event has become
        // inactive.
        Document doc = getDocument();
        if (doc != null) {
            doc.clearMessages0(this, e);
            if (!e.isActive()) {
                doc.clearMessages1(e);
            }
        }
    }
//------------------------------------------------------------------------------

    public void jump() {
        jumpHere();
    }

    /**
     * The jump property is fired even when no facet exists to take the jump. It goes from 0 to 1
     * on every call so that listeners always see a change.
     */
    public void jumpHere() {
        firePropertyChange(ELF_JUMP_HERE, 0, 1);
        VisualFacet<?> facet = getLastUsedFacet();
        if (facet != null) {
            facet.jump();
        }
    }

    //------------------------------------------------------------------------------

    public void messageTypeChanged(int status) {
        if (logLevel >= 10) {
            Logger.getLogger(DataField.class.getName()).log(Level.FINE, "{0} status changed to {1}", new Object[]{getName(), status});
        }
        initListeners();
        // The property change is fired with the old status before the field is overwritten, so
        // listeners receive both the old and new values.
        firePropertyChange(MESSAGE_STATUS_PROPERTY, this.status, status);
        this.status = status;

        if (status == Message.ERROR) {
            setErrorStatus(ErrorStatus.ERROR);
        } else {
            setErrorStatus(ErrorStatus.CORRECT);
        }
    }

    /**
     * Returns 0 for a field that has never been used, so any used destination ranks above it.
     */
    public long myLastUsage() {
        if (var != null) {
            return var.lastUsage();
        } else {
            return 0;
        }
    }

    /** Zmeni pro vsechny visual facety zmeni jejich tool tips. */
    private void updateToolTip(String toolTip) {
        for (int i = 0; i < countRules(); i++) {
            RuleInterface result = getRuleAt(i);
            if (result instanceof VisualFacet) {
                Component c = ((VisualFacet<?>) result).getComponent();
                if (c instanceof JComponent) {
                    ((JComponent) c).setToolTipText(toolTip);
                }
            }
        }
    }

    /**
     * The tool tips follow the plain string only when no untranslated IntlObj name is set, so an
     * existing IntlObj name keeps its tooltip.
     */
    public void setHumanName(String humanName) {
        super.setHumanName(humanName);
        IntlObj intl = getNoTranslateHumanName();
        if (intl == null) {
            updateToolTip(humanName);
        }
    }

    public void setHumanName(IntlObj humanName) {
        super.setHumanName(humanName);
        updateToolTip(humanName.toString());
    }

    /**
     * An untranslated IntlObj name, when present, takes precedence over the superclass's human
     * name.
     */
    public String getHumanName() {
        IntlObj intl = super.getNoTranslateHumanName();
        if (intl == null) {
            return super.getHumanName();
        } else {
            return intl.toString();
        }
    }

//******************************************************************************
////////////////////////////////////////////////////////////////////////////////
// Metody, ktere musi MessageDestination jen prejimam

    /**
     * Pripoji krome aktualni dest inacainou. Vraci MessageDestination, ve kterem je atechovana nova.
     * */
    public MessageDestination attach(MessageDestination m) {
        canModified();
        MessageDestination rval = this;
        if (m.getShadowSource() != this) {
            rval = shadow();
            rval.attach(m);
        }
        return rval;
    }

    /**
     * Vraci pole s jedinym cilem, timto polem.
     */
    public MessageDestination[] getAllDestinations() {
        return new MessageDestination[]{this};
    }

    public int getStatus() {
        return status;
    }

    /**
     * Nastavi obsah tohoto fieldu na null.
     */
    public void setContentNull() throws PropertyVetoException {
        setContent(null);
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako boolean,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setContent(boolean x) throws PropertyVetoException {
        setContent(Boolean.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako byte,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setContent(byte x) throws PropertyVetoException {
        setContent(Byte.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako short,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setContent(short x) throws PropertyVetoException {
        setContent(Short.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako integer,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setContent(int x) throws PropertyVetoException {
        setContent(Integer.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako long,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setContent(long x) throws PropertyVetoException {
        setContent(Long.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako float,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setContent(float x) throws PropertyVetoException {
        setContent(Float.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako double,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setContent(double x) throws PropertyVetoException {
        setContent(Double.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na null.
     */
    public void setOriginalContentNull() throws PropertyVetoException {
        setOriginalContent(null);
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako boolean,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setOriginalContent(boolean x) throws PropertyVetoException {
        setOriginalContent(Boolean.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako byte,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setOriginalContent(byte x) throws PropertyVetoException {
        setOriginalContent(Byte.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako short,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setOriginalContent(short x) throws PropertyVetoException {
        setOriginalContent(Short.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako integer,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setOriginalContent(int x) throws PropertyVetoException {
        setOriginalContent(Integer.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako long,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setOriginalContent(long x) throws PropertyVetoException {
        setOriginalContent(Long.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako float,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setOriginalContent(float x) throws PropertyVetoException {
        setOriginalContent(Float.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x pretypovanou na Object. Vstup je deklarovan jako double,
     * protoze hodnota se uklada vzdy jako objekt.
     */
    public void setOriginalContent(double x) throws PropertyVetoException {
        setOriginalContent(Double.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na null. Vraci priznak vysledku zmeny.
     */
    public boolean tryToSetContentNull() {
        return tryToSetContent((Object) null);
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public boolean tryToSetContent(boolean x) {
        return tryToSetContent(Boolean.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public boolean tryToSetContent(byte x) {
        return tryToSetContent(Byte.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public boolean tryToSetContent(short x) {
        return tryToSetContent(Short.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public boolean tryToSetContent(int x) {
        return tryToSetContent(Integer.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public boolean tryToSetContent(long x) {
        return tryToSetContent(Long.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public boolean tryToSetContent(float x) {
        return tryToSetContent(Float.valueOf(x));
    }

    /**
     * Nastavi obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public boolean tryToSetContent(double x) {
        return tryToSetContent(Double.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na null. Vraci priznak vysledku zmeny.
     */
    public final boolean tryToSetOriginalContentNull() {
        return tryToSetOriginalContent((Object) null);
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public final boolean tryToSetOriginalContent(boolean x) {
        return tryToSetOriginalContent(Boolean.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public final boolean tryToSetOriginalContent(byte x) {
        return tryToSetOriginalContent(Byte.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public final boolean tryToSetOriginalContent(short x) {
        return tryToSetOriginalContent(Short.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public final boolean tryToSetOriginalContent(int x) {
        return tryToSetOriginalContent(Integer.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public final boolean tryToSetOriginalContent(long x) {
        return tryToSetOriginalContent(Long.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public final boolean tryToSetOriginalContent(float x) {
        return tryToSetOriginalContent(Float.valueOf(x));
    }

    /**
     * Nastavi puvodni obsah tohoto fieldu na hodnotu x. Vraci priznak vysledku zmeny.
     */
    public final boolean tryToSetOriginalContent(double x) {
        return tryToSetOriginalContent(Double.valueOf(x));
    }



    //------------------------------------------------------------------------------

    public Boolean getContentBoolean() {
        Object obj = getContent();
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj != null) {
            return Boolean.valueOf(obj.toString());
        }
        return null;
    }

    //------------------------------------------------------------------------------
    /**
     * provede pouze konverzi se zkracenim
     */
    public Byte getContentByte() {
        Object obj = getContent();
        if (obj instanceof Byte) {
            return (Byte) obj;
        }
        if (obj instanceof Number) {
            Number number = (Number) obj;
            return number.byteValue();
        }
        return null;
    }

    //------------------------------------------------------------------------------
    /**
     * * provede pouze konverzi se zkracenim
     */
    public Short getContentShort() {
        Object obj = getContent();
        if (obj instanceof Short) {
            return (Short) obj;
        }
        if (obj instanceof Number) {
            Number number = (Number) obj;
            return number.shortValue();
        }
        return null;
    }

    //------------------------------------------------------------------------------
    /**
     * provede pouze konverzi se zkracenim
     */
    public Integer getContentInteger() {
        Object obj = getContent();
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        if (obj instanceof Number) {
            Number number = (Number) obj;
            return number.intValue();
        }
        return null;
    }

    public Long getContentLong() {
        Object obj = getContent();
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Number) {
            Number number = (Number) obj;
            return number.longValue();
        }
        return null;
    }

    //------------------------------------------------------------------------------
    /**
     * provede pouze konverzi se zkracenim
     */
    public Float getContentFloat() {
        Object obj = getContent();
        if (obj instanceof Float) {
            return (Float) obj;
        }
        if (obj instanceof Number) {
            Number number = (Number) obj;
            return number.floatValue();
        }
        return null;
    }

    //------------------------------------------------------------------------------
    /**
     * provede pouze konverzi se zkracenim
     */
    public Double getContentDouble() {
        Object obj = getContent();
        if (obj instanceof Double) {
            return (Double) obj;
        }
        if (obj instanceof Number) {
            Number number = (Number) obj;
            return number.doubleValue();
        }
        return null;
    }

    //------------------------------------------------------------------------------
    /**
     * provede pouze konverzi na String pomoci toString(). Pokud je obsah null, vraci null.
     */
    public String getContentString() {
        Object obj = getContent();
        return (obj != null) ? obj.toString() : null;
    }

    //------------------------------------------------------------------------------
    /**
     * Vraci obsah, pokud je to <code>Number</code>, jinak null.
     */
    public Number getContentNumber() {
        Object obj = getContent();
        if (obj instanceof Number){
            return (Number) obj;
        }
        return null;
    }

    public BigDecimal getBigDecimal() {
        Object obj = getContent();
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof BigInteger) {
            return new BigDecimal((BigInteger) obj);
        }
        if (obj instanceof Number) {
            // Non-BigInteger numbers go through double, so the result carries the exact binary
            // value. For example, a Float of 0.1f does not become exactly 0.1, and large longs may
            // lose digits.
            return new BigDecimal(((Number) obj).doubleValue());
        }
        return null;
    }

    public BigDecimal getBigDecimal(BigDecimal defaultValue) {
        BigDecimal rslt = getBigDecimal();
        if (rslt == null) {
            rslt = defaultValue;
        }
        return rslt;
    }

    public BigDecimal getBigDecimal(double defaultValue){
        // new BigDecimal(double) keeps the exact binary value, so a default of 0.1 is not exactly
        // 0.1.
        return getBigDecimal(new BigDecimal(defaultValue));
    }

    //------------------------------------------------------------------------------
    /**
     * pokud je obsah null, hazi vyjimku IllegalStateException
     */
    public boolean getBoolean() {
        Boolean b = getContentBoolean();
        if (b == null) {
            throw new IllegalStateException("The field is null or is not boolean!" + toString());
        }
        return b.booleanValue();
    }

    /**
     * Content that is not a Number throws, even a numeric string. Numbers are narrowed without
     * range checks.
     */
    public byte getByte() {
        Number b = getContentNumber();
        if (b == null) {
            throw new IllegalStateException("The field is null or is not number!" + toString());
        }
        return b.byteValue();
    }

    public short getShort() {
        Number b = getContentNumber();
        if (b == null) {
            throw new IllegalStateException("The field is null or is not number!" + toString());
        }
        return b.shortValue();
    }

    public int getInt() {
        Number b = getContentNumber();
        if (b == null) {
            throw new IllegalStateException("The field is null or is not number!" + toString());
        }
        return b.intValue();
    }

    public long getLong() {
        Number b = getContentNumber();
        if (b == null) {
            throw new IllegalStateException("The field is null or is not number!" + toString());
        }
        return b.longValue();
    }

    //------------------------------------------------------------------------------

    /**
     * pokud toto data nevraci cislo, hazi vyjimku IllegalStateException
     */
    public float getFloat() {
        Number b = getContentNumber();
        if (b == null) {
            throw new IllegalStateException("The field is null or is not number!" + toString());
        }
        return b.floatValue();
    }

    //------------------------------------------------------------------------------
    /**
     * pokud toto data nevraci cislo, hazi vyjimku IllegalStateException
     */
    public double getDouble() {
        Number b = getContentNumber();
        if (b == null) {
            throw new IllegalStateException("The field is null or is not number!" + toString());
        }
        return b.doubleValue();
    }

    //------------------------------------------------------------------------------
    /**
     * pokud je obsah null, hazi vyjimku IllegalStateException
     */
    public String getString() {
        String value = getContentString();
        if (value == null) {
            throw new IllegalStateException("The field is null or is not a String.");
        }
        return value;
    }

    //------------------------------------------------------------------------------
    /**
     * Pokud je obsah null, vraci <code>defaultValue</code>
     */
    public boolean getBoolean(boolean defaultValue) {
        Boolean b = getContentBoolean();
        return (b != null) ? b.booleanValue() : defaultValue;
    }

    /**
     * Pokud toto neni <code>Number</code> vraci <code>defaultValue</code>
     */
    public byte getByte(byte defaultValue) {
        Number b = getContentNumber();
        return (b != null) ? b.byteValue() : defaultValue;
    }

    /**
     * Pokud toto neni <code>Number</code> vraci <code>defaultValue</code>
     */
    public short getShort(short defaultValue) {
        Number b = getContentNumber();
        return (b != null) ? b.shortValue() : defaultValue;
    }

    /**
     * Pokud toto neni <code>Number</code> vraci <code>defaultValue</code>
     */
    public int getInt(int defaultValue) {
        Number b = getContentNumber();
        return (b != null) ? b.intValue() : defaultValue;
    }

    /**
     * Pokud toto neni <code>Number</code> vraci <code>defaultValue</code>
     */
    public long getLong(long defaultValue) {
        Number b = getContentNumber();
        return (b != null) ? b.longValue() : defaultValue;
    }

    /**
     * Pokud toto neni <code>Number</code> vraci <code>defaultValue</code>
     */
    public float getFloat(float defaultValue) {
        Number b = getContentNumber();
        return (b != null) ? b.floatValue() : defaultValue;
    }

    /**
     * Pokud toto neni <code>Number</code> vraci <code>defaultValue</code>
     */
    public double getDouble(double defaultValue) {
        Number b = getContentNumber();
        return (b != null) ? b.doubleValue() : defaultValue;
    }

    /**
     * Pokud je obsah null, vraci <code>defaultValue</code>
     */
    public String getString(String defaultValue) {
        String value = getContentString();
        return (value != null) ? value : defaultValue;
    }

    /**
     * Returns whether the superclass accepted the value instead of throwing a veto.
     */
    public boolean setBigDecimal(BigDecimal x) {
        return tryToSetContent(x);
    }

    public boolean setDouble(double x) {
        return tryToSetContent(Double.valueOf(x));
    }

    public boolean setInteger(int x) {
        return tryToSetContent(Integer.valueOf(x));
    }

    public boolean setString(String x) {
        return tryToSetContent(x);
    }

    public boolean isLinkedField() {
        if (var != null) {
            return var.isLinkedField();
        } else {
            return false;
        }
    }

    public void setLinkedField(boolean value) {
        canModified();
        getVar().setLinkedField(value);
    }

    /**
     * Each twin keeps its own counter, so the count is raised on every twin and on this field. The
     * matching decrement must visit the same twins, or isUsedAsCleanDest stays true.
     */
    public void incUsedAsCleanDest() {
        Iterator<Data> iter = twins();
        while (iter.hasNext()) {
            // kazdy twin udrzuje sve vlastni pouziti.
            DataField fld = (DataField) iter.next();
            ++fld.countClearDest;
        }
        ++countClearDest;
    }

    public void decUsedAsCleanDest() {
        Iterator<Data> iter = twins();
        while (iter.hasNext()) {
            DataField fld = (DataField) iter.next();
            --fld.countClearDest;
        }
        --countClearDest;
    }

    /**
     * Any non-zero count, including a negative one after unbalanced decrements, counts as in use.
     */
    boolean isUsedAsCleanDest() {
        return countClearDest != 0;
    }

    /**
     * This is a null-safe string equality: two nulls are equal, and null never equals a non-null
     * value.
     */
    private boolean eq(String s1, String s2) {
        return (s1 == null && s2 == null) || (s1 != null && s1.equals(s2));
    }

    /**
     * A description that the translator knows as an IntlObj is stored in that form. Otherwise the
     * raw string is kept.
     */
    public void setAttachedFinder(String docKind, String field, String description) {
        IntlObj descIntlObj = Translator.getTranslator().getIntlObj(description);
        if (descIntlObj != null) {
            setAttachedFinder(docKind, field, descIntlObj);
        } else {
            canModified();
            if (var != null) {
                AttachedFinderInfo attachedFinderInfo = var.getAttachedFinder();
                if (attachedFinderInfo != null) {
                    // Re-attaching the same document kind and field is allowed. A different target
                    // asserts that the field is not already linked, and the field is then marked
                    // linked.
                    if (!eq(docKind, attachedFinderInfo.getLinkedDocKind()) ||
                            !eq(field, attachedFinderInfo.getOtherDocField())) {
                        Util._assert(!isLinkedField(), "The field \"" + getName() + "\" is already linked!");
                    }
                }
            }
            setLinkedField(true);
            getVar().setAttachedFinder(new AttachedFinderInfo(this, docKind, field, description));
        }
    }

    public void setAttachedFinder(String docKind, String field, IntlObj description) {
        canModified();
        if (var != null) {
            AttachedFinderInfo attachedFinderInfo = var.getAttachedFinder();
            if (attachedFinderInfo != null) {
                if (!eq(docKind, attachedFinderInfo.getLinkedDocKind()) ||
                        !eq(field, attachedFinderInfo.getOtherDocField())) {
                    Util._assert(!isLinkedField(), "The field \"" + getName() + "\" is already linked!");
                }
            }
        }
        setLinkedField(true);
        getVar().setAttachedFinder(new AttachedFinderInfo(this, docKind, field, description));
    }

    public void setAttachedFinder(AttachedFinderInfo attachedFinderInfo) {
        canModified();
        if (var != null) {
            AttachedFinderInfo old = var.getAttachedFinder();
            if (attachedFinderInfo != null && old != null) {
                // As in the string overloads, only a different target triggers the
                // already-linked assertion.
                if (!eq(old.getLinkedDocKind(), attachedFinderInfo.getLinkedDocKind()) ||
                        !eq(old.getOtherDocField(), attachedFinderInfo.getOtherDocField())) {
                    Util._assert(!isLinkedField(), "The field \"" + getName() + "\" is already linked!");
                }
            }
        }
        setLinkedField(true);
        getVar().setAttachedFinder(attachedFinderInfo);
    }

    public AttachedFinderInfo getAttachedFinder() {
        if (var != null) {
            return var.getAttachedFinder();
        } else {
            return null;
        }
    }

    /**
     * The order of writes here is the format loadDesktop expects. The superclass part comes first,
     * then the class version is registered before any DataField data.
     */
    public void saveDesktop(DesktopOutputStream sos) throws IOException {
        super.saveDesktop(sos);
        sos.setVersion(DataField.class, DATA_FIELD_DESKTOP_VERSION);

        sos.writeInt(status);
        sos.writeBoolean(isLinkedField());
        AttachedFinderInfo afInfo;
        if (var != null && (afInfo = var.getAttachedFinder()) != null) {
            sos.writeBoolean(true);
            // writeUTF does not accept null, so a finder saved here must have a non-null linked
            // document kind, other-document field and string description.
            sos.writeUTF(afInfo.getLinkedDocKind());
            sos.writeUTF(afInfo.getOtherDocField());
            boolean isIntlObj = (afInfo.getAttFinderDescAsIntlObj() != null);
            sos.writeBoolean(isIntlObj);
            if (isIntlObj) {
                sos.writeObject(afInfo.getAttFinderDescAsIntlObj());
            } else {
                sos.writeUTF(afInfo.getAttachedFinderDescription());
            }
        } else {
            sos.writeBoolean(false);
        }

        sos.writeInt(countClearDest);
    }

    /**
     * Desktop loading reads the fields in the same order saveDesktop writes them: status, linked
     * flag, finder presence, kind, field, description form, description, then the
     * clear-destination count. A change to either method must be mirrored in the other, together
     * with DATA_FIELD_DESKTOP_VERSION.
     */
    public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
        String currentVersionInfo = "V4";

        // starsi verzi muze nadtrida oznamit vyjimkou se zpravou "Vx"
        try {
            super.loadDesktop(sis);
        } catch (RuntimeException e) {
            String vi = e.getMessage();
            if (vi == null || vi.length() != 2 || vi.charAt(0) != 'V') {
                throw e;
            } else {
                currentVersionInfo = vi;
            }
        }

        sis.setCurrentClassVersion(DataField.class, DATA_FIELD_DESKTOP_VERSION);
        // Streams written before desktop version 2 carry two extra objects ahead of the status.
        // They are read and discarded so that the following readInt lands on the status.
        if (!sis.checkVersion(DataField.class, 2, ComparisonType.GE)) {
            // starsi format obsahuje dva dalsi objekty, preskoci se
            sis.readObject();
            sis.readObject();
        }

        status = sis.readInt();
        // The comparison is on strings, so it only orders correctly for single-digit versions.
        // "V3" compares below "V4" and skips the linked flag and finder data, but "V10" would also
        // compare below "V4".
        if (currentVersionInfo.compareTo("V4") >= 0) {
            boolean linkedField = sis.readBoolean();
            // Only a true flag creates the var. A false flag leaves a missing var missing, and
            // isLinkedField reports false for a missing var anyway.
            if (linkedField) {
                getVar().setLinkedField(linkedField);
            }
            boolean afPresent = sis.readBoolean();
            if (afPresent) {
                AttachedFinderInfo afInfo;
                String docKind = sis.readUTF();
                String field = sis.readUTF();
                // From desktop version 3 on, a flag tells whether the description was written as
                // an IntlObj or as a UTF string. Version 2 streams always hold a UTF string here.
                if (sis.checkVersion(DataField.class, 3, ComparisonType.GE)){
                    boolean isIntlObj = sis.readBoolean();
                    if (isIntlObj) {
                        IntlObj description = (IntlObj) sis.readObject();
                        afInfo = new AttachedFinderInfo(this, docKind, field, description);
                    } else {
                        String description = sis.readUTF();
                        afInfo = new AttachedFinderInfo(this, docKind, field, description);
                    }
                } else {
                    String description = sis.readUTF();
                    afInfo = new AttachedFinderInfo(this, docKind, field, description);
                }
                getVar().setAttachedFinder(afInfo);
            }
        }
        // The clear-destination count exists only from desktop version 1. Older streams leave
        // countClearDest at its current value.
        if (sis.checkVersion(DataField.class, 1, ComparisonType.GE)) {
            countClearDest = sis.readInt();
        }
    }

    /**
     * Obnovi transientni stav po deserializaci.
     *
     * @param in vstupni stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // var and countClearDest are transient and are reset after default deserialization. var is
        // then rebuilt lazily by getVar, and usage counting starts again from zero.
        in.defaultReadObject();
        countClearDest = 0;
        var = null;
    }

    /**
     * A Shadow is a chain node. It stands for its owning DataField and links to further
     * destinations, so messages can target several fields.
     */
    private class Shadow implements MessageDestination, DesktopObject {
        private MessageDestination attachedDestination;

        /** Preda skok na vlastnici DataField. */
        private void jumpHere(){
            DataField.this.jumpHere();
        }

        /**
         * Jumps to the destination with the most recent usage. Ties keep the earlier one, with
         * this shadow first. Fields and shadows get a direct jump, which avoids re-entering
         * another shadow's selection.
         */
        public void jump() {
            MessageDestination bestDestination = this;
            long bestDate = myLastUsage();
            MessageDestination[] md = getAllDestinations();
            for (int i = 0; i < md.length; i++) {
                if (bestDate < md[i].myLastUsage()) {
                    bestDate = md[i].myLastUsage();
                    bestDestination = md[i];
                }
            }
            if (bestDestination == this) {
                DataField.this.jumpHere();
            } else if (bestDestination instanceof DataField){
                ((DataField) bestDestination).jumpHere();
            } else if (bestDestination instanceof Shadow){
                ((Shadow) bestDestination).jumpHere();
            } else {
                bestDestination.jump();
            }
        }

        public void messageTypeChanged(int status) {
            DataField.this.messageTypeChanged(status);
        }

        public long myLastUsage() {
            return DataField.this.myLastUsage();
        }

        /**
         * The first destination is stored directly. A later one that resolves to a different
         * source is appended along the chain, a DataField being wrapped in its own Shadow first. A
         * destination with the same source is ignored.
         */
        public MessageDestination attach(MessageDestination m) {
            if (attachedDestination == null) {
                attachedDestination = m;
            } else if (attachedDestination.getShadowSource() != m.getShadowSource()) {
                if (m instanceof DataField){
                    m = m.shadow();
                }
                attachedDestination = attachedDestination.attach(m);
            }
            return this;
        }

        /**
         * Vraci tento stin a za nim vsechny pripojene cile.
         */
        public MessageDestination[] getAllDestinations() {
            if (attachedDestination == null) {
                return new MessageDestination[]{this};
            }
            MessageDestination[] me = attachedDestination.getAllDestinations();
            MessageDestination[] ret = new MessageDestination[me.length + 1];
            System.arraycopy(me, 0, ret, 1, me.length);
            ret[0] = this;
            return ret;
        }

        public boolean hasDestination(MessageDestination me) {
            MessageDestination mes = me.getShadowSource();
            MessageDestination[] md = getAllDestinations();
            for (MessageDestination m : md) {
                // Matches when some destination in the chain resolves the searched source to
                // itself.
                if (m.getShadowSource(mes) == mes) {
                    return true;
                }
            }
            return false;
        }


        public MessageDestination getShadowSource() {
            return DataField.this.getShadowSource();
        }

        public MessageDestination getShadowSource(MessageDestination searchingFor) {
            return DataField.this.getShadowSource(searchingFor);
        }

        /**
         * The copy duplicates the whole attached chain by shadowing each link, so attaching to the
         * copy does not change this chain.
         */
        public MessageDestination shadow() {
            MessageDestination rval = DataField.this.shadow();
            if (attachedDestination != null) ((Shadow) rval).attachedDestination = attachedDestination.shadow();
            return rval;
        }

        public int getStatus() {
            return DataField.this.getStatus();
        }

        public VDInterface getVisualDocument() {
            return DataField.this.getVisualDocument();
        }

        public void incUsedAsCleanDest() {
            DataField.this.incUsedAsCleanDest();
        }

        public void decUsedAsCleanDest() {
            DataField.this.decUsedAsCleanDest();
        }

        public Document getDocument() {
            return DataField.this.getDocument();
        }

        /**
         * Only the attached chain is persisted. The owner is implied by the enclosing field.
         */
        public void saveDesktop(DesktopOutputStream sos) throws IOException {
            sos.writeObject(attachedDestination);
        }

        public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
            attachedDestination = (MessageDestination) sis.readObject();
        }

    } // class Shadow

}
