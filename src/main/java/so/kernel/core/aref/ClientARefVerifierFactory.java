package so.kernel.core.aref;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import so.aref.ArefRow;
import so.kernel.core.ARefVerifier;
import so.kernel.core.Document;

/**
 * The aref verifier factory that ServiceLoader finds: verifiers that read the aref tables through
 * TableManager, by the event names of the document's started operation, with the column names of
 * their models. The flag ARefVerifier passes (named isNowSnapshot by ARefVerifierVar) is true for
 * the historized tables and false for the plain ones.
 */
public class ClientARefVerifierFactory extends ARefVerifierFactory {

    @Override
    public ARefVerifier getVerifier(Document doc) {
        // A new verifier on each call, bound to this document.
        return new ARefVerifier(new ClientARefVerifierVar(doc));
    }

    /** The tables are named by the events of a document's started operation, which a name lacks. */
    @Override
    public ARefVerifier getVerifier(String eventName) {
        throw new UnsupportedOperationException("an aref verifier reads the tables of a document");
    }

    private static final class ClientARefVerifierVar implements ARefVerifierVar {

        private final Document doc;

        ClientARefVerifierVar(Document doc) {
            this.doc = doc;
        }

        /**
         * A plain table's model, or that of the historized table's snapshot at the time (null:
         * now); null when no snapshot holds the time.
         */
        private ArefModel model(String eventName, boolean historized, Date time) {
            // A plain table has a single snapshot, so the time is not looked at.
            if (!historized) {
                return new RefArefSnapshotObject(doc, eventName).getViewObject(-1).getModel();
            }
            HTArefSnapshotObject snapshot = new HTArefSnapshotObject(doc, eventName);
            // A null time reads the snapshot valid now. Both setters report whether a snapshot
            // holds the time.
            boolean found = time != null ? snapshot.setTime(time) : snapshot.setNowTime();
            return found ? snapshot.getViewObject(-1).getModel() : null;
        }

        /** The rows that hold the values in the columns; with no columns, every row. */
        private List<Integer> rows(ArefModel model, String[] columns, Object[] values) {
            List<Integer> rows = new ArrayList<Integer>();
            // A null model (no snapshot) gives no rows rather than failing.
            for (int row = 0; model != null && row < model.getRowCount(); row++) {
                boolean match = true;
                // Columns and values are parallel: values[j] is matched against columns[j], so
                // values must be at least as long as columns. Objects.equals lets a null value
                // match a null cell.
                for (int j = 0; match && columns != null && j < columns.length; j++) {
                    match = Objects.equals(model.getValueAt(row, columns[j]), values[j]);
                }
                if (match) {
                    rows.add(row);
                }
            }
            return rows;
        }

        public Iterator<Object> find(String eventName, boolean isNowSnapshot, Date time, String columnName, String[] columns, Object[] values) {
            ArefModel model = model(eventName, isNowSnapshot, time);
            List<Object> found = new ArrayList<Object>();
            // A row can only be found in a non-null model, so this loop never reads a null model.
            for (int row : rows(model, columns, values)) {
                // Example: columns {"A"}, values {1} and columnName "B" give the B cell of every
                // row whose A cell equals 1.
                found.add(model.getValueAt(row, columnName));
            }
            return found.iterator();
        }

        public Iterator<ArefRow> find(String eventName, boolean isNowSnapshot, Date time, String[] columns, Object[] values) {
            ArefModel model = model(eventName, isNowSnapshot, time);
            List<ArefRow> found = new ArrayList<ArefRow>();
            for (int row : rows(model, columns, values)) {
                found.add(new FoundRow(model, row));
            }
            return found.iterator();
        }

        public boolean contains(String eventName, boolean isNowSnapshot, Date time, String[] columns, Object[] values) {
            // False when no snapshot holds the time.
            return !rows(model(eventName, isNowSnapshot, time), columns, values).isEmpty();
        }

        /** The iterators run over lists of what was found, and hold nothing to release. */
        public void closeIterator(Iterator<?> it) {
        }
    }

    /** A whole row that was found, its cells copied then. */
    private static final class FoundRow implements ArefRow {
        final Object[] cells;

        /**
         * The cells are copied here, so the row keeps its values even if the model is later
         * replaced.
         */
        FoundRow(ArefModel model, int row) {
            cells = new Object[model.getColumnCount()];
            for (int column = 0; column < cells.length; column++) {
                cells[column] = model.getValueAt(row, column);
            }
        }
    }
}
