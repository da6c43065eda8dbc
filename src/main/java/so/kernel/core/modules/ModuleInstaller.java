package so.kernel.core.modules;

import java.util.List;

/**
 * Runs the lifecycle of the modules that the module manager enables, shuts down or updates.
 */
public abstract class ModuleInstaller {

    /** Prepares an enabled module before it is loaded. */
    public abstract void prepare(Module module) throws InvalidModuleException;

    /** Loads the modules enabled together. */
    public abstract void load(List<Module> modules);

    /** Tells the modules that they are uninstalled. */
    public abstract void uninstall(List<Module> modules);

    /** Shuts the modules down; false while they cannot close yet. */
    public abstract boolean shutdown(List<Module> modules);

    /** Tells that the module is about to be replaced; false when it refuses to close. */
    public abstract boolean moduleWillBeUpdate(Module module);

    /** Whether the installer handles the module; every module by default. */
    protected boolean toBeLoaded(Module module) {
        // The default takes in every module; a subclass narrows the set by overriding this.
        return true;
    }
}
