package so.kernel.core;

import java.util.Date;
import java.util.Iterator;

import so.aref.ArefRow;
import so.kernel.core.aref.ARefVerifierVar;

/**
 * Die Klasse kapselt die im SmartObjects Umfeld relevanten Funktionen zum Verwenden eines ARef-/HT-Systems. Mit dieser Klasse können Elemente im ARef-/HT-System
 * gefunden werden.
 *
 */
public class ARefVerifier {

	private final ARefVerifierVar refVar;

	/**
	 * Der Konstruktor nimmt das für die Suche benötigte Objekt entgegen.
	 *
	 * @param refVar
	 *            Referenz auf das ARef-/HT-Interaktions-Objekt
	 */
	public ARefVerifier(final ARefVerifierVar refVar) {
		this.refVar = refVar;
	}

	/**
	 * Findet den Wert aus der Spalte columnName einer Referenztabelle, wobei dieser in einer Zeile mit der übergebenen RefId steht.
	 *
	 * @param refId
	 *            Referenzschlüssel zur Identifikation der Entität
	 * @param targetColumnName
	 *            Name der Spalte aus welcher der Inhalt zurückgegeben werden soll
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	public Iterator<Object> findRef(final String refId, final String targetColumnName) {
		// Reference lookup: the flag false marks a plain reference table, and the null date means
		// no point in time is used; null criteria arrays select every row.
		return refVar.find(refId, false, (Date) null, targetColumnName, null, null);
	}

	/**
	 * Findet den Wert aus der Spalte columnName einer Referenztabelle, wobei dieser in einer Zeile mit der übergebenen RefId steht.
	 *
	 * @param refId
	 *            Referenzschlüssel zur Identifikation der Entität
	 * @param targetColumnName
	 *            Name der Spalte aus welcher der Inhalt zurückgegeben werden soll
	 * @param criteriaColumnName
	 *            Name der Spalte für das Kriterium
	 * @param value
	 *            Kriterium, welches die Elemente aus targetColumnName matchen müssen
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Object> findRef(final String refId, final String targetColumnName, final String criteriaColumnName, final Object value) {
		// The single criterion is wrapped in one-element arrays so that index 0 of the names lines
		// up with index 0 of the values.
		return refVar.find(refId, false, (Date) null, targetColumnName, new String[] { criteriaColumnName }, new Object[] { value });
	}

	/**
	 * Findet den Wert aus der Spalte columnName einer Referenztabelle, wobei dieser in einer Zeile mit der übergebenen RefId steht.
	 *
	 * @param refId
	 *            Referenzschlüssel zur Identifikation der HT-Tabelle
	 * @param targetColumnName
	 *            Name der Spalte aus welcher der Inhalt zurückgegeben werden soll
	 * @param columnNames
	 *            Name der Spalte für die Kriterien
	 * @param values
	 *            Kriterien, welche die Elemente (Reihen) aus targetColumnName matchen müssen
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	public Iterator<Object> findRef(final String refId, final String targetColumnName, final String[] columnNames, final Object[] values) {
		// columnNames and values are matched by index, so both arrays must have the same length; a
		// value at position j is compared with the column at position j.
		return refVar.find(refId, false, (Date) null, targetColumnName, columnNames, values);
	}

	/**
	 * Findet alle Reihen von Eintraegen der VersioningTable, die den uebergebenen Kriterien entsprechen.
	 *
	 * @param refId
	 *            Referenzschlüssel zur Identifikation der Entität
	 * @param columnNames
	 *            Name der Spalte für die Kriterien
	 * @param values
	 *            Kriterien, welche die Elemente (Reihen) aus targetColumnName matchen müssen
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	public Iterator<ArefRow> findRef(final String refId, final String[] columnNames, final Object[] values) {
		// This overload returns whole ArefRow objects instead of the content of one target column.
		return refVar.find(refId, false, (Date) null, columnNames, values);
	}

	/**
	 * Findet den Wert aus der Spalte columnName einer Referenztabelle, wobei dieser in einer Zeile mit der übergebenen RefId steht.
	 * @param htId Referenzschlüssel zur Identifikation der Entität
	 * @param targetColumnName Name der Spalte aus welcher der Inhalt zurückgegeben werden soll
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	public Iterator<Object> findHT(final String htId, final String targetColumnName) {
		// The flag true selects the historized system; new Date() takes the current time at the
		// moment of the call, so two calls can see different versions.
		return refVar.find(htId, true, new Date(), targetColumnName, null, null);
	}

	/**
	 * Findet den Wert aus der Spalte columnName einer Referenztabelle, wobei dieser in einer Zeile mit der übergebenen RefId steht.
	 *
	 * @param htId Referenzschlüssel zur Identifikation der Entität
	 * @param targetColumnName Name der Spalte aus welcher der Inhalt zurückgegeben werden soll
	 * @param criteriaColumnName Name der Spalte für das Kriterium
	 * @param value Kriterium, welches die Elemente aus targetColumnName matchen müssen
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Object> findHT(final String htId, final String targetColumnName, final String criteriaColumnName, final Object value) {
		// Same as the two-argument findHT, but restricted to rows whose criteria column matches
		// value; evaluated at the current time.
		return refVar.find(htId, true, new Date(), targetColumnName, new String[] { criteriaColumnName }, new Object[] { value });
	}

	/**
	 * Findet den Wert aus der Spalte columnName einer Referenztabelle, wobei dieser in einer Zeile mit der übergebenen RefId steht.
	 *
	 * @param htId Referenzschlüssel zur Identifikation der HT-Tabelle
	 * @param targetColumnName Name der Spalte aus welcher der Inhalt zurückgegeben werden soll
	 * @param columnNames Name der Spalte für die Kriterien
	 * @param values Kriterien, welche die Elemente (Reihen) aus targetColumnName matchen müssen
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	public Iterator<Object> findHT(final String htId, final String targetColumnName, final String[] columnNames, final Object[] values) {
		// Uses the current time as the historization point; columnNames and values must be
		// parallel arrays of equal length.
		return refVar.find(htId, true, new Date(), targetColumnName, columnNames, values);
	}

	/**
	 * Findet alle Reihen von Eintraegen der VersioningTable, die den uebergebenen Kriterien entsprechen.
	 *
	 * @param htId Referenzschlüssel zur Identifikation der Entität
	 * @param columnNames Name der Spalte für die Kriterien
	 * @param values Kriterien, welche die Elemente (Reihen) aus targetColumnName matchen müssen
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	public Iterator<ArefRow> findHT(final String htId, final String[] columnNames, final Object[] values) {
		// Returns whole rows of the historized table that are valid now and match all criteria.
		return refVar.find(htId, true, new Date(), columnNames, values);
	}

	/**
	 * Findet den Wert aus der Spalte columnName einer Referenztabelle, wobei dieser in einer Zeile mit der übergebenen RefId steht.
	 *
	 * @param htId Referenzschlüssel zur Identifikation der Entität
	 * @param timestamp
	 *            Historisierungszeitpunkt für die Auswahl der Entität
	 * @param targetColumnName Name der Spalte aus welcher der Inhalt zurückgegeben werden soll
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	public Iterator<Object> findHT(final String htId, final Date timestamp, final String targetColumnName) {
		// The caller chooses the historization point; passing null here forwards null unchanged
		// instead of substituting the current time.
		return refVar.find(htId, true, timestamp, targetColumnName, null, null);
	}

	/**
	 * Findet den Wert aus der Spalte columnName einer Referenztabelle, wobei dieser in einer Zeile mit der übergebenen RefId steht.
	 *
	 * @param htId Referenzschlüssel zur Identifikation der Entität
	 * @param timestamp
	 *            Historisierungszeitpunkt für die Auswahl der Entität
	 * @param targetColumnName Name der Spalte aus welcher der Inhalt zurückgegeben werden soll
	 * @param criteriaColumnName Name der Spalte für das Kriterium
	 * @param value Kriterium, welches die Elemente aus targetColumnName matchen müssen
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	@SuppressWarnings("unchecked")
	public Iterator<Object> findHT(final String htId, final Date timestamp, final String targetColumnName, final String criteriaColumnName, final Object value) {
		// Like the timestamp-free overload, but evaluated at the given timestamp.
		return refVar.find(htId, true, timestamp, targetColumnName, new String[] { criteriaColumnName }, new Object[] { value });
	}

	/**
	 * Findet den Wert aus der Spalte columnName einer Referenztabelle, wobei dieser in einer Zeile mit der übergebenen RefId steht.
	 *
	 * @param htId Referenzschlüssel zur Identifikation der HT-Tabelle
	 * @param timestamp
	 *            Historisierungszeitpunkt für die Auswahl der Entität
	 * @param targetColumnName Name der Spalte aus welcher der Inhalt zurückgegeben werden soll
	 * @param columnNames Name der Spalte für die Kriterien
	 * @param values Kriterien, welche die Elemente (Reihen) aus targetColumnName matchen müssen
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	public Iterator<Object> findHT(final String htId, final Date timestamp, final String targetColumnName, final String[] columnNames, final Object[] values) {
		// Evaluated at the given timestamp with parallel criteria arrays.
		return refVar.find(htId, true, timestamp, targetColumnName, columnNames, values);
	}

	/**
	 * Findet alle Reihen von Eintraegen der VersioningTable, die den uebergebenen Kriterien entsprechen.
	 *
	 * @param htId Referenzschlüssel zur Identifikation der Entität
	 * @param timestamp
	 *            Historisierungszeitpunkt für die Auswahl der Entität
	 * @param columnNames Name der Spalte für die Kriterien
	 * @param values Kriterien, welche die Elemente (Reihen) aus targetColumnName matchen müssen
	 *
	 * @return Inhalt an der Stelle columnName im Eintrag refId
	 */
	public Iterator<ArefRow> findHT(final String htId, final Date timestamp, final String[] columnNames, final Object[] values) {
		// Returns whole rows valid at timestamp that match all criteria.
		return refVar.find(htId, true, timestamp, columnNames, values);
	}

	/**
	 * Schliesst einen Iterator und veranlasst das AREF- bzw. HT-System die benoetigten Ressourcen freizugeben.
	 *
	 * @param iterator
	 *            Iterator der ggf. geschlossen werden soll
	 */
	public void closeIterator(final Iterator<?> iterator) {
		// Iterators from the find methods should be passed here when no longer needed, so that the
		// underlying system can release its resources.
		refVar.closeIterator(iterator);
	}

	/**
	 * Diese Methode definiert eine Prüfmethode, mit der festgestellt wird, ob ein einzelner Wert in der Referenztabelle
	 * existiert.
	 *
	 * @param refId
	 *            ID der Referenz
	 * @param columnName
	 *            Spaltenname in der Referenz Tabelle
	 * @param value
	 *            Wert der gesucht wird
	 * @return true, falls der Eintrag gefunden wurde, sonst false
	 */
	public boolean containsRef(final String refId, final String columnName, final Object value) {
		// Existence check in a plain reference table; the single column and value are wrapped as
		// one-element arrays.
		return refVar.contains(refId, false, (Date) null, new String[] { columnName }, new Object[] { value });
	}

	/**
	 * Diese Methode definiert eine Prüfmethode, mit der festgestellt wird, ob ein Satz von Werten in der Referenztabelle
	 * existiert.
	 *
	 * @param refId
	 *            ID der Referenz
	 * @param columnNames
	 *            Spaltenname in der Referenz Tabelle
	 * @param values
	 *            Werte der gesucht werden
	 * @return true, falls der Eintrag gefunden wurde, sonst false
	 */
	public boolean containsRef(final String refId, final String[] columnNames, final Object[] values) {
		// A row counts as found only if every column in columnNames holds the value at the same
		// index in values.
		return refVar.contains(refId, false, (Date) null, columnNames, values);
	}

	/**
	 * Diese Methode definiert eine Prüfmethode, mit der festgestellt wird, ob ein einzelner Wert in einem historisierten Eintrag zum jetzigen Zeitpunkt
	 * existiert.
	 *
	 * @param htId
	 *            ID der Referenz
	 * @param columnName
	 *            Spaltenname in der Referenz Tabelle
	 * @param value
	 *            Wert der gesucht wird
	 * @return true, falls der Eintrag gefunden wurde, sonst false
	 */
	public boolean containsHT(final String htId, final String columnName, final Object value) {
		// Checks existence at the current time, taken when the call is made.
		return refVar.contains(htId, true, new Date(), new String[] { columnName }, new Object[] { value });
	}

	/**
	 * Diese Methode definiert eine Prüfmethode, mit der festgestellt wird, ob ein einzelner Wert in einem historisierten Eintrag zum
	 * uebergebenen Zeitpunkt existiert.
	 *
	 * @param htId
	 *            ID der Referenz
	 * @param timestamp
	 *            Zeitpunkt, zu dem geprueft werden soll
	 * @param columnName
	 *            Spaltenname in der Referenz Tabelle
	 * @param value
	 *            Wert der gesucht wird
	 * @return true, falls der Eintrag gefunden wurde, sonst false
	 */
	public boolean containsHT(final String htId, final Date timestamp, final String columnName, final Object value) {
		// Checks existence at the given timestamp instead of the current time.
		return refVar.contains(htId, true, timestamp, new String[] { columnName }, new Object[] { value });
	}

	/**
	 * Diese Methode definiert eine Prüfmethode, mit der festgestellt wird, ob ein Satz von Werten in einem historisierten Eintrag zum jetzigen
	 * Zeitpunkt existiert.
	 *
	 * @param htId
	 *            ID der Referenz
	 * @param columnNames
	 *            Spaltenname in der Referenz Tabelle
	 * @param values
	 *            Werte der gesucht werden
	 * @return true, falls der Eintrag gefunden wurde, sonst false
	 */
	public boolean containsHT(final String htId, final String[] columnNames, final Object[] values) {
		// All criteria must match within one row that is valid at the current time.
		return refVar.contains(htId, true, new Date(), columnNames, values);
	}

	/**
	 * Diese Methode definiert eine Prüfmethode, mit der festgestellt wird, ob ein Satz von Werten in einem historisierten Eintrag zum uebergebenen
	 * Zeitpunkt existiert.
	 *
	 * @param htId
	 *            ID der Referenz
	 * @param timestamp
	 *            Zeitpunkt, zu dem geprueft werden soll
	 * @param columnNames
	 *            Spaltenname in der Referenz Tabelle
	 * @param values
	 *            Werte der gesucht werden
	 * @return true, falls der Eintrag gefunden wurde, sonst false
	 */
	public boolean containsHT(final String htId, final Date timestamp, final String[] columnNames, final Object[] values) {
		// All criteria must match within one row that is valid at timestamp.
		return refVar.contains(htId, true, timestamp, columnNames, values);
	}


}
