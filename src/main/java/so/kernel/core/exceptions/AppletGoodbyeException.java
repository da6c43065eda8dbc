package so.kernel.core.exceptions;

/**
 * Exception to the customized exit code.
 */
public class AppletGoodbyeException extends RuntimeException {

    private static final long serialVersionUID = 4770516353635457824L;
    /**
     * Public and mutable, so any handler catching this can read or change the exit code.
     */
    public int code = 0;

    public AppletGoodbyeException(int code) {

        this.code = code;

    }

}
