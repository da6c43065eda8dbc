package so.kernel.core;

import java.util.Enumeration;
import java.util.Locale;

import so.i18n.Translator;
import so.kernel.Global;
import so.kernel.core.aref.ArefModel;
import so.kernel.core.aref.ArefSnapshotObject;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.kernel.core.ht.SnapshotObject;
import so.kernel.core.interfaces.KDocumentInterface;

/**
 * So native data document class.<br>
 * &nbsp;<br>
 * A so data workflow is a set of data fields which could be collected in structures and
 * understood as a tree. The root node is a so document which holds all this data. In this semantic
 * Data (super class of DataSet, which is sigma or sigma like and DataField, the so data cell or so
 * elementary data item) is only container for values and substructures, but without any semantic of
 * real dataitems. All such extensions or changes come from other classes in the graph hierarchy.
 * Therefore its possible to build or decange data flow trees all at once or during workflow
 * execution.<br>
 * &nbsp;<br>
 * In so a information (or content) is realized in a data field (or cell) with name and owner.
 * Number of such levels is not limited. To create a track to a cell is achieved with a definiton
 * chain of getting DataFields in DataSet according to their names.
 * 
 * Example:  ds("document").ds("item").de("name")
 */

public abstract class KDocument extends Document implements KDocumentInterface {

	private static final long serialVersionUID = -5347332386925811510L;

	public KDocument(String aDocumentName) {
		super(aDocumentName);
	}

	/**
	 * Builds "name_lng_cnt_vnt", for example "codes_de_CH_X"; null when there is no variant, so
	 * that lookup step is skipped.
	 */
	private String createLocaleLNV(String name, String lng, String cnt, String vnt) {
		if(vnt != null && vnt.length() > 0)
			return name + '_' + lng + '_' + cnt + '_' + vnt;
		else
			return null;
	}

	/**
	 * Builds "name_lng_cnt", for example "codes_de_CH"; null when the country is empty.
	 */
	private String createLocaleLN(String name, String lng, String cnt) {
		if(cnt != null && cnt.length() > 0)
			return name + '_' + lng + '_' + cnt;
		else
			return null;
	}

	/**
	 * Builds "name_lng", for example "codes_de"; null when the language is empty.
	 */
	private String createLocaleL(String name, String lng) {
		if(lng != null && lng.length() > 0)
			return name + '_' + lng;
		else
			return null;
	}

	/* Interface implementation start */

	public void define() {
		define_DataModel();
	}

	public void define_DataModel() {
	}

	/**
	 * Initialize sub documents which are not yet initialized.
	 */

	private void defineNotInitializedKSubDocuments() {
		if (isItemNotInitialized()) {
			defineNotInitializedKSubDocuments(this);
		}
	}

	/**
	 * Initialize sub documents which are not yet initialized;
	 * the recursion of defineNotInitializedKSubDocuments method
	 */

	private void defineNotInitializedKSubDocuments(DataSet set) {
		// The set is marked first, before recursing, so it is not processed twice.
		set.setItemNotInitialized(false);

		Enumeration<Data> enu = set.elementsPos();
		while (enu.hasMoreElements()) {
			Data obj = enu.nextElement();
			if (obj instanceof DataSet) {
				// On the client, each SubDocument is initialized once and flagged as done before
				// its children are visited.
				if (Global.isClient() && obj instanceof SubDocument) {
					SubDocument sd = (SubDocument) obj;
					if (!sd.isDocumentInitDone()) {
						// The order is first initialize and then document initialization.
						sd.initialize();
						sd.documentInitDone = true;
					}
				}

				DataSet dataSet = (DataSet) obj;
				// Only sets still marked as not initialized get their rules defined and are
				// descended into; subtrees already done are skipped.
				if (dataSet.isItemNotInitialized()) {
					if (obj instanceof KSubDocument) {
						KSubDocument kns = (KSubDocument) obj;
						// Rules are always defined with this document as the owner, however deep
						// the sub document lies.
						kns.defineDocumentRules(this);
					}
					defineNotInitializedKSubDocuments(dataSet);
				}
			}
		}
	}

	/**
	 * The define_ClientBusinessRule is run from initialize() when not on the ULA server.
	 */

	public void define_ClientBusinessRule() {
	}

	/**
	 * Defines DocumentRules triggers and calculators.
	 * 
	 * @param doc
	 *            Document owner for this rule set.
	 */

	public void define_DocumentRules(KDocumentInterface doc) {
	}

	public final void define_Finder(FinderInfo finderInfo) {
		setFinderInfo(finderInfo);
	}

	/**
	 * Initializes the reference and historize models and, when not on the ULA server, the client
	 * business rules and document rules.
	 */

	public void initialize() {
		// The reference and historize models each come up only once; repeated calls skip what is
		// already initialized.
		if (!hasBeenInitRTO()) {
			initializeReferenceTablesObject();
		}
		if (!hasBeenInitHTO()) {
			initializeHistorizeTablesObject();
		}

		// Client business rules and document rules are defined only outside the ULA server.
		if (Global.isULAServer() == false) {

			define_ClientBusinessRule();
			define_DocumentRules(this);
		}
	}

	public void initializeSubDocuments() {
		defineNotInitializedKSubDocuments();
	}

	/**
	 * Initialization of Ref model
	 */

	public void initializeReferenceTablesObject() {
		// The guard is repeated because this method is public and can be called on its own;
		// define_ReferenceModel runs only after the base initialization.
		if (!hasBeenInitRTO()) {
			super.initializeReferenceTablesObject();
			define_ReferenceModel();
		}
	}

	public final DefaultReferenceModel ref(String aRefName) {
		return getReferenceTableObject(aRefName);
	}

	private DefaultReferenceModel getRTO(String sName) {
		// A null name comes from a locale part that is empty, and it yields null so the lookup
		// falls through to the next, less specific key.
		return sName != null ? getReferenceTableObject(sName, false) : null;
	}

	/**
	 * I18N localized reference object getter
	 * 
	 * @param name
	 *            name of localized reference object
	 * @return the object
	 */

	public DefaultReferenceModel refI18n(String name) {
		return refI18n(name, Translator.getTranslator().getCurrentLocale());
	}

	/**
	 * I18N localized reference object getter
	 * 
	 * @param name
	 *            name of localized reference object
	 * @param locale
	 *            Locale object
	 * @return the object
	 */

	public DefaultReferenceModel refI18n(String name, Locale locale) {
		String lng = locale.getLanguage();
		String cnt = locale.getCountry();
		String vnt = locale.getVariant();

		// Lookup goes from most to least specific: name_lng_cnt_vnt, then name_lng_cnt, then
		// name_lng, and finally the plain name through ref(name).
		DefaultReferenceModel rval = getRTO(createLocaleLNV(name, lng, cnt, vnt));
		if (rval == null) {
			rval = getRTO(createLocaleLN(name, lng, cnt));
			if (rval == null) {
				rval = getRTO(createLocaleL(name, lng));
				if (rval == null) {
					rval = ref(name);
				}
			}
		}
		return rval;
	}

	public final void define_Ref(String aRefName) {
		setReferenceTableObject(aRefName, null);
	}

	public void define_ReferenceModel() {
	}

	/**
	 * Initialization of Historized snapshot model
	 */

	public void initializeHistorizeTablesObject() {
		if (!hasBeenInitHTO()) {
			super.initializeHistorizeTablesObject();
			define_HistorizeModel();
		}
	}

	private SnapshotObject getHS(String sName) {
		return sName != null ? getHistorizeSnapshot(sName, false) : null;
	}

	public final SnapshotObject htI18n(String name) {
		return htI18n(name, Translator.getTranslator().getCurrentLocale());
	}

	public final SnapshotObject htI18n(String name, Locale locale) {
		String lng = locale.getLanguage();
		String cnt = locale.getCountry();
		String vnt = locale.getVariant();

		// Same fallback order as refI18n, ending with ht(name).
		SnapshotObject rval = getHS(createLocaleLNV(name, lng, cnt, vnt));
		if (rval == null) {
			rval = getHS(createLocaleLN(name, lng, cnt));
			if (rval == null) {
				rval = getHS(createLocaleL(name, lng));
				if (rval == null) {
					rval = ht(name);
				}
			}
		}
		return rval;
	}

	public final SnapshotObject ht(String localHTName) {
		return getHistorizeSnapshot(localHTName);
	}

	private DefaultHistorizeModel getHSM(String sName, int sortColumn) {
		return sName != null ? getHistorizeSnapshotModel(sName, sortColumn, false) : null;
	}

	public DefaultHistorizeModel htI18n(String name, int sortColumn) {
		return htI18n(name, sortColumn, Translator.getTranslator().getCurrentLocale());
	}

	public DefaultHistorizeModel htI18n(String name, int sortColumn, Locale locale) {
		String lng = locale.getLanguage();
		String cnt = locale.getCountry();
		String vnt = locale.getVariant();

		// Same fallback order; the sort column is passed to every step.
		DefaultHistorizeModel rval = getHSM(createLocaleLNV(name, lng, cnt, vnt), sortColumn);
		if (rval == null) {
			rval = getHSM(createLocaleLN(name, lng, cnt), sortColumn);
			if (rval == null) {
				rval = getHSM(createLocaleL(name, lng), sortColumn);
				if (rval == null) {
					rval = ht(name, sortColumn);
				}
			}
		}
		return rval;
	}

	public final DefaultHistorizeModel ht(String localHTName, int sortIndex) {
		// Unlike the localized steps, which pass false, this final step passes true.
		return getHistorizeSnapshotModel(localHTName, sortIndex, true);
	}

	public final void define_Ht(String localHTName, String eventName) {
		setHistorizeObject(localHTName, eventName);
	}

	public void define_HistorizeModel() {
	}

	/**
	 * Initialization of inmemory external refrence object for reference tables and initialization
	 * of inmemory external historize object for historize tables
	 */

	public void initializeArefTablesObject() {
		// The aref reference models are defined before the aref historize models, and both only on
		// the first call.
		if (!hasBeenInitATO()) {
			super.initializeArefTablesObject();
			define_ArefReferenceModel();
			define_ArefHistorizeModel();
		}
	}

	private ArefSnapshotObject getASO(String sName, boolean ht) {
		// Only non-null names reach the lookup; ht chooses between the historize and the reference
		// store, and false is passed as the flag.
		return sName != null
				? ht ? getArefHistorizeSO(sName, false) : getArefReferenceSO(sName, false) : null;
	}

	private ArefSnapshotObject getASOI18N(String sName, Locale locale, boolean ht) {
		String lng = locale.getLanguage();
		String cnt = locale.getCountry();
		String vnt = locale.getVariant();

		ArefSnapshotObject rval = getASO(createLocaleLNV(sName, lng, cnt, vnt), ht);
		if (rval == null) {
			rval = getASO(createLocaleLN(sName, lng, cnt), ht);
			if (rval == null) {
				rval = getASO(createLocaleL(sName, lng), ht);
				if (rval == null) {
					// Falls back to the plain name in the store selected by ht.
					rval = ht ? aht(sName) : aref(sName);
				}
			}
		}
		return rval;
	}

	public final ArefSnapshotObject aref(String name) {
		return getArefReferenceSO(name);
	}

	public final ArefSnapshotObject arefI18N(String name, Locale locale) {
		return getASOI18N(name, locale, false);
	}

	public final ArefSnapshotObject aht(String name) {
		return getArefHistorizeSO(name);
	}

	public final ArefSnapshotObject ahtI18N(String name, Locale locale) {
		return getASOI18N(name, locale, true);
	}

	private ArefModel getARefModel(String sName, int sortColumn, boolean ht) {
		return sName != null ? (ht ? getArefHistorizeModel(sName, sortColumn, false) : getArefReferenceModel(sName, sortColumn, false))
							 : null;
	}

	private ArefModel getARefModelI18N(String sName, int sortColumn, Locale locale, boolean ht) {
		String lng = locale.getLanguage();
		String cnt = locale.getCountry();
		String vnt = locale.getVariant();

		ArefModel rval = getARefModel(createLocaleLNV(sName, lng, cnt, vnt), sortColumn, ht);
		if (rval == null) {
			rval = getARefModel(createLocaleLN(sName, lng, cnt), sortColumn, ht);
			if (rval == null) {
				rval = getARefModel(createLocaleL(sName, lng), sortColumn, ht);
				if (rval == null) {
					// The sort column is kept through every fallback step.
					rval = ht ? aht(sName, sortColumn) : aref(sName, sortColumn);
				}
			}
		}
		return rval;
	}

	public final ArefModel aref(String name, int sortColumn) {
		return getArefReferenceModel(name, sortColumn);
	}

	public final ArefModel arefI18N(String name, int sortColumn, Locale locale) {
		return getARefModelI18N(name, sortColumn, locale, false);
	}

	public final ArefModel aht(String name, int sortColumn) {
		return getArefHistorizeModel(name, sortColumn);
	}

	public final ArefModel aht(String name, int sortColumn, Locale locale) {
		return getARefModelI18N(name, sortColumn, locale, true);
	}

	public final void define_Aref(String name, String className) {
		setArefReferenceTableObject(name, className);
	}

	public final void define_ArefHt(String name, String className) {
		setArefHistorizeTableObject(name, className);
	}

	public void define_ArefReferenceModel() {
	}

	public void define_ArefHistorizeModel() {
	}

	public DataField key(String name) {
		DataField key = new DataField(name);
		addDataKey(key);
		return key;
	}

	/**
	 * Registers a data field as document key, unless it already lies under the key set.
	 * 
	 * @param key
	 *            Key to look for.
	 * @return the given field if it is already a key, otherwise the new key field linked to it.
	 */

	public DataField key(DataField key) {
		// Walks from the field up to either the key set or the normal set, building a dotted path,
		// for example "addr.zip".
		DataSet keys = getKeys();
		DataSet normal = getNormal();

		StringBuilder sb = new StringBuilder();
		sb.append(key.getName());

		Data d = key.getParent();
		// A field attached to neither set gets a path made of its ancestor names up to the root.
		while (d != null && d != keys && d != normal) {
			sb.insert(0, '.');
			sb.insert(0, d.getName());
			d = d.getParent();
		}

		// A field already under the key set is returned unchanged, and no twin is created.
		if (d == keys)
			return key;

		DataField data = new DataField(key.getName());
		// The new key is stored under the dotted path, not under the bare field name.
		keys.addData(sb.toString(), data);
		// make link between these two keys
		key.addTwin(data);

		return data;
	}

	public DataField add(String name) {
		DataField df = new DataField(name);
		addDataNormal(df);
		return df;
	}

	public DataField add(String name, Object origCont) {
		DataField df = new DataField(name, origCont);
		addDataNormal(df);
		return df;
	}

	public DataSet seg(String name) {
		DataSet ds = new DataSet(name);
		addDataNormal(ds);
		return ds;
	}

	public DataField tmp(String name) {
		DataField tmp = new DataField(name);
		addDataTemporal(tmp);
		return tmp;
	}

	public DataField tmp(String name, Object origCont) {
		DataField tmp = new DataField(name, origCont);
		addDataTemporal(tmp);
		return tmp;
	}

	public SubDataSet itm(String name, SubDocument subDocument) {
		SubDataSet sds = new SubDataSet(name, subDocument);
		addDataNormal(sds);
		return sds;
	}

	/*
	 * Constructs KNumberedSubDataSet object and adds this set to the normal data
	 * 
	 * @param name name of sub document item
	 * 
	 * @param subDocument sub document associate with created KNumberedSubDataSet
	 * 
	 * @return created KNumberedSubDataSet object
	 */

	public KNumberedSubDataSet numberedItm(String name, KNumberedSubDocument subDocument) {
		KNumberedSubDataSet sds = new KNumberedSubDataSet(name, subDocument);
		addDataNormal(sds);

		return sds;
	}

	/**
	 * D.Data structure so access method: get sub-structure DataSet by name
	 * @param name The name of dataset.
	 * @return The dataset that is found by the name.
	 */

	public DataSet ds(String name) {
		return (DataSet) findData(name);
	}

	/**
	 * D.Data structure so access method: get DataField element by name
	 * @param name The name of data field.
	 * @return The data field that is found by the name.
	 */

	public DataField de(String name) {
		return (DataField) findData(name);
	}

	/* Interface implementation end */

	/**
	 * Checks whether the event is an operation of the started operation class and access to it
	 * is granted.
	 */
	
	public boolean isAuthorizedFinalAction(int eventID) {
		// True only for an operation of the started OperationClass whose ID matches eventID and
		// which passes both checkAccessRight and checkAccessRightGCF.
		AbstractOperation ao = getStartedOperation();
		if (ao instanceof OperationClass) {
			OperationClass oc = (OperationClass) ao;
			Operation[] ops = oc.getOperations();
			if (ops == null || ops.length == 0) {
				return false;
			} else {
				int[] opIds = new int[ops.length];
				for (int i = 0; i < ops.length; i++) {
					opIds[i] = ops[i].getID();
				}
				// accessGranted is indexed parallel to opIds and ops.
				boolean[] accessGranted = checkAccessRightGCF(opIds);
				if (accessGranted == null)
					return false;

				for (int i = 0; i < ops.length; i++) {
					if (opIds[i] == eventID
							&& checkAccessRight(ops[i].getID()) && accessGranted[i]
					)
						return true;
				}
			}
		}
		return false;
	}

	public String getOperationClassName() {
		AbstractOperation ao = getStartedOperation();
		if (ao instanceof OperationClass) {
			OperationClass oc = (OperationClass) ao;
			return oc.getName();
		} else {
			// An empty string, never null, when no OperationClass is started.
			return "";
		}

	}

}
