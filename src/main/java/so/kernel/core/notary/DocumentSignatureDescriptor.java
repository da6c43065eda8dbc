/*
 * Holds the settings for signing a document: a signature document whose root node selects the data
 * to sign, plus flags for signing the whole document and for taking one signature. Callers fill
 * the selection through getRoot, or call createWholeDocument to rebuild the root so that it lists
 * every item of a given data set.
 */
package so.kernel.core.notary;

import java.io.Serializable;

import so.kernel.core.DataSet;
import so.kernel.core.notary.dom.SignDataSet;
import so.kernel.core.notary.dom.SignDocument;

public class DocumentSignatureDescriptor implements Serializable {

	private static final long serialVersionUID = 3730239226672527142L;
	private SignDocumentImpl signDoc = null;
	/**
	 * Transient, so it is null after deserialization even though signDoc is restored; getRoot then
	 * takes it again from signDoc.
	 */
	private transient SignDataSetNode root = null;
	private boolean isDocumentSignatureDescriptor = true;
	private boolean  oneSignature = false;

	/**
	 * The no-argument and one-argument constructors pass true for each flag they leave out, so the
	 * false default on oneSignature is always replaced.
	 */
	public DocumentSignatureDescriptor() {
		this(true);
	}
	
	public DocumentSignatureDescriptor(boolean signWholeDoc) {
		this(signWholeDoc, true);
	}

	public DocumentSignatureDescriptor(boolean signWholeDoc, boolean oneSignature) {
		signDoc = new SignDocumentImpl();
		root = (SignDataSetNode) signDoc.getRootNode();
		isDocumentSignatureDescriptor = signWholeDoc;
		this.oneSignature = oneSignature;
	}
	
	public SignDocument getSignDocument() {
		return signDoc;
	}
	
	public SignDataSet getRoot() {
		if (root == null) {
			root = (SignDataSetNode) signDoc.getRootNode();
		}
		return root;
	}
	
	public void setSignWholeDoc(boolean whole) {
		isDocumentSignatureDescriptor = whole;
	}
	
	public boolean isSignWholeDoc() {
		return isDocumentSignatureDescriptor;
	}
	
	public boolean isOneSignature() {
		return oneSignature;
	}
	
	public void setOneSignature(boolean oneSignature) {
		this.oneSignature = oneSignature;
	}
	
	public SignDocument createWholeDocument(DataSet doc) {
		SignDataSetNode rootTemp = (SignDataSetNode) signDoc.getRootNode();
		// includeAll has to be set before make so the copy lists every child of doc at every
		// depth; it is cleared on the new root afterwards, while the old root node keeps it.
		rootTemp.includeAll();
		rootTemp = (SignDataSetNode) rootTemp.make(signDoc, doc);
		signDoc.setRootNode(rootTemp);
		rootTemp.includeAll(false);
		return signDoc;
	}
	
}
