package so.kernel.core.modules;

/**
 * Implemented by the class loader of a module, so that the module owning a class can be found from
 * the class's loader.
 */
public interface ModuleProvider {

    /**
     * The module that owns this class loader.
     */
    Module getModule();
}
