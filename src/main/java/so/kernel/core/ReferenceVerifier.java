package so.kernel.core;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Weryfikator referencji. Umożliwia przeszukanie danych referencji
 * i znalezienie rekordu, który
 * spełnia zadane kryteria
 */
public class ReferenceVerifier {
	
	/** interfejs rekordu danych  */
	public static interface Row {
		
		/** zwracanie ilości kolumn  */
		public int getColumnCount();
		
		/** pobieranie nazwy kolumny po indeksie 
		 * @param index index kolumny
		 * @return nazwa kolumny */
		public String getColumnName(int index);
		
		/** pobieranie indeksu kolumny
		 * @param columnName nazwa poszukiwanej kolumny
		 * @return indeks w przypadku nieodnalezienia -1
		 */
		public int getColumnIndex(String columnName);
		
		/**
		 * pobiera wartosc komorki pod indeksem index
		 */
		public Object get(int index);
		
		/**
		 * 
		 * pobiera wartosc komorki pod podana nazwa kolumny, rownowazne getColumnIndex
		 * i get(id) w osobnym wywolaniu
		 */
		public Object get(String columnName);
	}
	/**
	 * Interfejs do weryfikacji danych.
	 * 
	 */
	public static interface ReferenceVerifierVar {
		
		/** przeszukuje tablice danych, za pomocą obiektu iteratora zwracana jest kolumna docelowa
		 * @param refId identyfikator referencji
		 * @param targetColumnName nazwa kolumny docelowej
		 * @param columnNames tablica zawierająca nazwy kolumn które należy sprawdzić
		 * @param values - tablica wartości dla których należy dokonać sprawdzania
		 * @return Iterator
		 */
		public Iterator<?> find(String refId,String targetColumnName, String[] columnNames, Object[] values);
		
		/** przeszukuje dane referencji
		 * @param refId identyfikator referencji
		 * @param columnNames tablica zawierająca nazwy kolumn które należy sprawdzić
		 * @param values - tablica wartości dla których należy dokonać sprawdzania
		 * @return iterator
		 */
		public Iterator<Row> find(String refId,String[] columnNames, Object[] values);
		
		/**
		 * zwraca iterator wartości kolumny docelowej referencji
		 * @param refId identyfikator referencji
		 * @param targetColumnName nazwa kolumny docelowej
		 */
		public Iterator<?> find(String refId, String targetColumnName);

		/**
		 * sprawdza czy istnieje wiersz spelniajacy podane kryteria
		 * @param refId identyfikator referencji
		 * @param columnNames tablica zawierająca nazwy kolumn które należy sprawdzić
		 * @param values - tablica wartości dla których należy dokonać sprawdzania
		 */
		public boolean contains(String refId, String[] columnNames, Object[] values);
		
		/**
		 * zamyka iterator i zwalnia jego zasoby
		 */
		void closeIterator(Iterator<?> it);
	}
	
	/**
	 * Every method delegates to this implementation without checks, so it must not be null.
	 */
	private final ReferenceVerifierVar var;

	public ReferenceVerifier(ReferenceVerifierVar operation) {
		this.var = operation;
	}
	
	/**
	 * Single-criterion form. The column name and value are wrapped in one-element arrays and
	 * paired by index, as in the array form.
	 */
	public Iterator<?> find(String refId, String targetColumnName, String criteriaColumnName, Object value) {
		return var.find(refId, targetColumnName, new String[] {criteriaColumnName}, new Object[] {value});
	}

	public Iterator<Row> find(String refId, String criteriaColumnName, Object value) {
		return var.find(refId, new String[] {criteriaColumnName}, new Object[] {value});
	}

	
	public Iterator<?> find(String refId, String targetColumnName) {
		return var.find(refId, targetColumnName);
	}
	
	/**
	 * columnNames and values pair by index, so columnNames[i] is checked against values[i].
	 */
	public Iterator<?> find(String refId, String targetColumnName, String[] columnNames, Object[] values) {
		return var.find(refId, targetColumnName, columnNames, values);
	}
	
	public Iterator<Row> find(String refId, String[] columnNames, Object[] values) {
		return var.find(refId, columnNames, values);
	}
	
	/**
	 * zwalnia zasoby zarezerwowane przez iterator
	 */
	public void closeIterator(Iterator<?> iterator) {
		var.closeIterator(iterator);
	}

	/**
	 * Sprawdza czy istnieje wiersz w referencji
	 * @see #contains(String, String[], Object[])
	 */
	public boolean contains(String refId, String criteriaColumnName,
			Object value) {
		return var.contains(refId, new String[] {criteriaColumnName}, new Object[] {value});
	}	
	
	/**
	 * Sprawdza czy istnieje wiersz w referencji
	 * @param refId identyfikator referencji
	 * @param columnNames nazwy kolumn które brane są do weryfikacji
	 * @param values wartości dla kolumn
	 * @return true jezeli istnieje wiersz , false jezeli nie istnieje
	 */
	public boolean contains(String refId, String[] columnNames,
			Object[] values) {
		return var.contains(refId, columnNames, values);
	}	
	/**
	 * fabryka Verifier dla przekazanego dokumentu
	 *
	 */
	public static abstract class ReferenceVerifierFactory{

		/**
		 * Holds the first provider found by ServiceLoader. Stays null when none is registered or
		 * loading fails, until setCurrentFactory is called.
		 */
		private static ReferenceVerifierFactory factory;
		/**
		 * statyczna inicjalizacja fabryki
		 */
		static{
			// Only the first provider is used. Any providers after it are ignored.
			ServiceLoader<ReferenceVerifierFactory> loader = ServiceLoader.load(ReferenceVerifierFactory.class);
			Iterator<ReferenceVerifierFactory> it = loader.iterator();
			// Both hasNext and next may throw ServiceConfigurationError for a bad provider entry,
			// so both sit inside the try. The error is logged and the class still initializes.
			try{
				if (it.hasNext()) {
					factory = it.next();
				}
			}catch (ServiceConfigurationError ex){
				Logger.getLogger(ReferenceVerifierFactory.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		public static ReferenceVerifierFactory getCurrentFactory(){
			return factory;
		}
		
		/**
		 * Replaces the factory for all later callers of getCurrentFactory, including one found by
		 * ServiceLoader.
		 */
		public static void setCurrentFactory(ReferenceVerifierFactory fact){
			factory=fact;
		}
		
		public abstract ReferenceVerifier getVerifier(Document document);
	}

}
