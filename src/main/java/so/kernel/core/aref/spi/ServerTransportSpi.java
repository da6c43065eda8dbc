package so.kernel.core.aref.spi;

import java.rmi.RemoteException;

import so.aref.ArefFactory;
import so.aref.msg.InfoRequest;
import so.aref.msg.InfoResponse;
import so.aref.msg.RequestContent;
import so.aref.msg.RequestTableInfo;
import so.aref.msg.ResponseContent;
import so.aref.msg.ResponseTableInfo;
import so.kernel.core.ConnectionToServer;
import so.kernel.core.Document;
import so.kernel.core.cache.Util;
import so.kernel.core.exceptions.ServerTemporaryOutException;

/**
 * The client's way to the server for the aref tables: each request travels as bytes, written with
 * {@link Util#save}, through the current {@link ConnectionToServer} (loadTableInfo for a table's id
 * and substitute and for its definition, loadTableContent for its rows), and the answer is read
 * with {@link Util#loadRetVal}. The content is read whole, so the cache's factory is not needed.
 * Set the system property {@code so.kernel.core.aref.transport.spi} to this class's name.
 */
public class ServerTransportSpi implements TransportSpi {

    private static ConnectionToServer connection() throws RemoteException {
        ConnectionToServer connection = ConnectionToServer.getConnection();
        if (connection == null) {
            // Reported as a remote failure, so callers handle a missing connection like a failed
            // call.
            throw new RemoteException("No connection to the server");
        }
        return connection;
    }

    public ResponseContent loadObject(RequestContent content, ArefFactory factory) throws RemoteException, ServerTemporaryOutException {
        // The answer is cast to the expected type; an answer of another type throws
        // ClassCastException. The factory is not used.
        return (ResponseContent) Util.loadRetVal(connection().loadTableContent(Util.save(content)));
    }

    public ResponseTableInfo loadTableInfo(RequestTableInfo request) throws RemoteException, ServerTemporaryOutException {
        return (ResponseTableInfo) Util.loadRetVal(connection().loadTableInfo(Util.save(request)));
    }

    /**
     * TableManager passes the binder's name, its shortcut id and the event id that names the table
     * in the binder.
     */
    public InfoResponse loadInfoSpi(InfoRequest request, Object binderName, int shortcutId, int eventId) throws RemoteException, ServerTemporaryOutException {
        // The same server call as for a definition, with the binder's name, shortcut id and event
        // id sent along with the request.
        return (InfoResponse) Util.loadRetVal(connection().loadTableInfo(Util.save(request, binderName, shortcutId, eventId)));
    }

    /** Asked only on the server; the client finds the event id in the document's started operation. */
    public Integer getEventId(Document doc, Object value) {
        // Always throws on the client.
        throw new UnsupportedOperationException("the server resolves event ids; a client reads them from the started operation");
    }
}
