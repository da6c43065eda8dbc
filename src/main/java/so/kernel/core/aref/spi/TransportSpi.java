/*
 * Declares the transport calls that take the cache's request messages and return the matching
 * responses, plus a paged info lookup by sort key, offset and direction. Each loading call can
 * fail with RemoteException or ServerTemporaryOutException, while getEventId maps a document and
 * value to an Integer.
 */
package so.kernel.core.aref.spi;

import java.rmi.RemoteException;

import so.aref.ArefFactory;
import so.aref.msg.InfoRequest;
import so.aref.msg.InfoResponse;
import so.aref.msg.RequestContent;
import so.aref.msg.RequestTableInfo;
import so.aref.msg.ResponseContent;
import so.aref.msg.ResponseTableInfo;
import so.kernel.core.Document;
import so.kernel.core.exceptions.ServerTemporaryOutException;

public interface TransportSpi {

    ResponseContent loadObject(RequestContent content, ArefFactory factory) throws RemoteException, ServerTemporaryOutException;

    ResponseTableInfo loadTableInfo(RequestTableInfo request) throws RemoteException, ServerTemporaryOutException;

    InfoResponse loadInfoSpi(InfoRequest request, Object sortKey, int offset, int direction) throws RemoteException, ServerTemporaryOutException;

    Integer getEventId(Document doc, Object value);
}
