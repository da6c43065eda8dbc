/*
 * Builds the search criterion for document status, keyed by the shared marker STATUS_OBJ. The
 * constructor registers the structure with the Translator as a language listener.
 * createVisualFacet builds a combo box facet by reflection, seeds it with the first status and
 * keeps the facet in a weak collection. languageChanged then re-translates the status array, every
 * remembered combo box and each facet's current value in place. StatusType supplies the single
 * "equals" find option and its SQL template.
 */
package so.kernel.core.search;

import java.awt.Component;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

import so.i18n.IntlObj;
import so.i18n.MultiLinguisticListener;
import so.i18n.Translator;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.FindItemStructure;
import so.kernel.core.FinderDataType;
import so.kernel.core.VisualFacet;
import so.util.StringUtil;
import so.util.WeakCollection;

/**
 * Find item structure for searching by document status.
 */
public class StatusFindItemStructure extends FindItemStructure implements MultiLinguisticListener {
	private static final long serialVersionUID = 342132064183047224L;

	/**
	 * Mark of the status search criterion.
	 */
	public final static Object STATUS_OBJ = new SerializableImpl();

	/**
	 * The supported statuses.
	 */
	private String[] statuses;

	/**
	 * The facets created by this structure, updated when the language changes.
	 */
	private transient WeakCollection<VisualFacet<?>> facets = new WeakCollection<VisualFacet<?>>();

	/**
	 * Constructor.
	 * @param statuses the statuses that can be chose.
	 */
	public StatusFindItemStructure(String[] statuses) {
		super(STATUS_OBJ, lngI18n("Document Status"), "");
		// The array is cloned, so later changes to the caller's array do not reach this structure;
		// a null array is kept as null.
		this.statuses = (statuses != null ? statuses.clone() : null);
		Translator.getTranslator().addMultiLinguisticListener(this);
	} // of StatusFindItemStructure

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		// The facets field is transient and would be null after deserialization, so an empty
		// collection is made here; facets created before serialization are not carried over.
		in.defaultReadObject();
		facets = new WeakCollection<VisualFacet<?>>();
	}

	protected FinderDataType createFinderDataType(String fullClassName) {
		return new StatusType();
	} // of createFinderDataType

	// Creates a combo box facet for the statuses.
	public VisualFacet<?> createVisualFacet(Component comp) {
		// The component must be a JComboBox, or the cast throws ClassCastException; its old items
		// are removed before the facet fills it.
		JComboBox cbx = (JComboBox) comp;
		cbx.removeAllItems();

		// Create data and setting content.
		Data data = new DataField();
		// The facet starts on the first status, so the array must hold at least one entry.
		data.tryToSetContent(statuses[0]);

		try {
			// The facet class is loaded by name and built through its (Data, JComboBox, boolean,
			// String[]) constructor, receiving the statuses field itself.
			Class<? extends VisualFacet<?>> clazz = (Class<? extends VisualFacet<?>>) Class
					.forName("so.kernel.core.client.facets.VisualFacetJComboBox");
			Class<?>[] paraTypes = { Data.class, JComboBox.class, Boolean.TYPE, String[].class };
			Constructor<? extends VisualFacet<?>> cons = clazz.getConstructor(paraTypes);
			Object[] paras = { data, cbx, Boolean.TRUE, statuses };
			VisualFacet<?> facet = cons.newInstance(paras);
			facets.add(facet); // Kept for language changes.
			return facet;
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex);
		} catch (NoSuchMethodException ex) {
			Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InvocationTargetException ex) {
			Throwable ex2 = ex.getTargetException();
			Logger.getLogger(StatusFindItemStructure.class.getName()).log(Level.SEVERE, null, ex2);
		}
		return null;
	} // of createVisualFacet

	public void languageChanged(Locale newLocale) {
		// Translate the statuses.
		for (int i = 0; i < statuses.length; i++) {
			statuses[i] = Translator.getTranslator().translateOld(statuses[i]);
		}

		for (int i = 0; i < facets.size(); i++) {
			// Entries of the weak collection can come back null, and those are skipped.
			VisualFacet facet = facets.get(i);
			if (facet == null) {
				continue;
			}
			Data data = facet.getData();
			Object content = data.getContent();

			// Translate JComboBox.
			JComboBox cbx = (JComboBox) facet.getComponent();
			for (int j = 0; j < cbx.getItemCount(); j++) {
				Object text = cbx.getItemAt(j);
				if (!(text instanceof String)) {
					continue;
				}
				Object newText = Translator.getTranslator().translateOld((String) text);
				// Comparison is by identity, so an item is replaced only when translateOld returns
				// another instance. Example: items [A, B] at j = 0 with A translated to A2 give
				// [A2, A, B] after the insert and [A2, B] after the removal, keeping order and
				// count.
				if (newText == text) {
					continue;
				}
				cbx.insertItemAt(newText, j);
				cbx.removeItemAt(j + 1);
			}

			// Translate data content.
			if (!(content instanceof String)) {
				continue;
			}
			Object newText = Translator.getTranslator().translateOld((String) content);
			data.tryToSetContent(newText);
		}
	} // of languageChanged

	public static IntlObj lngI18n(String property) {
		return new IntlObj("Desktop", property);
	} // of lngI18n

	/**
	 * Finder data type of the status criterion.
	 */
	private static class StatusType extends FinderDataType {
		private final static List<String> OPTIONS;
		static {
			// The single option "equals" has index 0, which matches the one template in
			// SQLStatement.
			OPTIONS = Collections.unmodifiableList(Arrays.asList( // unmodifiable.
			        new String[] { "equals" }));
		}

		private final String[] SQLStatement = new String[] {
		"{field} = '{first}'", };

		public List<String> getFindOptions() {
			return OPTIONS;
		} // of getFindOptions

		public String getVisualFacetClassName() {
			return "so.kernel.core.client.facets.VisualFacetJTextField";
		} // of getVisualFacetClassName

		public String getSQLStatement(int option) {
			// Only option 0 yields the template; any other index, such as the -1 from
			// getDefaultOperation, returns null.
			if (option >= 0 && option < SQLStatement.length) {
				return SQLStatement[option];
			}
			return null;
		} // of getSQLStatement

		public String getORStatement() {
			return "{field} = '{first}'";
		}

		public Component createVisualComponent() {
			return new JComboBox();
		} // of createVisualComponent

		public Data createData() {
			return new DataField();
		} // of createData

		public boolean isSupported(Object value) {
			return (value instanceof String || value instanceof List);
		} // of isSupported

		public Class<?> getValueClass() {
			return String.class;
		} // of getValueClass

		public Object nextValue(Object value) {
			return value;
		} // of nextValue

		public int getDefaultOperation() {
			return -1;
		} // of getDefaultOperation

		public boolean isEmpty(Object value) {
			// A value counts as empty unless it is a String that StringUtil.isEmptyString rejects,
			// so null or a List is empty.
			return !(value instanceof String && !StringUtil.isEmptyString((String) value));
		} // of isEmpty
	} // end of StatusType

	/**
	 * Serializable marker object used as the key of the status criterion.
	 */
	private static class SerializableImpl implements Serializable {
		private static final long serialVersionUID = -2416521258698929147L;

		public int hashCode() {
			// Every instance has the same hash and equals every other instance of this class, so a
			// deserialized copy of STATUS_OBJ still matches the static constant.
			return 19088743;
		}

		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			return obj.getClass().equals(getClass());
		}
	}
}
