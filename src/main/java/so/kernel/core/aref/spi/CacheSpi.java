/*
 * Declares the cache operations, keyed by a Number table id, for checking tables, holding table
 * info and content per snapshot date, handing out objects by row and managing refresh listeners.
 * Its request types, RequestTableInfo and RequestContent, and the response types its setters
 * accept, ResponseTableInfo and ResponseContent, are the same types that TransportSpi takes and
 * returns. A refresh receives the TransportSpi to use alongside its content.
 */
package so.kernel.core.aref.spi;

import java.util.Date;

import so.aref.ArefFactory;
import so.aref.ArefObject;
import so.aref.DateInterval;
import so.aref.msg.RefreshContent;
import so.aref.msg.RequestContent;
import so.aref.msg.RequestTableInfo;
import so.aref.msg.ResponseContent;
import so.aref.msg.ResponseTableInfo;
import so.kernel.core.aref.RefreshListener;

public interface CacheSpi {

    boolean existsSpi(Number tableId);

    boolean checkedSpi(Number tableId);

    void refreshSpi(RefreshContent content, TransportSpi transport);

    ArefFactory getArefFactory(Number tableId);

    RequestTableInfo getTableInfoRequestSpi(Number tableId, boolean rootOnly);

    boolean setTableInfoResponseSpi(Number tableId, boolean rootOnly, ResponseTableInfo response);

    void removeSpi(Number tableId);

    DateInterval getIntervalSpi(Number tableId, Date date);

    boolean isCorrectSnapshotSpi(Number tableId, Date snapshot);

    RequestContent getContentRequest(Number tableId, Date snapshot);

    boolean setContentResponse(Number tableId, boolean rootOnly, Date snapshot, ResponseContent response);

    /**
     * An object is addressed by table id, snapshot date and row number, plus a process flag.
     */
    ArefObject getObjectSpi(Number tableId, Date snapshot, int row, boolean process);

    void markSnapshotCorrectSpi(Number tableId, Date snapshot);

    /**
     * Listeners are registered and removed per table id.
     */
    void addSnapshotRefreshListener(Number tableId,
            RefreshListener listener);

    void removeSnapshotRefreshListener(Number tableId,
            RefreshListener listener);
}
