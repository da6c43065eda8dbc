/*
 * Builds a lightweight document as a DataSet with two child sets, keys and normal, created in the
 * constructor before define runs. Factory methods add key fields to keys, and regular fields,
 * segments and item sets to normal; temporary fields are added as links in normal. Lookups search
 * the document itself, then normal, then keys.
 */
package so.kernel.core.lightweight;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.SubDataSet;
import so.kernel.core.SubDocument;
import so.kernel.core.interfaces.KDocumentInterface;

public class LDocument extends DataSet implements KDocumentInterface {

	private static final long serialVersionUID = 3419416759320114238L;

	public LDocument() {
		construct();
	}
	
	public LDocument(String name) {
		super(name);
		construct();
	}
	
	/**
	 * define runs from the constructor, so an override executes before any field initializers of
	 * the subclass; both child sets already exist at that point.
	 */
	private void construct() {
		DataSet keys = new DataSet(KEYS_ID);
		addData(keys);
		DataSet normal = new DataSet(NORMAL_ID);
		addData(normal);
		define();
	}
	
	@Override
	public void define_DataModel() {
	}

	@Override
	public void define_DocumentRules(KDocumentInterface theDocument) {
	}

	@Override
	public void define() {
	}

	@Override
	public void initialize() {
	}

	@Override
	public DataSet getKeys() {
		return (DataSet) getData(KEYS_ID);
	}

	@Override
	public void addDataKey(Data data) {
		getKeys().addData(data);
	}

	@Override
	public DataSet getNormal() {
		return (DataSet) getData(NORMAL_ID);
	}

	@Override
	public void addDataNormal(Data data) {
		getNormal().addData(data);
	}

	@Override
	public Data findData(Object name) {
		Data d = getData(name);
		if (d != null) {
			return d;
		}
		d = getNormal().getData(name);
		if (d != null){
			return d;
		}
		d = getKeys().getData(name);
		return d;
	}

	@Override
	public DataField findDataField(Object name) {
		// Throws ClassCastException when the name resolves to a Data that is not a DataField.
		return (DataField) findData(name);
	}

	/**
	 * Para saber si hubieron cambios el normal debe poder decir si tuvo
	 * cambios. En caso positivo tambien va a tener cambios el documento.
	 */
	public boolean isChanged() {
		return !hasOriginalContent();
	}

	/**
	 * Define el criterio de agregar un dato temporal: se agrega como link en
	 * el normal.
	 */
	@Override
	public void addDataTemporal(Data value) {
		getNormal().addLink(value);
	}

	@Override
	public DataField key(String name) {
		DataField myKey = new DataField(name);
		addDataKey(myKey);
		return myKey;
	}

	@Override
	public DataField key(DataField key) {
		DataSet keys = getKeys();
		keys.addData(key);
		return key;
	}

	@Override
	public DataField add(String name) {
		DataField df = new DataField(name);
		addDataNormal(df);
		return df;
	}

	@Override
	public DataSet seg(String name) {
		DataSet dataSet = new DataSet(name);
		addDataNormal(dataSet);
		return dataSet;
	}

	@Override
	public DataField tmp(String name) {
		DataField tmp = new DataField(name);
		addDataTemporal(tmp);
		return tmp;
	}

	@Override
	public SubDataSet itm(String name, SubDocument subDocument) {
		SubDataSet sds = new SubDataSet(name, subDocument);
		addDataNormal(sds);
		return sds;
	}

	@Override
	public DataSet ds(String name) {
		// ds and de share findData's search order and cast its result, so a name of the other type
		// throws ClassCastException.
		return (DataSet) findData(name);
	}

	@Override
	public DataField de(String name) {
		return (DataField) findData(name);
	}
	
}
