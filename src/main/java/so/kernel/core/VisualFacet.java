package so.kernel.core;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This rule allows you affect on inside component of DataField.
 *
 */
public abstract class VisualFacet<T extends Component> extends Rule 
implements PropertyChangeListener, VetoableChangeListener {
  /**
   * An empty parameter list, used to look up a no-argument initImpl.
   */
  private static final Class<?>[] INIT_IMPL_PARAMETER = new Class<?>[]{};
  private boolean uninstalled = false;
  private boolean inited = false;
  private Data rpData;
  private T rpComp;
  private VisualFacet<T> rpFacet;

  /**
   * Checks whether a subclass below invokatorClass declares its own initImpl().
   */
  protected final boolean hasInitMethod(Class<?> invokatorClass) {
    // Walks from the runtime class up to invokatorClass, but not including it; invokatorClass must
    // be a superclass, or the walk reaches null and throws.
    Class<?> clazz = getClass();
    while (!clazz.equals(invokatorClass)) {
      try {
        clazz.getDeclaredMethod("initImpl", INIT_IMPL_PARAMETER);
        return true;
      } catch (NoSuchMethodException ex) {
        // not declared here, check the superclass
      } catch (SecurityException ex) {
        Logger.getLogger(VisualFacet.class.getName()).log(Level.SEVERE, null, ex);
      }
      clazz = clazz.getSuperclass();
    }
    return false;
  }

  protected final boolean init(Class<?> invokatorClass) {
    if (inited) {
      return true;
    }
    // Runs initImpl only when no subclass below the caller overrides it, so the override can call
    // init itself.
    if (!hasInitMethod(invokatorClass)) {
      initImpl();
      return true;
    }
    return false;
  }

  protected void initImpl() {
    inited = true;
    Data data = getData();
    if (data instanceof DataField) {
      DataField df = (DataField) data;
      // The first installed facet becomes the last used facet of the field.
      if (df.getLastUsedFacetUnsafe() == null) {
        df.setLastUsedFacet(this);
      }
      df.addRule(this);
    }
  }

  /**
   * True when the GUI of the subdocument, or failing that of the document, has been initialized.
   */
  protected final boolean docHasBeenInit() {
    Data data = getData();
    SubDocument subDoc = data.getSubDocument();
    Document doc = data.getDocument();
    boolean b = false;
    if (subDoc != null) {
      b = subDoc.guiHasBeenInit();
    }
    if (!b && doc != null) {
      b = doc.guiHasBeenInit();
    }
    return b;
  }

  /**
   * Method have to by called before doc replacing
   */
  public final void willBeReplaced() {
    // Remembers the data and component so that replaceFacet can check that the new facet matches.
    rpData = getData();
    rpComp = getComponent();
    uninstallFacet();
  }

  /**
   * This method warns about facet which will be replacing current facet
   */
  public final void replaceFacet(VisualFacet<T> nFacet) {
    // The new facet must have the same Data and component, compared by identity; otherwise it
    // throws.
    if (rpData != nFacet.getData() || rpComp != nFacet.getComponent()) {
      throw new IllegalArgumentException("The two facet are different!");
    }
    if (rpData instanceof DataField) {
      ((DataField) rpData).setLastUsedFacet(nFacet);
    }
    rpData = null;
    rpComp = null;
    rpFacet = nFacet;
  }

  /**
   * This method asks if we will be replace "this" by facet
   */
  public final boolean isReplacedWith(VisualFacet<T> facet) {
    // Returns true once for the recorded facet, then clears the record.
    if (facet != rpFacet) {
      return false;
    }
    rpFacet = null;
    return true;
  }

  /**
   * Prepares this facet to removing
   */
  public void uninstallFacet() {
    uninstalled = true;
    Data data = getData();
    if (data instanceof DataField) {
      DataField df = (DataField) data;
      df.removeRule(this);
      // When the last facet is removed, messages for IMPOSSIBLE_EVENT on the field are cleared.
      if (df.firstFacet() == null) {
        df.clearMessages(KernelEventConstants.IMPOSSIBLE_EVENT);
      }
    }
  }

  /**
   * Checks if this Facet has been unistalled
   * @return is facet unistalled?
   */
  public boolean isUninstalled() {
    return uninstalled;
  }

  /**
   * Gives information write in this facet at the first time.
   *
   * @return default value
   */
  public abstract Object defaultValue();

  /**
   * Gets a component which is connected to this paramater.
   *
   * @return the connected component
   */
  public abstract T getComponent();

  /**
   * Jumps to the component.
   */
  public abstract void jump();

  /**
   * Is the component allways disable?
   *
   * @return is alays disabled.
   */
  public abstract boolean isAlwaysDisabled();

  /**
   * Gets actual value on panel component
   *
   * @return the value
   */
  public abstract Object getValue();

  /**
   * Sets actual value on panel component
   *
   * @param value
   *          the new value
   */
  public abstract void setValue(Object value);

  /**
   * Gest an object of Data connected with this component.
   *
   * @return the connected Data
   */
  public abstract Data getData();

  /**
   * Sets a property which assure that component will be always disabled.
   * @param alwaysDisabled
   *          alwaysDisabled
   */
  public abstract void setAlwaysDisabled(boolean alwaysDisabled);

  public abstract void setEnabled(boolean enabled);
}
