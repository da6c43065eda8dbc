package so.kernel.core.modules;

/**
 * Base of the lifecycle hook that a module names in its Module-Install manifest attribute. The
 * class is loaded by name from the module's class loader and created through its no-argument
 * constructor; each method does nothing unless overridden.
 */
public abstract class ModuleInstall {

    /** Called before the module is loaded; throwing rejects the module. */
    public void validate() throws InvalidModuleException {
    }

    /** Called once the module and the modules enabled with it are loaded. */
    public void installed() {
    }

    /** Called when the module is uninstalled at shutdown. */
    public void uninstalled() {
    }

    /** Asked before close; false keeps the module running. */
    public boolean closing() {
        // By default this returns true, so a module that does not override it never holds up
        // closing.
        return true;
    }

    /** Called when the module is closed. */
    public void close() {
    }
}
