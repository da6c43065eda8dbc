package so.kernel.core.callback;

/**
 * Result codes and command codes reuse small values, for example 1 is both VOID and ASK_LOGOFF.
 * The prefix constant tells the two sets apart.
 */
public final class Commands {

    public static final int RESULT_PREFIX = 0x444D5A47;
    public static final int EXCEPTION = 0;
    public static final int VOID = 1;
    public static final int NULL = 2;
    public static final int OBJECT = 3;


    public static final int COMMAND_PREFIX = 0x49545A47;
    public static final int ASK_LOGOFF = 1;
    public static final int TEST = 2;

    /**
     * Send to client a event.
     */
    public static final int SEND_EVENT = 3;

    /**
     * Request notify client
     * @see so.kernel.core.events.NotifyEvent
     */
    public static final int NOTIFY_CLIENT = 4;

    /**
     * Ask client to send a reference object
     */
    public static final int SEND_REFERENCE_OBJECT = 5;

    public static final int TRANSACTION_CANCELED = 6;
    public static final int TRANSACTION_CANCELED_ID = 7;

    /**
     * Implements end test a connection. The command sent to client.
     */
    public static final int PING = 8;

    private Commands() {
    }
}
