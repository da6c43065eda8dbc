/*
 * Ordered set of numbered documents in which each element's name and its RNK key both equal its
 * 1-based position. Insert and delete shift the following documents by one, renaming and
 * re-ranking each, so getDocumentRank is a direct name lookup. addDocument, containsDocument and
 * deleteDocument(DocumentInterface) locate a document through its own rank. An optional model
 * document is cloned by createDocument and saved along with the contents.
 */
package so.kernel.core.lightweight;

import java.io.IOException;
import java.util.Enumeration;

import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.interfaces.DocumentInterface;
import so.kernel.core.interfaces.KNumberedDocumentInterface;
import so.kernel.core.interfaces.KNumberedDocumentSetInterface;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

/**
 * Each document is stored under its rank as a string name, "1" to "size", with no gaps: it is
 * renamed to its rank before it is added.
 */
public class LNumberedSet extends DataSet implements
		KNumberedDocumentSetInterface {

	private static final long serialVersionUID = 6126212416395782274L;

	/**
	 * Template cloned by createDocument; may be null, in which case a plain LNumberedDocument is
	 * created.
	 */
	private KNumberedDocumentInterface model;

	/** For the desktop loader, which creates the set before loadDesktop fills it. */
	public LNumberedSet() {
	}

	public LNumberedSet(String name) {
		this(name, null);
	}

	public LNumberedSet(String name, KNumberedDocumentInterface model) {
		super(name);
		this.model = model;
	}

	public int countDocuments() {
		return size();
	}

	public KNumberedDocumentInterface getDocumentRank(int rank) {
		return (KNumberedDocumentInterface) getData(Integer.toString(rank));
	}

	/**
	 * Example with four documents, deleting 2: "2" is removed, then 3 becomes "2" and 4 becomes
	 * "3". max is taken before the removal so that the last rank is still reached.
	 */
	public boolean deleteDocument(int rank) {
		Data d = getData(Integer.toString(rank));
		if (d == null) {
			return false;
		}
		int max = size();
		removeData(d);
		for (int i = rank + 1; i <= max; i++) {
			d = getData(Integer.toString(i));
			removeData(d);
			((KNumberedDocumentInterface) d).setRankOfDocument(i - 1);
			d.setName(Integer.toString(i - 1));
			addData(Integer.toString(i - 1), d);
		}
		return true;
	}

	public int insertDocumentAt(KNumberedDocumentInterface ins, int rank) {

		// Ranks are clamped to 1..size+1; with three documents, rank 9 becomes 4 (append) and rank
		// 0 becomes 1.
		if (rank > size() + 1) {
			rank = size() + 1;
		}

		if (rank < 1) {
			rank = 1;
		}

		ins.setRankOfDocument(rank);

		int max = size();
		// shift from the end so no rank is overwritten before it is moved
		for (int i = max; i >= rank; i--) {
			// With three documents and rank 2, this moves 3 to "4" and then 2 to "3", leaving "2"
			// free for ins.
			Data d = getData(Integer.toString(i));
			removeData(d);
			((KNumberedDocumentInterface) d).setRankOfDocument(i + 1);
			d.setName(Integer.toString(i + 1));
			addData(Integer.toString(i + 1), d);
		}
		ins.setRankOfDocument(rank);
		((Data) ins).setName(Integer.toString(rank));
		addData(Integer.toString(rank), (Data) ins);
		return rank;

	}

	public DocumentInterface createDocument() {
		return model != null ? (DocumentInterface) ((DataSet) model).clone()
				: new LNumberedDocument();
	}

	public <T extends DataSet> Enumeration<T> getAllElements() {
		final Enumeration<Data> it = elements();
		return new Enumeration<T>() {

			public boolean hasMoreElements() {
				return it.hasMoreElements();
			}

			@SuppressWarnings("unchecked")
			public T nextElement() {
				return (T) it.nextElement();
			}
		};
	}

	public boolean deleteDocument(DocumentInterface data) {
		if (data instanceof KNumberedDocumentInterface) {
			KNumberedDocumentInterface doc = (KNumberedDocumentInterface) data;
			// Identity check: a different document that only carries the same rank is not deleted.
			if (getData(Integer.toString(doc.getRankOfDocument())) == data) {
				return deleteDocument(doc.getRankOfDocument());
			}
		}
		return false;
	}

	public boolean addDocument(DocumentInterface newData) {
		if (!(newData instanceof KNumberedDocumentInterface)) {
			return false;
		}
		KNumberedDocumentInterface doc = (KNumberedDocumentInterface) newData;
		int rank = doc.getRankOfDocument();
		// Unlike insertDocumentAt, an out-of-range rank on either side appends, so a document with
		// rank 0 or below goes to the end.
		if (rank > size() + 1) {
			rank = size() + 1;
		}
		if (rank < 1) {
			rank = size() + 1;
		}
		insertDocumentAt(doc, rank);
		return true;

	}

	public boolean containsDocument(DocumentInterface document) {
		if (!(document instanceof KNumberedDocumentInterface)) {
			return false;
		}
		KNumberedDocumentInterface doc = (KNumberedDocumentInterface) document;
		return getData(Integer.toString(doc.getRankOfDocument())) == document;
	}

	public void clear() {
		final Enumeration<Data> _enum = elements();
		while (_enum.hasMoreElements()) {
			Data d = _enum.nextElement();
			removeData(d);
		}

	}

	/**
	 * Copia los datos de todos los objetos en correspondencia.
	 * Si no existe uno de los objetos también lo crea.
	 */
	@Override
	public void copyFrom(DataSet set) {
		// Another numbered set of a different class is merged by rank. With two documents here and
		// four there, clones of 3 and 4 are added through addDocument, and 1 and 2 copy their
		// contents in place. Documents beyond the source's count are kept.
		if (set instanceof LNumberedSet) {
			super.copyFrom(set);
		} else if (set instanceof KNumberedDocumentSetInterface) {
			KNumberedDocumentSetInterface docs = (KNumberedDocumentSetInterface) set;
			int tsize = docs.countDocuments();
			int size = countDocuments();
			for (int i = size + 1; i <= tsize; i++) {
				KNumberedDocumentInterface ndoc = (KNumberedDocumentInterface) ((DataSet) docs
						.getDocumentRank(i)).clone();
				addDocument(ndoc);
			}
			for (int i = 1; i <= size && i <= tsize; i++) {
				((DataSet) getDocumentRank(i)).copyFrom((DataSet) docs
						.getDocumentRank(i));
			}
		} else {
			super.copyFrom(set);
		}
	}

	@Override
	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		// The model is written before the contents, and loadDesktop reads them back in the same
		// order.
		sos.writeObject(model);
		super.saveDesktop(sos);
	}

	@Override
	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		model = (KNumberedDocumentInterface) sis.readObject();
		super.loadDesktop(sis);
	}
	
	

}
