package so.kernel.core.exceptions;

/**
 * This exception class is used to indicate when a server must be temporarily
 * left.
 */
public class ServerTemporaryOutException extends Exception {

    private static final long serialVersionUID = 317123007094187430L;

    // No message nor cause is setted,
    // this should be taken from the mechanism which generate it
    /**
     * Default constructor
     */
    public ServerTemporaryOutException() {
    }
    
    /**
     * Constructor 
     * 
     * @param msg Msg
     */
    public ServerTemporaryOutException(String msg) {
        super(msg);
    }
}
