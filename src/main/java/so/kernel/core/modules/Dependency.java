/*
 * Parses dependency declarations written as comma-separated entries into immutable Dependency
 * objects and tests module versions against them. create splits the text on commas, createDep
 * splits each entry on whitespace into name, operator and version (or a lower bound before the
 * name for ranges), and checkDepType applies the rules of the given DependencyType, possibly
 * rewriting the name. Entries that share a DependencyKey replace earlier ones, so the last one
 * wins. Names may carry a release after a slash, as in "so.mod/3", and versions are compared as
 * SpecificationVersion values.
 */
package so.kernel.core.modules;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.SpecificationVersion;

public final class Dependency {

    public static final String SERVER_SIDE = "SERVER";
    public static final String CLIENT_SIDE = "CLIENT";
    public static final String ULA_SIDE = "ULA";
    /**
     * The three kernel sides accepted as dependency names, with or without a "/release" suffix.
     */
    private final static List<String> SUPPORTED_KERNEL_SIDE = Arrays.asList(new String[]{SERVER_SIDE, CLIENT_SIDE, ULA_SIDE});
    private final DependencyType type;
    private final String name;
    private final ComparisonType comparison;
    /**
     * Lower or only bound; versionTo is set only for the four range comparisons and holds their
     * upper bound.
     */
    private final String version;
    private final String versionTo;

    /**
     * Package-private; create is the public way in and validates every part before calling this.
     */
    Dependency(DependencyType type, String name, ComparisonType comp, String version, String versionTo) {
        this.type = type;
        this.name = name;
        this.comparison = comp;
        this.version = version;
        this.versionTo = versionTo;
    }

    public DependencyType getType() {
        return type;
    }

    public String getName() {
        return name;

    }

    public ComparisonType getComparison() {
        return comparison;

    }

    public String getVersion() {
        return version;

    }

    public String getVersionTo() {
        return versionTo;

    }

    /**
     * Strips any release suffix: "so.mod/3" gives "so.mod", and a name without a slash is returned
     * as is.
     */
    public String getRealName() {
        int index = name.indexOf('/');
        if (index != -1) {
            return name.substring(0, index);
        }
        return name;
    }

    /**
     * Returns the number after the first slash, e.g. 3 for "so.mod/3"; -1 when there is no slash
     * or the suffix is not a number, the latter also being logged.
     */
    public int getRelease() {
        int index = name.indexOf('/');
        if (index != -1) {
            try {
                return Integer.parseInt(name.substring(index + 1));
            } catch (NumberFormatException ex) {
                Logger.getLogger(Dependency.class.getName()).log(Level.SEVERE, null, ex);
                return -1;
            }
        }
        return -1;
    }

    /**
     * As the three side names are distinct, this holds exactly when the name without release is
     * "SERVER"; the next two methods do the same for CLIENT and ULA.
     */
    public boolean isServerDependency() {
        int ktype = SUPPORTED_KERNEL_SIDE.indexOf(getRealName());
        return (ktype != -1) ? (SERVER_SIDE.equals(SUPPORTED_KERNEL_SIDE.get(ktype))) : false;
    }

    public boolean isClientDependency() {
        int ktype = SUPPORTED_KERNEL_SIDE.indexOf(getRealName());
        return (ktype != -1) ? (CLIENT_SIDE.equals(SUPPORTED_KERNEL_SIDE.get(ktype))) : false;
    }

    public boolean isULADependency() {
        int ktype = SUPPORTED_KERNEL_SIDE.indexOf(getRealName());
        return (ktype != -1) ? (ULA_SIDE.equals(SUPPORTED_KERNEL_SIDE.get(ktype))) : false;
    }

    public boolean compare(String moduleName, String version) {

        // A candidate without a release is matched against the name with its release stripped, one
        // with a release against the full name: for a dependency on "so.mod/2", "so.mod" and
        // "so.mod/2" match but "so.mod/3" does not.
        String mname = (moduleName.indexOf('/') == -1) ? getRealName() : getName();

        return (moduleName.equals(mname)) && (compareVersion(version));
    }

    /**
     * Same test as compareVersion(String), but on the module's specification version.
     */
    boolean compareVersion(Module m) {
        SpecificationVersion specVer = m.getSpecVersion();
        SpecificationVersion sv = new SpecificationVersion(version);
        if (comparison != ComparisonType.ANY) {

            // cmp compares the candidate with the lower or only bound; versionTo is parsed only in
            // the range branch below.
            int cmp = specVer.compareTo(sv);
            switch (comparison) {
                case EQ:
                    return cmp == 0;
                case GE:
                    return cmp >= 0;
                case GT:
                    return cmp > 0;
                case LE:
                    return cmp <= 0;
                case LT:
                    return cmp < 0;
                default: {
                    SpecificationVersion sv1 = new SpecificationVersion(versionTo);
                    int cmp1 = specVer.compareTo(sv1);
                    switch (comparison) {
                        case GT_LT:
                            return (cmp > 0) && (cmp1 < 0);
                        case GT_LE:
                            return (cmp > 0) && (cmp1 <= 0);
                        case GE_LT:
                            return (cmp >= 0) && (cmp1 < 0);
                        case GE_LE:
                            return (cmp >= 0) && (cmp1 <= 0);
                    }
                }
            }
            return false;
        }
        return true;
    }

    public boolean compareVersion(String v) {
        SpecificationVersion specVer = new SpecificationVersion(v);
        SpecificationVersion sv = new SpecificationVersion(version);
        // ANY accepts every candidate without comparing.
        if (comparison != ComparisonType.ANY) {

            int cmp = specVer.compareTo(sv);
            switch (comparison) {
                case EQ:
                    return cmp == 0;
                case GE:
                    return cmp >= 0;
                case GT:
                    return cmp > 0;
                case LE:
                    return cmp <= 0;
                case LT:
                    return cmp < 0;
                // Example for GT_LE with bounds 1.0 and 2.0: candidate 2.0 gives cmp > 0 and cmp1
                // == 0, so it passes; candidate 1.0 gives cmp == 0 and fails.
                default: {
                    SpecificationVersion sv1 = new SpecificationVersion(versionTo);
                    int cmp1 = specVer.compareTo(sv1);
                    switch (comparison) {
                        case GT_LT:
                            return (cmp > 0) && (cmp1 < 0);
                        case GT_LE:
                            return (cmp > 0) && (cmp1 <= 0);
                        case GE_LT:
                            return (cmp >= 0) && (cmp1 < 0);
                        case GE_LE:
                            return (cmp >= 0) && (cmp1 <= 0);
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The sign runs the other way from compareVersion: the dependency's version is compared with
     * v, so a positive result means the stored version is the greater.
     */
    public int compareToVersion(String v) {
        SpecificationVersion specVer = new SpecificationVersion(v);
        SpecificationVersion sv = new SpecificationVersion(version);
        return sv.compareTo(specVer);
    }

    /**
     * Same, against the upper range bound, which is set only for range comparisons.
     */
    public int compareToVersionTo(String v) {
        SpecificationVersion specVer = new SpecificationVersion(v);
        SpecificationVersion sv = new SpecificationVersion(versionTo);
        return sv.compareTo(specVer);
    }

    /**
     * Ranges print the lower bound first, e.g. "Dep: MODULE 1.0 < so.mod <= 2.0" for GT_LE; other
     * comparisons print the name first, e.g. "Dep: MODULE so.mod >= 1.2".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Dep: ");
        switch (type) {
            case KERNEL:
                sb.append("KERNEL");
                break;
            case MODULE:
                sb.append("MODULE");
                break;
            case REQUIRES:
                sb.append("REQUIRES");
                break;
            case ALLOWS_DEP:
                sb.append("ALLOWS");
                break;
        }
        String s = null, s1 = null;
        switch (comparison) {
            case EQ:
                s = " = ";
                break;
            case GE:
                s = " >= ";
                break;
            case GT:
                s = " > ";
                break;
            case LE:
                s = " <= ";
                break;
            case LT:
                s = " < ";
                break;
            case GT_LT:
                s = " < ";
                s1 = " < ";
                break;
            case GT_LE:
                s = " < ";
                s1 = " <= ";
                break;
            case GE_LT:
                s = " <= ";
                s1 = " < ";
                break;
            case GE_LE:
                s = " <= ";
                s1 = " <= ";
                break;
            case ANY:
                s = " ";
                break;
        }
        if (s1 != null) {
            sb.append(" ").append(version).append(s).append(name).append(s1).append(versionTo);
        } else {
            sb.append(" ").append(name).append(s).append(version);
        }
        return sb.toString();
    }

    /**
     * Splits "name/release": "so.mod/3" yields base "so.mod" and release 3, and no slash yields a
     * null release. A non-numeric release throws NumberFormatException, itself an
     * IllegalArgumentException, and a negative one is rejected, while 0 passes here.
     */
    static ModuleName checkModuleName(String name) throws IllegalArgumentException {
        int slash = name.indexOf('/');
        if (slash == -1) {
            return new ModuleName(name, null);
        }
        String base = name.substring(0, slash);
        int release = Integer.parseInt(name.substring(slash + 1));
        if (release < 0) {
            throw new IllegalArgumentException("The revision must be positiv number! :" + name);
        }
        return new ModuleName(base, release);
    }

    /**
     * Only these five exact tokens are operators; anything else maps to ANY, which callers treat
     * as no operator.
     */
    private static ComparisonType getComparationType(String str) {
        if ("<".equals(str)) {
            return ComparisonType.LT;
        }
        if ("<=".equals(str)) {
            return ComparisonType.LE;
        }
        if ("=".equals(str)) {
            return ComparisonType.EQ;
        }
        if (">".equals(str)) {
            return ComparisonType.GT;
        }
        if (">=".equals(str)) {
            return ComparisonType.GE;
        }
        return ComparisonType.ANY;
    }

    /**
     * Create list of dependency
     *
     * @param type is dependency type
     * @param body is String which is defined dependency
     * @return created dependencies
     * @exception IllegalArgumentException if request dependency is invalid
     */
    public static Set<Dependency> create(DependencyType type, String body) {
        // A null body means no dependencies, but an empty string or one holding only commas is
        // rejected below.
        if (body == null) {
            return Collections.emptySet();
        }
        Set<Dependency> retval = new HashSet<Dependency>();
        StringTokenizer st = new StringTokenizer(body, ","); // NOI18N
        if (!st.hasMoreTokens()) {
            throw new IllegalArgumentException();
        }
        Map<DependencyKey, Dependency> depsByKey = new HashMap<DependencyKey, Dependency>();
        while (st.hasMoreTokens()) {
            String depVal = st.nextToken();
            Dependency dep = createDep(type, depVal);
            // put replaces an earlier entry with an equal key, so for the MODULE body "so.mod/1 >
            // 1.0, so.mod/2 > 2.0" only the second survives.
            DependencyKey key = new DependencyKey(dep);
            depsByKey.put(key, dep);
        }
        retval.addAll(depsByKey.values());
        return retval;
    }

    /**
     * Accepts SERVER, CLIENT or ULA alone, or with a release above zero such as "SERVER/2";
     * "SERVER/0", "SERVER/x" or any other name throw. A version comparison is required in every
     * case.
     */
    private static void checkDepKernelType(String name, ComparisonType comparation, String depVal) {
        int ktype = SUPPORTED_KERNEL_SIDE.indexOf(name);
        int kspec = 0;
        if (ktype == -1) { // ok o ile brak dla serwera rewizja
            int slash = name.indexOf('/');
            boolean ok = false;
            if (slash != -1) {
                try {
                    kspec = Integer.parseInt(name.substring(slash + 1));
                    ktype = SUPPORTED_KERNEL_SIDE.indexOf(name.subSequence(0, slash));
                    ok = (kspec > 0) && (ktype != -1);
                } catch (NumberFormatException ex) {
                    // nothing
                }
            }
            if (!ok) {
                throw new IllegalArgumentException("Invalid Kernel dependency: " + name);
            }
        }

        // wymagana wersja kernela
        if (comparation == ComparisonType.ANY) {
            throw new IllegalArgumentException("The Kernel dependency requires version information:" + name + " [" + depVal + "]");
        }
    }

    /**
     * Returns the name to store, unchanged except for allows entries on a kernel side. MODULE
     * needs an operator, REQUIRES must have none and no lower bound, and every type but KERNEL
     * needs a name that checkModuleName accepts.
     */
    private static String checkDepType(DependencyType type, String name, ComparisonType comparation, ComparisonType comparation1, String depVal) {
        String rval = name;
        switch (type) {
            case KERNEL:
                checkDepKernelType(name, comparation, depVal);
                break;
            case MODULE: // wymóg wersji
                if (comparation == ComparisonType.ANY) {
                    throw new IllegalArgumentException("The dependency requires version information:" + name);
                }
                checkModuleName(name); // sprawdzenie nazwy + rewizji
                break;
            case REQUIRES: // bez rewizji
                if ((comparation != ComparisonType.ANY) || (comparation1 != null)) {
                    throw new IllegalArgumentException("The Requires dependency doesn't require version information:" + name);
                }
                checkModuleName(name); // sprawdzenie nazwy + rewizji
                break;
            case ALLOWS_DEP: // bez wersji
                if ((comparation == ComparisonType.ANY) && (comparation1 != null)) {
                    throw new IllegalArgumentException("The Allows dependency doesn't require version information:" + name);
                }
                ModuleName mname = checkModuleName(name); // sprawdzenie nazwy + rewizji
                // Dla zależności kernela zamieniamy na so.kernel.server/x
                if (SUPPORTED_KERNEL_SIDE.indexOf(mname.getModuleName()) != -1) {
                    // A kernel-side name in an allows entry is checked like a KERNEL dependency
                    // and stored under so.kernel.server with its release, e.g. "CLIENT/4" becomes
                    // "so.kernel.server/4".
                    checkDepKernelType(name, comparation, depVal);
                    Integer rel = mname.getRelease();
                    rval = "so.kernel.server";
                    if (rel != null) {
                        rval += "/" + rel;
                    }
                }
                break;
        }
        return rval;
    }

    /**
     * Tokens are split on whitespace, so operators must stand apart: "so.mod >= 1.2" gives GE with
     * version 1.2, while "so.mod>=1.2" is read as a single name with no operator.
     */
    private static Dependency createDep(DependencyType type, String depVal) {

        StringTokenizer st2 = new StringTokenizer(depVal);
        if (!st2.hasMoreTokens()) {
            throw new IllegalArgumentException();
        }
        String name = st2.nextToken();
        ComparisonType comparation = ComparisonType.ANY;

        String version = null;

        ComparisonType comparation1 = null;

        String version1 = null;

        // A leading digit marks the range form "lower op name op upper", whose first operator must
        // be < or <=; any other operator, or nothing after the bound, throws.
        char ch = name.charAt(0);
        if ((ch >= '0') && (ch <= '9')) {
            version1 = name; // x > xxx
            if (st2.hasMoreTokens()) {
                String c = st2.nextToken();
                ComparisonType t = getComparationType(c);
                if (t != ComparisonType.ANY) {
                    comparation1 = t;
                } else {
                    throw new IllegalArgumentException();
                }
            }
            if ((comparation1 != ComparisonType.LT) && (comparation1 != ComparisonType.LE)) {
                throw new IllegalArgumentException();
            }
            if (!st2.hasMoreTokens()) {
                throw new IllegalArgumentException();
            }
            name = st2.nextToken();
        }
        if (st2.hasMoreTokens()) {
            String c = st2.nextToken();
            ComparisonType t = getComparationType(c);
            // Outside REQUIRES the token after the name must be an operator.
            if ((t == ComparisonType.ANY) && (type != DependencyType.REQUIRES)) {
                throw new IllegalArgumentException();
            }
            comparation = t;
            if (st2.hasMoreTokens()) {
                version = st2.nextToken();
            } else {
                // An operator with no version after it counts as no comparison.
                comparation = ComparisonType.ANY;
            }
        }
        // Worked example "1.0 < so.mod <= 2.0": 1.0 was read into version1 and 2.0 into version,
        // so they are swapped to put the lower bound in version; the first < makes the lower bound
        // exclusive and the second <= the upper inclusive, giving GT_LE. The second operator must
        // be < or <=.
        if (comparation1 != null) {
            String s = version;
            version = version1;
            version1 = s;
            if (comparation == ComparisonType.LT) {
                if (comparation1 == ComparisonType.LT) {
                    comparation = ComparisonType.GT_LT;
                } else {
                    comparation = ComparisonType.GE_LT;
                }
            } else if (comparation == ComparisonType.LE) {
                if (comparation1 == ComparisonType.LT) {
                    comparation = ComparisonType.GT_LE;
                } else {
                    comparation = ComparisonType.GE_LE;
                }
            } else {
                throw new IllegalArgumentException();
            }
        }
        name = checkDepType(type, name, comparation, comparation1, depVal);
        return new Dependency(type, name, comparation, version, version1);
    }

    /**
     * Identity used by create to drop duplicates: type plus name, with the release stripped only
     * for KERNEL and MODULE, so REQUIRES entries on "a/1" and "a/2" both stay. The hash uses the
     * name alone, which agrees with equals.
     */
    private static class DependencyKey {

        private final DependencyType type;
        private final String name;

        DependencyKey(Dependency dep) {

            this.type = dep.getType();
            String sName = dep.getName();
            if ((type == DependencyType.KERNEL) || (type == DependencyType.MODULE)) {
                int slash = sName.indexOf('/');
                if (slash != -1) {
                    sName = sName.substring(0, slash);
                }
            }
            this.name = sName;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DependencyKey) {
                DependencyKey other = (DependencyKey) obj;
                return (other.type == type) && (other.name.equals(name));
            }
            return false;
        }
    }

    /**
     * Result of checkModuleName: the base name and an optional release, for which getRelease(int)
     * supplies a default when absent.
     */
    static class ModuleName {

        private final String mname;
        private final Integer release;

        ModuleName(String mname, Integer release) {
            this.mname = mname;
            this.release = release;
        }

        public String getModuleName() {
            return mname;
        }

        public Integer getRelease() {
            return release;
        }

        public int getRelease(int def) {
            return release == null ? def : release.intValue();
        }
    }
}
