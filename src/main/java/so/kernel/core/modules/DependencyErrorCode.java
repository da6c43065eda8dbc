package so.kernel.core.modules;

/**
 * Outcome codes of a dependency check. The numbers go 1 to 13 for errors and 20 to 24 for
 * warnings, so the gap separates the two kinds.
 */
public enum DependencyErrorCode {

    //// Missing ERROR
    /**
     * Package is missing
     */
    ERROR_MISSING_MODULE(1, "ERROR_MISSING_MODULE"),
    /**
     * Dependency to missing package
     */
    ERROR_MS_MISSING(2, "ERROR_MS_MISSING"),
    //// Error Dependency Release
    /**
     * Module must have the same newer release that you want to have installed
     */
    ERROR_MS_DEP_REL(3, "ERROR_MS_DEP_REL"),
    /**
     * The module has a dependency to other module which is has newer release
     * than you want to have installed. Your want to install older release
     */
    ERROR_WE_DEP_REL(4, "ERROR_WE_DEP_REL"),
    /**
     * The module have at least one dependency to other module which has newer
     * release than you want to install
     */
    ERROR_AS_DEP_REL(5, "ERROR_AS_DEP_REL"),
    //// Error depencency version
    /**
     * Module must have older version that you want to have installed
     */
    ERROR_MS_DEP_VER(6, "ERROR_MS_DEP_VER"),
    /**
     * Module has a dependency to other module which is newer than you have
     * installed
     */
    ERROR_WE_DEP_VER(7, "ERROR_WE_DEP_VER"),
    /**
     * Module has one or more dependencies to other modules which version is
     * newer than installed
     */
    ERROR_AS_DEP_VER(8, "ERROR_AS_DEP_VER"),
    /**
     * Sub-Module must be enabled to turn-off this module
     */
    ERROR_MS_SUB_DEP(9, "ERROR_MS_SUB_DEP"),
    /**
     * Module has a sub-module which is enabled
     */
    ERROR_WE_SUB_DEP(10, "ERROR_WE_SUB_DEP"),
    /**
     * Module must be enabled to install this module
     */
    ERROR_MS_DISABLED(11, "ERROR_MS_DISABLED"),
    /**
     * Module must have older version that you want to have installed
     */
    ERROR_MS_ALLOW_DEP(12, "ERROR_MS_ALLOW_DEP"),
    /**
     * Module has a dependency to other module which is newer than you have
     * installed
     */
    ERROR_WE_ALLOW_DEP(13, "ERROR_WE_ALLOW_DEP"),
    //// Warning
    /**
     * Module has package which hasn't been install or version is newer than
     * installed
     */
    WARNING_HAS_NEWER_MODULE(20, "WARNING_HAS_NEWER_MODULE"),
    /**
     * You will upgrate module
     */
    WARNING_UPGRATE(21, "WARNING_UPGRATE"),
    /**
     * You will downgrate module
     */
    WARNING_DOWNGRATE(22, "WARNING_DOWNGRATE"),
    /**
     * You will enabled/disabled module
     */
    WARNING_SAME(23, "WARNING_SAME"),
    /**
     * Module has dependency to module which can not be installed at the same
     * time as you want to install
     */
    WARNING_AS_ALLOW_DEP(24, "WARNING_AS_ALLOW_DEP");
    /**
     * Numeric code of this outcome.
     */
    private final int type;
    private final String name;

    private DependencyErrorCode(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name, which is the same text as the constant's own name.
     */
    @Override
    public String toString() {
        return name;
    }
}
