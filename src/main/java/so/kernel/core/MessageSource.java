package so.kernel.core;

/**
 * Messages holding classes should be of the type
 * MessageSource (e.g., inodes, resource containers...)
 */
public interface MessageSource {

    /**
     * Adds a new message to the source.
     */
    public void setMessage(MessageDestination caller, Message message, KernelEvent event);

    /**
     * Create an error out of a normal message. Though in general you should always create the
     * messages with messageClass internationalization. This method is useful if you only have a simple message.
     * (mostly java error code).
     */
    public void setError(MessageDestination caller, String msg, KernelEvent type);

    /**
     * Create an error out of a normal message. Though in general you should always create the
     * messages with messageClass internationalization. This method is useful if you only have a simple message.
     * (mostly java error code).
     * @param help the help file
     */
    public void setError(MessageDestination caller, String msg,
                         String help, KernelEvent type);

    /**
     * Create a warning out of a normal message. Though in general you should always create the
     * messages with messageClass internationalization. This method is useful if you only have a simple message.
     * (mostly java error code).
     */
    public void setWarning(MessageDestination caller, String msg, KernelEvent type);

    /**
     * Create a warning out of a normal message. Though in general you should always create the
     * messages with messageClass internationalization. This method is useful if you only have a simple message.
     * (mostly java error code).
     * @param help the help file
     */
    public void setWarning(MessageDestination caller, String msg,
                           String help, KernelEvent type);

    /**
     * Create an information message out of a the string. Though in general you should always create the
     * messages with messageClass internationalization. This method is useful if you only have a simple message.
     * (mostly java error code).
     */
    public void setInformation(MessageDestination caller, String msg, KernelEvent type);

    /**
     * Create an information message out of a the string. Though in general you should always create the
     * messages with messageClass internationalization. This method is useful if you only have a simple message.
     * (mostly java error code).
     * @param help the help file
     */
    public void setInformation(MessageDestination caller, String msg, String help, KernelEvent type);
}
