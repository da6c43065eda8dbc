/*
 * Numbered document that reserves a RNK key field for its position in a set and reports changes
 * from its normal part only.
 */
package so.kernel.core.lightweight;

import so.kernel.core.interfaces.KDocumentInterface;
import so.kernel.core.interfaces.KNumberedDocumentInterface;

public class LNumberedDocument extends LDocument implements KNumberedDocumentInterface {

	private static final long serialVersionUID = -4619563280120461312L;
	
	public static final String RNK = "RNK";

	public LNumberedDocument() {
	}

	public LNumberedDocument(String name) {
		super(name);
	}

	public boolean isEmpty() {
		return false;
	}

	@Override
	public final void define() {
		key(RNK).setPasteManually(); 
		define_DataModel();
	}

	public int getRankOfDocument() {
		return getKeys().de(RNK).getInt(0);
	}

	public void setRankOfDocument(int rank) {
		getKeys().de(RNK).tryToSetContent(rank);
	}
	
	@Override
	public boolean hasOriginalContent() {
		return getNormal().hasOriginalContent();
	}
	
	@Override
	public boolean isChanged() {
		return !hasOriginalContent();
	}

	@Override
	public void define_DocumentRules(KDocumentInterface theDocument) {
	}

}
