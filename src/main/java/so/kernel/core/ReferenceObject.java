/*
 * Holds a reference's table data either as a list of DataSet records or as gzip-compressed Java
 * serialized bytes: the column-name list, an int[] of types, then each row's values column by
 * column. prepare decodes those bytes once into records, after which the record accessors work.
 * getData instead returns column names and types through one-slot out arrays and gives a row
 * iterator that reads records when present or streams straight from the compressed bytes.
 */
package so.kernel.core;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import so.util.collections.EnumerationIter;

/** dane referencji w postaci listy rekordów
 * lub skompresowanych danych binarnych
 */
public class ReferenceObject implements Cloneable,Serializable {
	
	/** marker klasy */
	private static final long serialVersionUID = 6224604145560702554L;
	public final static String GET_INFO = "gI";
	/** identyfikator referencji */
	public final static String GET_ID = "gi";
	/** dane referencji */
	public final static String GET_DATA = "gd";
	public final static String GET_SUBSTITUTE = "gs";
	/** identyfikator referencji */
	private int id;
	/** dane referencji */
	private List<DataSet> records = null;
	/** dane referencji w postaci binarnej */
	private byte[] serial = null;
	/** kolejność kolumn */
	private List<String> columnOrder = new ArrayList<String>();
	/** typy danych */
	private int[] types = null;
	
	/** tworzenie referencji z danych binarnych */
	public ReferenceObject(int id,byte[] serial) {
		this.id = id;
		// The array is copied so later changes by the caller do not alter the stored stream;
		// getSerialData copies again on the way out.
		this.serial = serial != null ? serial.clone() : null;
	}
	
	public ReferenceObject(int id,List<DataSet> records) {
		this.id = id;
		this.records = records;
	}
	
	/** informacja w postaci binarnej */
	public byte[] getSerialData() {
		return serial!=null ? serial.clone() : null;
	}
	
	/** zwracanie identyfikatora referencji */
	public int getReferenceId() { return id; }
	
	/** zwracanie enumeracji zawierającej zbiór
	 * danych typu DS */
	public Enumeration<DataSet> getRecords() { 
		// Records is null until prepare runs or the list constructor is used, so this and the
		// other record accessors need one of those first.
		return new EnumerationIter<DataSet>(records.iterator()); 
	}
	
	/** umożliwia dostęp do liczby rekordów */
	public int getRecordsCount() {
		return records.size();
	}
	
	/** pozwala dostać się do danych typu DS po
	 * indexie */
	public DataSet getRecord(int index) {
		return records.get(index);
	}
	
	/** pobieranie kolejności kolumn */
	public Enumeration<String> getColumns() { 
		return new EnumerationIter<String>(columnOrder.iterator()); 
	}
		
	/**
	 * Fills types[0] and columnOrder[0] as out-parameters, so each array needs at least one slot.
	 * If the stream cannot be opened or its header read, the error is logged and null is returned
	 * instead of an iterator.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Object[]> getData(int[][] types,String[][] columnOrder) {
		if ( records != null ) {
			types[0] = this.types.clone();
			columnOrder[0] = this.columnOrder.toArray(new String[this.columnOrder.size()]);
			return new IteratorDS(this.columnOrder.size()); 
		}
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(serial);
			GZIPInputStream gzip = new GZIPInputStream(bais, 4096);
			ObjectInputStream in = new ObjectInputStream(gzip);
			List<String> names = (List<String>)in.readObject();
			columnOrder[0] = names.toArray(new String[names.size()]);
			types[0] = (int[])in.readObject();
			return new IteratorIO(names.size(),in);
		} catch (Exception e) {
			Logger.getLogger(ReferenceObject.class.getName()).
				log(Level.SEVERE, null, e);
			return null;
		}
	}
	
	public void prepare() {
		// Records is set inside the lock before decoding, so every later call returns at once,
		// even while the first call is still decoding.
		synchronized (this) {
			if ( records != null ) {
				return;
			}
			records = new ArrayList<DataSet>();
		}
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(serial);
			GZIPInputStream gzip = new GZIPInputStream(bais, 4096);
			ObjectInputStream in = new ObjectInputStream(gzip);
			@SuppressWarnings("unchecked")
			List<String> names = (List<String>)in.readObject();
			columnOrder = names;
			types = (int[])in.readObject();		
			// The loop has no exit test; reading past the last value throws EOFException, which is
			// the normal end. A row cut short by EOF is not added.
			while (true) {
				DataSet ds = new DataSet();
				for (int i = 0; i < columnOrder.size(); i++) {
					Object columnName = columnOrder.get(i);
					Object value = in.readObject();
					ds.addData( new DataField(columnName,value) );
				}
				records.add(ds);
			}
		} catch (EOFException e) {					
		} catch (IOException e) {
			Logger.getLogger(ReferenceObject.class.getName()).
				log(Level.SEVERE, null, e);
		} catch (ClassNotFoundException e) {
			Logger.getLogger(ReferenceObject.class.getName()).
				log(Level.SEVERE, null, e);
		} finally {
			// The bytes are dropped whether decoding succeeded or not, so from here on only
			// records serves data.
			serial = null;
		}
	}
	
	@Override
	public String toString() {
		return "RefenceObject: "+id+" columns = "+columnOrder;
	}
	
	/**
	 * One-row lookahead: hasNext fetches and caches the next row, and next hands it out and clears
	 * the cache. Because getNext signals the end with null, a null row cannot be told apart from
	 * the end.
	 */
	private abstract class MyIterator<E> implements Iterator<E> {
	
		private E rval; 
		@Override
		public boolean hasNext() {
			if ( rval == null ) {
				rval = getNext();
			}
			return rval != null;
		}
		@Override
		public E next() {
			if (rval == null && !hasNext()) {
				throw new NoSuchElementException();
			}
			E r = rval;
			rval = null;
			return r;
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		protected abstract E getNext(); 
	}
	
	private class IteratorDS extends MyIterator<Object[]> {
		private final int columns;
		private int index = 0;
		IteratorDS(int columns) {
			this.columns = columns;
		}
		@Override
		protected Object[] getNext() {
			Object rval[] = null;;
			if ( index < records.size() ) {
				DataSet ds = getRecord(index++);
				rval = new Object[columns];
				for (int i = 0; i < columns; i++) {
					// Values are placed in columnOrder order, so index i of each row matches
					// columnOrder[0] as filled by getData.
					Data d = ds.getData((Object) columnOrder.get(i));
					rval[i] = d.getContent();
				}
			}

			return rval;
		}
	}
	
	private class IteratorIO extends MyIterator<Object[]> {
		private final ObjectInputStream in;
		private final int columns;
		private IteratorIO(int columns,ObjectInputStream in) {
			super();
			this.in = in;
			this.columns = columns;
		}
		/** pobieranie obiektu */
		@Override
		protected Object[] getNext() {
			Object[] rval = null;
			try {
				rval = new Object[columns];
				for (int i = 0; i < columns; i++) {
					rval[i] = in.readObject();
				}
			} catch (Exception e) {
				rval = null;
				try{ in.close(); } catch (IOException e1) {}
			}
			return rval;
		}
		protected void finalize() throws Throwable {
			super.finalize();
			try{ in.close(); } catch (IOException e) {}
		}
	}
}
