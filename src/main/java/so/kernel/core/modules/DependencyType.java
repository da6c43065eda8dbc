package so.kernel.core.modules;

/**
 * Kind of dependency; the numbers 11 to 14 are separate from the ordinals.
 */
public enum DependencyType {

    /**
     * Kernel Dependency
     */
    KERNEL(11),
    /**
     * Module Dependency
     */
    MODULE(12),
    /**
     * The module has dependency to other module (it can be enabled because does
     * exist)
     */
    REQUIRES(13),
    /**
     * The module can be enabled only when exists the module
     */
    ALLOWS_DEP(14);
    private final int type;

    private DependencyType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
