package so.kernel.core.modules;

/**
 * Thrown to indicate that a module is invalid.
 *
 */
public class InvalidModuleException extends Exception {
    private static final long serialVersionUID = -897373806423611227L;
    /**
     * Transient, so the module is not kept when the exception is serialized and getModule then
     * returns null.
     */
    private transient Module module;

    /**
     * Constructs a <code>InvalidModuleException</code> with no
     * detail message.
     */
    public InvalidModuleException() {
    }

    /**
     * Constructs a <code>InvalidModuleException</code> with the
     * specified detail message.
     *
     * @param   msg   the detail message.
     */
    public InvalidModuleException(String msg) {
        super(msg);
    }

    /**
     * Constructs a <code>InvalidModuleException</code> with the
     * specified detail message.
     * @param msg detail message.
     * @param module module to describe.
     */
    public InvalidModuleException(String msg, Module module) {
        super(msg);
        this.module = module;
    }
    
    /**
     * Null unless the two-argument constructor was used.
     */
    public Module getModule(){
        return module;
    }
}
