package so.kernel.core.exceptions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.Data;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.events.ServerEvent.ErrorItem;

/**
 * This class is thrown when the server rule throws an exception handled to send the event to the client.
 * In this way the notification of the error is passed to the client and the operation server is undone.
 */
public class ServerRuleException extends RemoteException {

    private static final long serialVersionUID = 3362865111315950020L;

    /**
     * Stays null when built from an event with no errors; hasError covers both null and empty.
     */
    private List<ErrorItem> errors = null;

    /**
     * This constructor should be used when there is more than one error server.
     * 
     * @param baseEvent
     */
    public ServerRuleException(ServerEvent baseEvent) {
        if (baseEvent.hasErrors()) {
            // Filled from the event's enumeration in order, keeping the server's error sequence.
            errors = new ArrayList<>(0);
            Enumeration<ErrorItem> enume = baseEvent.getErrors();
            while (enume.hasMoreElements()) {
                errors.add(enume.nextElement());
            }
        }
    }

    /**
     * This constructor should be used when there is only an error of the server.
     * 
     * @param error
     */
    public ServerRuleException(ErrorItem error) {
        errors = new ArrayList<>(2);
        errors.add(error);
    }

    /**
     * This constructor should be used when there is only an error of the server.
     * 
     * @param errorData
     * @param errorMsg
     * @param nestedException
     */
    public ServerRuleException(Data errorData, String errorMsg, Throwable nestedException) {
        this(new ErrorItem(errorData, errorMsg, nestedException));
    }

    public ServerRuleException(Data errorData, String errorMsg, Throwable nestedException, Object[] args) {
        this(new ErrorItem(errorData, errorMsg, nestedException, args));
    }
    
    public boolean hasError() {
        // Treats a null list and an empty list alike as no error.
        return errors != null && !errors.isEmpty();
    }

    public List<ErrorItem> getErrors() {
        // Returns the live list, or null when no errors were recorded, so callers must check
        // hasError first.
        return errors;
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        if (hasError()) {
            for (ErrorItem itm : errors) {
                // Only the message of each item is logged, not its data or nested exception.
                Logger.getLogger(ServerRuleException.class.getName()).log(Level.INFO, "ServerRule error: {0}", itm.getErrorMsg());
            }
        }
    }

    /**
     * Writes a count followed by each item; readObject must read in exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {

        // define logic of serialization using readObject
        if (errors == null) {
            // A null list is written as a count of 0, so after reading it comes back empty rather
            // than null.
            out.writeInt(0);
        } else {
            out.writeInt(errors.size());
            for (ErrorItem errorItem : errors) {
                out.writeObject(errorItem);
            }
        }

    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // define logic of de-serialization using writeObject
        int len = in.readInt();

        // The extra slot just keeps the capacity above zero for a count of 0; a negative count
        // would throw here.
        errors = new ArrayList<>(len + 1);
        for (int i = 0; i < len; i++) {
            errors.add((ErrorItem) in.readObject());
        }

    }

}
