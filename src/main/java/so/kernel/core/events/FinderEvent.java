package so.kernel.core.events;

import java.awt.Color;

import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.search.ResultItem;

/**
 * FinderEvent.java<br>
 * This class will be sent to find event listeners after a document (row in a result) was found on the server.
 *
 */

public class FinderEvent extends KernelEvent {

    /** version number */
    private static final long serialVersionUID = 6591807262282543751L;

    /**
     * The found row; all row and cell operations below delegate to it, so changes affect the
     * result item, not just the event.
     */
    private final ResultItem item;

    /**
     * Creates FinderEvent object
     *
     *@param item the found result row
     *@param eventId the id of the event
     */
    public FinderEvent(ResultItem item, int eventId) {
        // The row is the event source, and the caller picks the ID, typically from the finder
        // band.
        super(item, eventId);
        this.item = item;
    }

    /**
     * Delegates to the row; item must not be null or this throws NullPointerException.
     */
    public DataSet getDocument() {
        // Returns the row's own data, not a copy made here.
        return item.getDocument();
    }

    /**
     * Changes the visibility of the whole row.
     */
    public void show(boolean showThisRow) {
        // Applies the change directly to the result item.
        item.show(showThisRow);
    }

    /**
     * Hides a single cell identified by the parameter name.
     */
    public void hideCell(Object paramName) {
        // Delegates to the row.
        item.hideCell(paramName);
    }

    /**
     * Counterpart of hideCell.
     */
    public void showCell(Object paramName) {
        // Delegates to the row.
        item.showCell(paramName);
    }

    /**
     * Controls whether the cell is used in the model, which is separate from whether it is shown.
     */
    public void useCellInModel(Object paramName, boolean useInModel) {
        // Delegates to the row.
        item.useCellInModel(paramName, useInModel);
    }

    /**
     * Row colours are written to the item and persist after the event completes.
     */
    public void setRowBackgroundColor(Color color) {
        // Delegates to the row.
        item.setBackgroundColor(color);
    }

    /**
     * Delegates to the row.
     */
    public void setRowForegroundColor(Color color) {
        // Delegates to the row.
        item.setForegroundColor(color);
    }

    /**
     * Colour applied while the row is selected.
     */
    public void setRowSelectionBackgroundColor(Color color) {
        // Delegates to the row.
        item.setSelectionBackgroundColor(color);
    }

    /**
     * Delegates to the row.
     */
    public void setRowSelectionForegroundColor(Color color) {
        // Delegates to the row.
        item.setSelectionForegroundColor(color);
    }
}
