/*
 * Keeps the registry of installed modules, keyed by base name, answers dependency questions about
 * them, and switches modules on and off together with their class loaders. Two parallel dependency
 * checks share one per-module cache in problems. The enable check records unmet Dependency
 * objects. The install check records classified ModuleDepProblem entries, judged against candidate
 * modules from an additional map. Both walk dependencies depth first with a stack of modules in
 * progress, and they hold back verdicts inside dependency cycles until the whole cycle is decided.
 * Enabling runs simulateEnable first, builds each module's loader after its parents' loaders, then
 * rebuilds the top-level loader and gives it to every thread.
 */
package so.kernel.core.modules;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.SpecificationVersion;

/**
 * Keeps track of the installed modules, checks their dependencies and enables
 * or disables them.
 */
public class ModulesManager {

    /**
     * Orders modules by base name only, so a TreeSet built with it keeps one module per base name;
     * null sorts first.
     */
    private static final Comparator<Module> MODULE_NAME_COMP = new ModuleNameComp();
    /**
     * Receives the prepare, load, uninstall and shutdown calls for the modules this manager
     * enables or shuts down.
     */
    private final ModuleInstaller installer;
    //  installed modules
    private final Set<Module> modules = new HashSet<Module>();
    /**
     * Holds the same modules as the set, keyed by base name. addToModules, removeModules,
     * uninstallModules and initCreatedModule update both together. In addToModules, a later module
     * with an existing base name replaces the earlier one.
     */
    private final Map<String, Module> modulesByName = new HashMap<String, Module>();
    // this holds the problem for installed and not installed modules
    private final Map<Module, ProbItem> problems = new HashMap<Module, ProbItem>();
    /**
     * Guards reads and writes of classLoader. invalidateClassLoader builds the replacement outside
     * this lock and only swaps it in and updates threads inside it.
     */
    private final Object LOCK_CLASSLOADER = new Object();
    /**
     * Top-level loader over the system loader and the loaders of enabled modules. It is null until
     * invalidateClassLoader first runs, and until then getClassLoader falls back to the system
     * loader.
     */
    private ClassLoader classLoader;
    private ClassLoader sysClassLoader;

    ModulesManager(ModuleInstaller installer, ClassLoader sysClassLoader) {
        this.sysClassLoader = sysClassLoader;
        this.installer = installer;
    }

    void setSysClassLoader(ClassLoader sysClassLoader) {
        this.sysClassLoader = sysClassLoader;
    }

    /**
     * Falls back to the loader that loaded ModulesManager when no system loader was given, so
     * invalidateClassLoader has a first parent to build on.
     */
    ClassLoader getSysClassLoader() {
        return sysClassLoader != null ? sysClassLoader : ModulesManager.class.getClassLoader();
    }

    /**
     * Writes the enabled modules grouped by their Module-Type attribute. Ranks are 0 for system
     * service, 1 for external stub, 2 for stub, 3 for application and 4 for anything else. The
     * TreeMap keys print the groups in rank order, and the name-sorted copy of modulesByName makes
     * each group alphabetical by base name.
     */
    void print(StringBuilder sb) {
        if (problems.isEmpty()) {
        }
        sb.append("Modules:\n");

        Map<Integer, List<Module>> map = new TreeMap<Integer, List<Module>>();
        Map<String, Module> smap = new TreeMap<String, Module>(modulesByName);
        for (Iterator<Module> it = smap.values().iterator(); it.hasNext();) {
            Module m = it.next();
            if (!m.isEnabled()) {
                continue;
            }

            // For example, a module whose Module-Type is Application Modules gets rank 3 and
            // prints after every stub module. A module without the attribute keeps rank 4 and
            // prints last.
            String sModuleType = m.getAttribute("Module-Type");
            Integer type = 4;
            if ("System Service Modules".equals(sModuleType)) {
                type = 0;
            } else if ("External Stub Modules".equals(sModuleType)) {
                type = 1;
            } else if ("Stub Modules".equals(sModuleType)) {
                type = 2;
            } else if ("Application Modules".equals(sModuleType)) {
                type = 3;
            }

            List<Module> lv = map.get(type);
            if (lv == null) {
                lv = new ArrayList<Module>();
                map.put(type, lv);
            }

            // The so.kernel.server system module is printed at once as a SERVER header with its
            // dependencies and kept out of its group. Groups print only after this loop, so the
            // header lands directly under the Modules line.
            if (type == 0 && "so.kernel.server".equals(m.getModuleNameBase())) {
                sb.append("   SERVER: ").append(m.getSpecVersion()).append("\n");
                m.printDep(sb);
                continue;
            }

            lv.add(m);
        }

        for (List<Module> v : map.values()) {
            for (Module m : v) {
                m.print(sb);
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate it while modules are added or removed; the Module
     * objects themselves are shared.
     */
    public Set<Module> getModules() {
        return new HashSet<Module>(modules);
    }

    /**
     * Looks up by base name only; release and version are tested by the dependency checks, not
     * here.
     */
    public Module getModule(String moduleNameBase) {
        return modulesByName.get(moduleNameBase);
    }

    /**
     * Returns the modules that would be enabled. The result only ever contains members of the
     * given set, each after the members it depends on (MODULE dependencies), so that their class
     * loaders exist when its own is built; in a cycle the first one reached comes last. Throws
     * IllegalArgumentException if any module is already enabled, and IllegalStateException from
     * maybeEnable when a dependency cannot be met within the set.
     */
    public List<Module> simulateEnable(Set<Module> modules) throws IllegalArgumentException {
        // retval receives only members of the argument. willBeEnabled, filled by maybeEnable, only
        // lets later calls skip modules already inspected during this call, and it is not
        // returned.
        Set<Module> retval = new HashSet<Module>();
        Set<Module> willBeEnabled = new HashSet<Module>();

        for (Module m : modules) {
            if (m.isEnabled()) {
                throw new IllegalArgumentException("Already enabled: \"" + m + "\"");
            }

            // Validates m against the whole argument set, so a disabled dependency on another
            // requested module counts as satisfiable. A module already reached through an earlier
            // REQUIRES walk returns at once.
            maybeEnable(willBeEnabled, modules, m);
            retval.add(m);
        }
        List<Module> ordered = new ArrayList<Module>();
        Set<Module> visited = new HashSet<Module>();
        // Builds a depth-first post-order over MODULE dependencies; visited stops repeats. Modules
        // with no relation between them come out in HashSet iteration order, which is not fixed.
        for (Module m : retval) {
            addAfterParents(m, retval, visited, ordered);
        }
        return ordered;
    }

    /**
     * Appends m after recursively appending each MODULE parent that lies in set. A dependency
     * naming an uninstalled module gets null from getModule, which set.contains rejects. Marking m
     * visited before recursing is what ends a cycle: for A needing B and B needing A, starting at
     * A, B sees A already visited and is appended first, then A.
     */
    private void addAfterParents(Module m, Set<Module> set, Set<Module> visited, List<Module> ordered) {
        if (!visited.add(m)) {
            return;
        }
        for (Dependency dep : m.getDependenciesArray()) {
            if (dep.getType() == DependencyType.MODULE) {
                Module parent = getModule(Dependency.checkModuleName(dep.getName()).getModuleName());
                if (set.contains(parent)) {
                    addAfterParents(parent, set, visited, ordered);
                }
            }
        }
        ordered.add(m);
    }

    /**
     * Attempts to mark this module as enabled, designating enablement of all
     * upstream requirements as well.
     *
     * @param willBeEnabled TEMPORARY set of modules which are about to be
     * enabled. This list is updated to contain the new modules which are about
     * to be enabled.
     */
    private void maybeEnable(
            Set<Module> willBeEnabled, Set<Module> mightEnable, Module m) {
        if (willBeEnabled.contains(m)) {
            // Already inspected.
            return;
        }

        // The check is made against mightEnable, so every disabled dependency must lie inside the
        // requested set. A result cached in ProbItem since the last problems.clear() is reused
        // rather than recomputed.
        Set<Dependency> miss = missingDependencies(m, mightEnable);
        if (!miss.isEmpty()) {
            // Cannot be enabled due to dependencies outside the set.
            throw new IllegalStateException("The module " + m
                    + " does not have the following dependencies " + miss);
        }

        // m is added before its dependencies are walked, so a REQUIRES cycle back to m returns
        // through the check at the top instead of recursing forever.
        willBeEnabled.add(m);

        Dependency[] dependencies = m.getDependenciesArray();
        for (Dependency dep : dependencies) {
            if (dep.getType() == DependencyType.MODULE) {
                String codeNameBase =
                        Dependency.checkModuleName(dep.getName()).getModuleName();
                Module other = getModule(codeNameBase);
                if (other == null) {
                    throw new IllegalStateException("Should have found module: " + codeNameBase);
                }
                if (other.isEnabled() || willBeEnabled.contains(other)) {
                    continue;
                }
                // MODULE targets are not added to willBeEnabled. checkDep only walks their
                // transitive MODULE dependencies on a copy of the set, throwing
                // IllegalStateException if any named module is not installed, and leaves
                // willBeEnabled unchanged.
                Set<Module> checked = new HashSet<Module>(willBeEnabled);
                checkDep(checked, other);
            } else if (dep.getType() == DependencyType.REQUIRES) {
                String name = Dependency.checkModuleName(dep.getName()).getModuleName();
                Module other = getModule(name);
                if (other == null) {
                    throw new IllegalStateException("Should have found a module: " + name);
                }
                if (other.isEnabled() || willBeEnabled.contains(other)) {
                    continue;
                }
                // REQUIRES targets go through the full maybeEnable check with the same mightEnable
                // set, and so they also join willBeEnabled.
                maybeEnable(willBeEnabled, mightEnable, other);
            }
        }
    }

    /**
     * Stops at enabled modules and at modules already in checked, which ends the walk on cycles.
     * Its only visible effect is an exception for a MODULE dependency whose base name has no
     * installed module.
     */
    private void checkDep(Set<Module> checked, Module m) {
        if (checked.contains(m)) {
            return;
        }
        checked.add(m);
        Dependency[] dependencies = m.getDependenciesArray();
        for (Dependency dep : dependencies) {
            if (dep.getType() == DependencyType.MODULE) {
                String codeNameBase =
                        Dependency.checkModuleName(dep.getName()).getModuleName();
                Module other = getModule(codeNameBase);
                if (other == null) {
                    throw new IllegalStateException("Should have found module: " + codeNameBase);
                }
                if (!other.isEnabled()) {
                    checkDep(checked, other);
                }
            }
        }
    }

    /**
     * Creates the cache entry on first use. Both fields start null, which the two
     * missingDependencies variants read as not yet checked.
     */
    private ProbItem getProbItem(Module module) {
        ProbItem itm = problems.get(module);
        if (itm == null) {
            itm = new ProbItem();
            problems.put(module, itm);
        }
        return itm;
    }

    /**
     * Install-check counterpart of findCycles. If probed sits directly before other in one of
     * probed's recorded cycles, a sub-dependency problem for dep is inserted right after that
     * cycle, to be kept or dropped when setCycle1 settles the cycle. The method returns true only
     * when it inserts; a ModuleDepProblem already after the cycle means one is pending. The code
     * is WE when other is to be installed and MS otherwise.
     */
    private boolean mdFindCycles(
            Map<Module, List<Object>> itemsOfCycles, Module probed, Module other, boolean we, Dependency dep) {
        List<Object> v = itemsOfCycles.get(probed);
        if (v != null) {
            for (int j = 0; j < v.size(); j++) {
                Object o = v.get(j);
                if (o instanceof List) {
                    List<Object> _v = (List<Object>) o;
                    // For example, with cycle [A, B, C], probed B and other C, the index of B is
                    // 1, so index 2 holds C and the pattern matches. For probed C nothing matches,
                    // because the list is not treated as circular.
                    int index = _v.indexOf(probed);
                    index++;
                    if ((index < _v.size()) && _v.get(index) == other) {
                        // cycle
                        // a cycle last in the list has no dependency recorded after it yet
                        {
                            if (j + 1 < v.size() && v.get(j + 1) instanceof ModuleDepProblem) {
                                //    skip;
                            } else {
                                v.add(j + 1,
                                        new ModuleDepProblem(
                                        we ? DependencyErrorCode.ERROR_WE_SUB_DEP : DependencyErrorCode.ERROR_MS_SUB_DEP, probed,
                                        dep));
                                // this module has error too
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Enable-check handling of one MODULE dependency. dep is added to probs when the target is not
     * installed, has another release, fails the version test, or is disabled and outside
     * mightEnable. A disabled target inside mightEnable is checked recursively. If that check is
     * clean, dep is not counted yet but tied to a cycle through the two modules, so its verdict
     * waits for the cycle.
     */
    private boolean mdModule(
            Dependency dep,
            Set<Dependency> probs,
            Set<Module> mightEnable,
            List<Module> checking,
            Map<Module, List<List<Module>>> cycles,
            Map<Module, List<Object>> itemsOfCycles,
            Module probed) throws IllegalArgumentException {
        Dependency.ModuleName depParse =
                Dependency.checkModuleName(dep.getName());
        String codeNameBase = depParse.getModuleName();
        // The release taken from the dependency name, with -1 handed to getRelease as the default,
        // must equal the module's own release exactly; for example, release 2 against a module of
        // release 1 fails.
        int relVersion = depParse.getRelease(-1);

        Module other = getModule(codeNameBase);
        if (other == null) {
            probs.add(dep);
            return true;
        }

        if (relVersion != other.getModuleNameRelease()) {
            probs.add(dep);
            return true;
        }

        if (!dep.compareVersion(other)) {
            probs.add(dep);
            return true;
        }

        if (!other.isEnabled()) {
            if (!mightEnable.contains(other)) {
                probs.add(dep);
                return true;
            }
            // This recursion shares checking, cycles and itemsOfCycles. If other is still on the
            // checking stack, its cached set is the one still being filled, so an empty result
            // here does not yet mean other is clean.
            Set<Dependency> md = missingDependencies(other,
                    checking, cycles, itemsOfCycles, mightEnable);
            if (!md.isEmpty()) {
                probs.add(dep);
            } else if (checking.contains(other)) {
                checkingOther(checking, other, probs, dep,
                        cycles, itemsOfCycles, probed);
            } else {
                findCycles(itemsOfCycles, probed, other, dep);
            }

            // this module has error too
            return true;
        }
        return false;
    }

    /**
     * checking runs from the outermost module under check to the current one, so the slice from
     * other to the end is the cycle just closed; for example, checking [X, A, B] with other A
     * gives [A, B]. If any member already has problems, the cycle cannot succeed and dep counts
     * now. Otherwise the copied cycle is stored under its head in cycles and added to each
     * member's itemsOfCycles list, and dep waits after it in probed's list.
     */
    private void checkingOther(List<Module> checking, Module other, Set<Dependency> probs, Dependency dep,
            Map<Module, List<List<Module>>> cycles, Map<Module, List<Object>> itemsOfCycles, Module probed) {
        List<Module> cycle = checking.subList(checking.indexOf(other), checking.size());
        for (Module m : cycle) {
            Set<Dependency> p = getProbItem(m).dep;
            if (!p.isEmpty()) {
                probs.add(dep);
                return;
            }
        }

        // store cycles
        List<List<Module>> v = cycles.get(other);
        if (v == null) {
            v = new ArrayList<List<Module>>();
            cycles.put(other, v);
        }

        // The cycle is copied because subList is a view of checking, which keeps changing as
        // modules are pushed onto it and removed.
        List<Module> _cycle = new ArrayList<Module>(cycle);
        v.add(_cycle);

        for (Module m : _cycle) {
            List<Object> v1 = itemsOfCycles.get(m);
            if (v1 == null) {
                v1 = new ArrayList<Object>();
                itemsOfCycles.put(m, v1);
            }
            v1.add(_cycle);
        }

        // probed is the last element of the cycle, so its list already exists and ends with this
        // cycle. dep follows it, forming the cycle-then-dependency pairs that setCycle reads.
        List<Object> v1 = itemsOfCycles.get(probed);
        v1.add(dep);
    }

    /**
     * Used when other is already fully checked, clean and off the stack. If probed directly
     * precedes other in one of probed's recorded cycles and no Dependency yet follows that cycle,
     * dep is inserted after it so that the cycle's outcome decides dep. The method returns true on
     * insertion; when no such cycle exists, nothing is recorded for dep.
     */
    private boolean findCycles(
            Map<Module, List<Object>> itemsOfCycles, Module probed, Module other, Dependency dep) {
        List<Object> v = itemsOfCycles.get(probed);
        if (v != null) {
            for (int j = 0; j < v.size(); j++) {
                Object o = v.get(j);
                if (o instanceof List) {
                    List<Module> _v = (List<Module>) o;
                    int index = _v.indexOf(probed);
                    index++;
                    if ((index < _v.size()) && _v.get(index) == other) {
                        // cycle
                        // a cycle last in the list has no dependency recorded after it yet
                        {
                            if (j + 1 < v.size() && v.get(j + 1) instanceof Dependency) {
                                //    skip;
                            } else {
                                v.add(j + 1, dep);
                                // this module has error too
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Gives the lower bound implied by dep: null for LT and LE, which have no lower bound, and the
     * main version for every other type.
     */
    private static String getMinVer(Dependency dep) {
        ComparisonType cmp = dep.getComparison();
        if (cmp == ComparisonType.LT || cmp == ComparisonType.LE) {
            return null;
        }

        return dep.getVersion();
    }

    /**
     * Gives the upper bound implied by dep: null for GT and GE, getVersionTo for two-sided ranges,
     * and the main version otherwise.
     */
    private static String getMaxVer(Dependency dep) {
        ComparisonType cmp = dep.getComparison();
        if (cmp == ComparisonType.GT || cmp == ComparisonType.GE) {
            return null;
        }
        if (cmp.hasMaxAndMin()) {
            return dep.getVersionTo();
        }
        return dep.getVersion();
    }

    /**
     * Tests equality by SpecificationVersion ordering rather than by string equality, so the tie
     * tests below follow that class's comparison.
     */
    private static boolean eqVer(String ver1, String ver2) {
        SpecificationVersion sv1 = new SpecificationVersion(ver1);
        SpecificationVersion sv2 = new SpecificationVersion(ver2);
        return sv1.compareTo(sv2) == 0;
    }

    /**
     * Decides whether the range requested by dep fits inside the range allowDep permits. Each
     * bound dep implies is passed to allowDep.compareVersion, and a bound that dep excludes may
     * also sit exactly on allowDep's own excluded bound. ANY on either side is accepted outright.
     * A missing bound fails; for example, dep LT against allowDep GT has no lower bound to test.
     * EQ in allowDep accepts only an EQ dep whose compareVersion accepts allowDep's version.
     */
    public static boolean checkAllowsDep(Dependency dep, Dependency allowDep) {
        ComparisonType cmp = dep.getComparison();
        ComparisonType cmpAllow = allowDep.getComparison();

        if (cmpAllow == ComparisonType.ANY || cmp == ComparisonType.ANY) {
            return true;
        }

        String ver;
        switch (cmpAllow) {
            case GT:
                ver = getMinVer(dep);

                // Tie rule, for example dep GT 1.0 against allowDep GT 1.0: the minimum is 1.0.
                // Even if compareVersion rejects 1.0, the check passes when dep's comparison
                // reports its minimum as not included and eqVer finds the same version.
                return ver != null
                        && (allowDep.compareVersion(ver) || (!cmp.isMinVerIncluded() && eqVer(ver, allowDep.getVersion())));

            case GE:
                ver = getMinVer(dep);
                return ver != null
                        && allowDep.compareVersion(ver);
            case EQ:
                return cmp == ComparisonType.EQ
                        && dep.compareVersion(allowDep.getVersion());
            case LT:
                ver = getMaxVer(dep);
                return ver != null
                        && (allowDep.compareVersion(ver) || (!cmp.isMaxVerIncluded() && eqVer(ver, getMaxVer(allowDep))));
            case LE:
                ver = getMaxVer(dep);
                return ver != null
                        && allowDep.compareVersion(ver);
            // Two-sided cases test the lower bound first and return false on failure, then test
            // the upper bound. Which half allows a tie follows which end of allowDep is open; for
            // example, GT_LE allows a tie only at the bottom and GE_LT only at the top.
            case GT_LT:
                ver = getMinVer(dep);

                if (ver != null
                        && (allowDep.compareVersion(ver) || (!cmp.isMinVerIncluded() && eqVer(ver, allowDep.getVersion())))) {
                } else {
                    return false;
                }

                ver = getMaxVer(dep);
                return ver != null
                        && (allowDep.compareVersion(ver) || (!cmp.isMaxVerIncluded() && eqVer(ver, getMaxVer(allowDep))));
            case GT_LE:
                ver = getMinVer(dep);

                if (ver != null
                        && (allowDep.compareVersion(ver) || (!cmp.isMinVerIncluded() && eqVer(ver, allowDep.getVersion())))) {
                } else {
                    return false;
                }

                ver = getMaxVer(dep);
                return ver != null
                        && allowDep.compareVersion(ver);
            case GE_LT:
                ver = getMinVer(dep);

                if (ver != null
                        && allowDep.compareVersion(ver)) {
                } else {
                    return false;
                }

                ver = getMaxVer(dep);
                return ver != null
                        && (allowDep.compareVersion(ver) || (!cmp.isMaxVerIncluded() && eqVer(ver, getMaxVer(allowDep))));
            case GE_LE:
                ver = getMinVer(dep);

                if (ver != null
                        && allowDep.compareVersion(ver)) {
                } else {
                    return false;
                }

                ver = getMaxVer(dep);
                return ver != null
                        && allowDep.compareVersion(ver);
        }
        // Reached for any comparison type not listed in the switch.
        return false;
    }

    /**
     * Applies one ALLOWS_DEP entry declared by other. An entry naming other itself limits the
     * range dep may request. An entry naming probed limits which versions of probed may depend on
     * other. An entry naming any other module sets no limit here.
     */
    private static boolean checkAllowsDep(Dependency dep, Module probed,
            Module other, Dependency allowDep) {
        Dependency.ModuleName depParse =
                Dependency.checkModuleName(allowDep.getName());
        String codeNameBase = depParse.getModuleName();

        // Both checks compare base names.
        if (other.getModuleNameBase().equals(codeNameBase)) {
            return checkAllowsDep(dep, allowDep);
        } else if (probed.getModuleNameBase().equals(codeNameBase)) {
            return allowDep.compareVersion(probed);
        }
        return true;
    }

    /**
     * other accepts dep only if every ALLOWS_DEP entry it declares accepts it; with no such
     * entries it accepts anything.
     */
    private boolean checkAllowsDep(Dependency dep, Module probed,
            Module other) {
        for (Dependency d : other.getDependencies()) {
            if (d.getType() == DependencyType.ALLOWS_DEP) {
                if (!checkAllowsDep(dep, probed, other, d)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Records a failed allow check in probs with the caller's code, which decides through isError
     * whether it counts as an error or only a warning.
     */
    private boolean checkAllowsDep(Set<ModuleDepProblem> probs, Dependency dep, Module probed, Module other, DependencyErrorCode errorCode) {
        if (!checkAllowsDep(dep, probed, other)) {
            probs.add(new ModuleDepProblem(errorCode, probed, dep));
            return false;
        }
        return true;
    }

    /**
     * Install-check handling of one MODULE dependency. The target is looked up among installed
     * modules (ms) and among the additional candidates. A candidate in willBeInstalled replaces
     * the installed module (we), while one that is only offered counts as available (as). Allow
     * checks and upgrade notes are recorded first. Release, version, availability and enablement
     * are then tested in turn, and each failure adds one problem whose code says which kind of
     * target failed.
     */
    private boolean mdModule(
            Dependency dep,
            Map<String, Module> additional,
            Set<ModuleDepProblem> probs,
            Module probed,
            Set<Module> willBeInstalled,
            List<Module> checking,
            Map<Module, List<List<Module>>> cycles,
            Map<Module, List<Object>> itemsOfCycles)
            throws IllegalArgumentException {
        Dependency.ModuleName depParse =
                Dependency.checkModuleName(dep.getName());
        String codeNameBase = depParse.getModuleName();
        int relVersion = depParse.getRelease(-1);

        Module other = getModule(codeNameBase);
        boolean ms = true;
        boolean as = false;
        boolean we = false;
        // The target is not installed, so only a candidate can satisfy it. A candidate outside
        // willBeInstalled still has its release and version checked and then fails with
        // ERROR_MS_MISSING.
        if (other == null) {
            ms = false;
            other = additional.get(codeNameBase);
            if (other == null) {
                probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_MISSING_MODULE, probed, dep));
                return true;
            }

            we = willBeInstalled.contains(other);
            checkAllowsDep(probs, dep, probed, other,
                    we ? DependencyErrorCode.ERROR_WE_ALLOW_DEP : DependencyErrorCode.WARNING_AS_ALLOW_DEP);
            as = !we;
        } else {
            Module m = additional.get(codeNameBase);
            if (m != null) {
                // Release decides first and spec version breaks ties. For example, a candidate of
                // release 2 over an installed release 1 gives cmp 1, which becomes an upgrade
                // warning or a newer-module warning depending on whether the candidate will be
                // installed.
                int cmp = m.getModuleNameRelease() - other.getModuleNameRelease();
                if (cmp == 0) {
                    cmp = m.getSpecVersion().compareTo(other.getSpecVersion());
                }
                // A candidate being installed becomes the target for every later test, and its
                // relation to the installed copy is reported only as a warning.
                if (willBeInstalled.contains(m)) {
                    we = true;
                    other = m;

                    if (cmp < 0) {
                        probs.add(new ModuleDepProblem(DependencyErrorCode.WARNING_DOWNGRATE, probed, dep));
                    } else if (cmp == 0) {
                        probs.add(new ModuleDepProblem(DependencyErrorCode.WARNING_SAME, probed, dep));
                    } else {
                        probs.add(new ModuleDepProblem(DependencyErrorCode.WARNING_UPGRATE, probed, dep));
                    }
                    checkAllowsDep(probs, dep, probed, m,
                            DependencyErrorCode.ERROR_WE_ALLOW_DEP);
                } else {
                    as = true;
                    // The installed module stays the target. The allow check against it counts as
                    // an error, while the check against the unused candidate is only a warning,
                    // and a newer unused candidate is pointed out.
                    checkAllowsDep(probs, dep, probed, other,
                            DependencyErrorCode.ERROR_MS_ALLOW_DEP);
                    checkAllowsDep(probs, dep, probed, m,
                            DependencyErrorCode.WARNING_AS_ALLOW_DEP);
                    if (cmp > 0) {
                        probs.add(new ModuleDepProblem(
                                DependencyErrorCode.WARNING_HAS_NEWER_MODULE, probed, dep));
                    }
                }
            } else {
                checkAllowsDep(probs, dep, probed, other,
                        DependencyErrorCode.ERROR_MS_ALLOW_DEP);
            }
        }

        // as wins over we in choosing the code; when both are false, the installed module was the
        // target.
        if (relVersion != other.getModuleNameRelease()) {
            if (as) {
                probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_AS_DEP_REL, probed, dep));
            } else {
                if (we) {
                    probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_WE_DEP_REL, probed, dep));
                } else {
                    probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_MS_DEP_REL, probed, dep));
                }
            }
            return true;
        }

        if (!dep.compareVersion(other)) {
            if (as) {
                probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_AS_DEP_VER, probed, dep));
            } else {
                if (we) {
                    probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_WE_DEP_VER, probed, dep));
                } else {
                    probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_MS_DEP_VER, probed, dep));
                }
            }

            return true;
        }

        // A target that is neither installed nor about to be installed cannot be enabled, even if
        // its release and version fit.
        if (ms || we) {
        } else {
            probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_MS_MISSING, probed, dep));
            return true;
        }

        // An installed, disabled target that is not being replaced fails at once. Otherwise the
        // replacement candidate is checked recursively, and a result holding only warnings counts
        // as clean.
        if (!other.isEnabled()) {
            if (ms && !we) {
                probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_MS_DISABLED, probed, dep));
                return true;
            }
            Set<ModuleDepProblem> md = missingDependencies(other,
                    checking, cycles, itemsOfCycles, willBeInstalled, additional);
            if (!md.isEmpty() && !containsOnlyWarning(md)) {
                if (we) {
                    probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_WE_SUB_DEP, probed, dep));
                } else {
                    probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_MS_SUB_DEP, probed, dep));
                }
            } else if (checking.contains(other)) {
                mdCheckingOther(checking, other, probs, we, probed, dep, cycles, itemsOfCycles);
            } else {
                mdFindCycles(itemsOfCycles, probed, other, we, dep);
            }
            // this module has error too
            return true;
        }
        return false;
    }

    /**
     * REQUIRES counterpart of mdModule, without release, version or allow checks. The target only
     * has to exist and be enabled, or be disabled inside mightEnable with a clean recursive check;
     * cycles are handled as for MODULE dependencies.
     */
    private boolean mdRequires(Dependency dep,
            Set<Dependency> probs,
            Set<Module> mightEnable,
            List<Module> checking,
            Map<Module, List<List<Module>>> cycles,
            Map<Module, List<Object>> itemsOfCycles,
            Module probed) {
        String name = Dependency.checkModuleName(dep.getName()).getModuleName();
        Module other = getModule(name);

        if (other == null) {
            probs.add(dep);
        } else if (!other.isEnabled()) {
            if (!mightEnable.contains(other)) {
                probs.add(dep);
                return true;
            }
            Set<Dependency> md = missingDependencies(other,
                    checking, cycles, itemsOfCycles, mightEnable);
            if (!md.isEmpty()) {
                probs.add(dep);
            } else if (checking.contains(other)) {
                checkingOther(checking, other, probs, dep,
                        cycles, itemsOfCycles, probed);
            } else {
                findCycles(itemsOfCycles, probed, other, dep);
            }

            return true;
        }
        return false;
    }

    /**
     * Install-check counterpart of checkingOther. If any member of the cycle has a problem that is
     * an error, dep becomes a sub-dependency error now and the method returns true. Otherwise the
     * cycle is recorded as in checkingOther, and a pending sub-dependency problem follows it in
     * probed's list, returning false. The WE or MS code depends on whether other is a candidate to
     * be installed.
     */
    private boolean mdCheckingOther(List<Module> checking, Module other, Set<ModuleDepProblem> probs,
            boolean we, Module probed, Dependency dep,
            Map<Module, List<List<Module>>> cycles, Map<Module, List<Object>> itemsOfCycles) {
        List<Module> cycle = checking.subList(checking.indexOf(other), checking.size());
        for (Module m : cycle) {
            Set<ModuleDepProblem> p = getProbItem(m).probs;
            if (!p.isEmpty() && !containsOnlyWarning(p)) {
                probs.add(new ModuleDepProblem(
                        we ? DependencyErrorCode.ERROR_WE_SUB_DEP : DependencyErrorCode.ERROR_MS_SUB_DEP,
                        probed, dep));
                return true;
            }
        }

        // store cycles
        List<List<Module>> v = cycles.get(other);
        if (v == null) {
            v = new ArrayList<List<Module>>();
            cycles.put(other, v);
        }

        List<Module> _cycle = new ArrayList<Module>(cycle);
        v.add(_cycle);

        for (Module m : _cycle) {
            List<Object> v1 = itemsOfCycles.get(m);
            if (v1 == null) {
                v1 = new ArrayList<Object>();
                itemsOfCycles.put(m, v1);
            }
            v1.add(_cycle);
        }

        List<Object> v1 = itemsOfCycles.get(probed);
        v1.add(new ModuleDepProblem(
                we ? DependencyErrorCode.ERROR_WE_SUB_DEP : DependencyErrorCode.ERROR_MS_SUB_DEP,
                probed, dep));
        return false;
    }

    /**
     * REQUIRES check against installed modules and candidates. A missing name gives
     * ERROR_MISSING_MODULE, and a candidate that will not be installed gives ERROR_MS_MISSING. A
     * candidate in willBeInstalled replaces any installed module, and an installed disabled target
     * without a replacement gives ERROR_MS_DISABLED. Any other disabled target is checked
     * recursively, with the same cycle handling as mdModule.
     */
    private boolean mdRequires(Dependency dep,
            Map<String, Module> additional,
            Set<ModuleDepProblem> probs,
            Module probed,
            Set<Module> willBeInstalled,
            List<Module> checking,
            Map<Module, List<List<Module>>> cycles,
            Map<Module, List<Object>> itemsOfCycles) {
        String name = Dependency.checkModuleName(dep.getName()).getModuleName();
        Module other = getModule(name);
        boolean we = false;
        boolean as = false;

        if (other == null) {
            other = additional.get(name);
            if (other == null) {
                probs.add(new ModuleDepProblem(
                        DependencyErrorCode.ERROR_MISSING_MODULE, probed, dep));
                return true;
            } else {
                we = willBeInstalled.contains(other);
                as = !we;
            }
        } else {
            Module m = additional.get(name);
            if ((m != null) && willBeInstalled.contains(m)) {
                we = true;
                other = m;
            }
        }

        if (as) {
            probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_MS_MISSING, probed, dep));
            return true;
        }

        if (!other.isEnabled()) {
            if (we || as) {
            } else {
                probs.add(new ModuleDepProblem(DependencyErrorCode.ERROR_MS_DISABLED, probed, dep));
                return true;
            }

            Set<ModuleDepProblem> md = missingDependencies(other, checking, cycles,
                    itemsOfCycles, willBeInstalled, additional);
            if (!md.isEmpty() && !containsOnlyWarning(md)) {
                if (we) {
                    probs.add(new ModuleDepProblem(
                            DependencyErrorCode.ERROR_WE_SUB_DEP, probed, dep));
                } else {
                    probs.add(new ModuleDepProblem(
                            DependencyErrorCode.ERROR_MS_SUB_DEP, probed, dep));
                }
            } else if (checking.contains(other)) {
                if (mdCheckingOther(checking, other, probs, we, probed, dep, cycles, itemsOfCycles)) {
                    return true;
                }
            } else if (mdFindCycles(itemsOfCycles, probed, other, we, dep)) {
                return true;
            }

            // this module has error too
            return true;
        }

        return false;
    }

    /**
     * Starts an enable check with empty cycle state; results still come from, and go into, the
     * shared problems cache.
     */
    private Set<Dependency> missingDependencies(Module probed, Set<Module> mightEnable) {
        return missingDependencies(probed, new ArrayList<Module>(), new HashMap<Module, List<List<Module>>>(),
                new HashMap<Module, List<Object>>(), mightEnable);
    }

    /**
     * Returns the unmet dependencies of probed, computed once per module and cached in its
     * ProbItem until problems is cleared. The empty set is cached before the dependencies are
     * walked, so a cycle that reaches probed again finds it on checking and records the cycle
     * instead of recursing.
     */
    private Set<Dependency> missingDependencies(Module probed,
            List<Module> checking,
            Map<Module, List<List<Module>>> cycles,
            Map<Module, List<Object>> itemsOfCycles,
            Set<Module> mightEnable) {
        ProbItem probItem = getProbItem(probed);
        Set<Dependency> probs = probItem.dep;
        if (probs == null) {
            // not checked
            checking.add(probed);
            probs = new HashSet<Dependency>(8);
            probItem.dep = probs;

            Dependency[] dependencies = probed.getDependenciesArray();
            for (Dependency dep : dependencies) {
                if (dep.getType() == DependencyType.MODULE) {
                    mdModule(dep,
                            probs,
                            mightEnable,
                            checking,
                            cycles,
                            itemsOfCycles,
                            probed);
                } else if (dep.getType() == DependencyType.REQUIRES) {
                    mdRequires(dep,
                            probs,
                            mightEnable,
                            checking,
                            cycles,
                            itemsOfCycles,
                            probed);
                }
            }
            // With problems, every cycle probed took part in fails, and setCycle turns its pending
            // dependencies into problems. With none, the pending ones are discarded only if
            // probed's itemsOfCycles list is as long as the list of cycles it heads and no module
            // of its cycle group is still under check.
            checking.remove(probed);
            if (!probs.isEmpty()) {
                setCycle(probed, checking, cycles, itemsOfCycles, false);
            } else {
                List<List<Module>> top = cycles.get(probed);
                if (top != null && !top.isEmpty()) {
                    List<Object> belong = itemsOfCycles.get(probed);
                    if (belong.size() == top.size()) {
                        List<Module> nodes = new ArrayList<Module>();
                        nodes.add(probed);
                        if (checkCycleGroup(nodes, checking, cycles, itemsOfCycles)) {
                            setCycle(probed, checking, cycles, itemsOfCycles, true);
                        }
                    }
                }
            }
        }
        return probs;
    }

    /**
     * Install-check variant of the method above, caching ModuleDepProblem sets in ProbItem.probs.
     * A set holding only warnings is treated like an empty one here, so warnings alone do not fail
     * a cycle.
     */
    private Set<ModuleDepProblem> missingDependencies(Module probed,
            List<Module> checking,
            Map<Module, List<List<Module>>> cycles,
            Map<Module, List<Object>> itemsOfCycles,
            Set<Module> willBeInstalled,
            Map<String, Module> additional) {
        ProbItem probItem = getProbItem(probed);
        Set<ModuleDepProblem> probs = probItem.probs;
        if (probs == null) {
            // not checked
            checking.add(probed);
            probs = new HashSet<ModuleDepProblem>(8);
            probItem.probs = probs;

            Dependency[] dependencies = probed.getDependenciesArray();
            for (Dependency dep : dependencies) {
                if (dep.getType() == DependencyType.MODULE) {
                    mdModule(dep,
                            additional,
                            probs,
                            probed,
                            willBeInstalled,
                            checking,
                            cycles,
                            itemsOfCycles);
                } else if (dep.getType() == DependencyType.REQUIRES) {
                    mdRequires(dep,
                            additional,
                            probs,
                            probed,
                            willBeInstalled,
                            checking,
                            cycles,
                            itemsOfCycles);
                }
            }
            checking.remove(probed);
            if (!probs.isEmpty() && !containsOnlyWarning(probs)) {
                setCycle1(probed, checking, cycles, itemsOfCycles, false);
            } else {
                List<List<Module>> top = cycles.get(probed);
                if (top != null && !top.isEmpty()) {
                    List<Object> belong = itemsOfCycles.get(probed);
                    if (belong.size() == top.size()) {
                        List<Module> nodes = new ArrayList<Module>();
                        nodes.add(probed);
                        if (checkCycleGroup(nodes, checking, cycles, itemsOfCycles)) {
                            setCycle1(probed, checking, cycles, itemsOfCycles, true);
                        }
                    }
                }
            }
        }
        return probs;
    }

    /**
     * Returns true for an empty set as well, which is how callers treat "no problems" and "only
     * warnings" alike.
     */
    public boolean containsOnlyWarning(Set<ModuleDepProblem> md) {
        for (ModuleDepProblem mdp : md) {
            if (mdp.isError()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gathers in nodes every module linked to the start through a recorded cycle, whether headed
     * or joined. The list grows while it is read, so the index loop also visits the modules it
     * adds. Returns false as soon as one of them is still on the checking stack, since that
     * module's check has not finished.
     */
    private boolean checkCycleGroup(List<Module> nodes, List<Module> checking,
            Map<Module, List<List<Module>>> cycles, Map<Module, List<Object>> itemsOfCycles) {
        for (int i = 0; i < nodes.size(); i++) {
            Module m = nodes.get(i);
            if (checking.contains(m)) {
                return false;
            }
            List<List<Module>> top = cycles.get(m);
            if (top != null) {
                for (List<Module> cycle : top) {
                    for (Module _m : cycle) {
                        if ((_m != m) && !nodes.contains(_m)) {
                            nodes.add(_m);
                        }
                    }
                }
            }
            List<Object> belong = itemsOfCycles.get(m);
            if (belong != null) {
                for (Object o : belong) {
                    if (o instanceof List) {
                        List<Module> cycle = (List<Module>) o;
                        for (Module _m : cycle) {
                            if ((_m != m) && !nodes.contains(_m)) {
                                nodes.add(_m);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Settles every cycle recorded for m. Each Dependency waiting after a cycle is removed, and
     * added to m's problems when valid is false. Each cycle entry is then removed, and the modules
     * after m in it are settled the same way, which passes the outcome along the cycle; for m = B
     * in [A, B, C], only C is visited. Finally, the cycles m heads are dropped.
     */
    private void setCycle(Module m, List<Module> checking, Map<Module, ?> cycles,
            Map<Module, List<Object>> itemsOfCycles, boolean valid) {
        List<Object> v = itemsOfCycles.get(m);
        if (v != null && !v.isEmpty()) {
            ProbItem probItem = getProbItem(m);
            for (int i = 0; i < v.size(); i++) {
                List<Module> cycle = (List<Module>) v.get(i);
                if ((i + 1 < v.size()) && v.get(i + 1) instanceof Dependency) {
                    Dependency dep = (Dependency) v.get(i + 1);
                    v.remove(i + 1);
                    if (!valid) {
                        probItem.dep.add(dep);
                    }
                }
            }
            // The first pass must run before this one: it strips the Dependency entries, so this
            // pass sees only cycle lists and its casts hold.
            Iterator<Object> it = v.iterator();
            while (it.hasNext()) {
                List<Module> cycle = (List<Module>) it.next();
                it.remove();
                int index = cycle.indexOf(m);
                index++;
                for (; index < cycle.size(); index++) {
                    Module m1 = cycle.get(index);
                    setCycle(m1, checking, cycles, itemsOfCycles, valid);
                }
            }
            cycles.remove(m);
        }
    }

    /**
     * Same settlement as setCycle for the install check, also handling pending ModuleDepProblem
     * entries, which go into m's probs set when valid is false.
     */
    private void setCycle1(Module m, List<Module> checking, Map<Module, ?> cycles,
            Map<Module, List<Object>> itemsOfCycles, boolean valid) {
        List<Object> v = itemsOfCycles.get(m);
        if (v != null && !v.isEmpty()) {
            ProbItem probItem = getProbItem(m);
            for (int i = 0; i < v.size(); i++) {
                List<Module> cycle = (List<Module>) v.get(i);
                if ((i + 1 < v.size()) && v.get(i + 1) instanceof Dependency) {
                    Dependency dep = (Dependency) v.get(i + 1);
                    v.remove(i + 1);
                    if (!valid) {
                        probItem.dep.add(dep);
                    }
                } else if ((i + 1 < v.size()) && v.get(i + 1) instanceof ModuleDepProblem) {
                    ModuleDepProblem dep = (ModuleDepProblem) v.get(i + 1);
                    v.remove(i + 1);
                    if (!valid) {
                        probItem.probs.add(dep);
                    }
                }
            }
            Iterator<Object> it = v.iterator();
            while (it.hasNext()) {
                List<Module> cycle = (List<Module>) it.next();
                it.remove();
                int index = cycle.indexOf(m);
                index++;
                for (; index < cycle.size(); index++) {
                    Module m1 = cycle.get(index);
                    setCycle1(m1, checking, cycles, itemsOfCycles, valid);
                }
            }
            cycles.remove(m);
        }
    }

    /**
     * Enables a group of modules together, taking into account the
     * interdependencies among them.
     *
     * @param modules the modules to be enabled
     * @throws InvalidModuleException if a module's class loader cannot be
     * installed
     */
    public void enableModules(Set<Module> modules)
            throws IllegalArgumentException, InvalidModuleException {
        if (modules.isEmpty()) {
            return;
        }

        // simulateEnable throws if a module is already enabled or its dependencies cannot be met
        // inside the set, before any module changes state.
        List<Module> enable = simulateEnable(modules);
        Set<Module> s = new HashSet<Module>(enable);
        // The ordered list must hold exactly the requested modules; any other outcome stops here,
        // before any module is touched.
        if (!s.containsAll(modules)) {
            throw new IllegalArgumentException("");
        }

        for (Module m : enable) {
            if (!modules.contains(m)) {
                throw new IllegalArgumentException("");
            }
        }

        // Order matters: the MODULE parents of each module that lie in the set were enabled
        // earlier in this loop, so their class loaders exist when this one is built. REQUIRES
        // dependencies add no parent loader.
        for (Module m : enable) {
            Dependency[] dependencies = m.getDependenciesArray();
            // parent modules
            Set<Module> parents = new HashSet<Module>();
            for (int i = 0; i < dependencies.length; i++) {
                if (dependencies[i].getType() == DependencyType.MODULE) {
                    String name = dependencies[i].getName();
                    Module parent =
                            getModule(Dependency.checkModuleName(name).getModuleName());
                    if (parent != null) {
                        parents.add(parent);
                    } else {
                        Logger.getLogger(ModulesManager.class.getName()).log(Level.INFO, "The module " + m.getModuleName() + " cannot find " + name);
                    }
                }
            }
            m.setEnabled(true);
            try {
                m.installClassLoader(parents, installer);
            } catch (IOException e) {
                // Only this module is switched back off. Modules earlier in the order stay enabled
                // with their loaders, and load and invalidateClassLoader are not reached.
                m.setEnabled(false);
                Logger.getLogger(ModulesManager.class.getName()).log(Level.SEVERE, null, e);

                throw new InvalidModuleException("IOException when installClassLoader", m);
            }
            installer.prepare(m);
        }

        // load gets the whole ordered list once every loader is in place; the top-level loader is
        // then rebuilt to include the new loaders.
        installer.load(enable);
        invalidateClassLoader();
    }

    /**
     * Runs the same checks as enableModules with a set of one, so every disabled dependency of the
     * module makes it fail.
     */
    public void enableModule(Module module) throws IllegalArgumentException, InvalidModuleException {
        enableModules(Collections.singleton(module));
    }

    /**
     * Asks the installer to uninstall all enabled modules, then polls shutdown every 200 ms until
     * it reports completion; an interrupt only ends the current sleep. Loaders are removed
     * afterwards, and the registry and cache are emptied.
     */
    void shutdown() {
        List<Module> enabled = new ArrayList<Module>();
        for (Module m : modules) {
            if (m.isEnabled()) {
                enabled.add(m);
            }
        }
        installer.uninstall(enabled);
        while (!installer.shutdown(enabled)) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        for (Module m : enabled) {
            m.setEnabled(false);
            m.uninstallClassLoader();
        }
        modules.clear();
        modulesByName.clear();
        problems.clear();
    }

    /**
     * Any change to the module set clears the cached dependency results, because they depend on
     * which modules are enabled. The top-level loader is rebuilt without the disabled loaders.
     */
    void disableModules(Set<Module> disable) {
        for (Module m : disable) {
            m.setEnabled(false);
            m.uninstallClassLoader();
        }
        problems.clear();
        invalidateClassLoader();
    }

    /**
     * Removes the modules from the registry only; their enabled flags and class loaders are not
     * changed here.
     */
    void uninstallModules(Set<Module> disable) {
        for (Module m : disable) {
            modules.remove(m);
            modulesByName.remove(m.getModuleNameBase());
        }
        problems.clear();
    }

    void clearProblems() {
        problems.clear();
    }

    /**
     * Collects the install-check problems of every candidate in toBeInstalled, with additional
     * supplying candidates by base name. Cycle state is reset for each candidate, but the problems
     * cache is not. A module checked for one candidate therefore reuses its result for the next,
     * as does anything cached by earlier calls until problems is cleared.
     */
    Set<ModuleDepProblem> maybeInstalled(
            Set<Module> toBeInstalled,
            Map<String, Module> additional) {
        Set<ModuleDepProblem> retval = new HashSet<ModuleDepProblem>();
        List<Module> checked = new ArrayList<Module>();
        Map<Module, List<List<Module>>> cycles = new HashMap<Module, List<List<Module>>>();
        Map<Module, List<Object>> itemsOfCycles = new HashMap<Module, List<Object>>();

        for (Module m : toBeInstalled) {
            checked.clear();
            cycles.clear();
            itemsOfCycles.clear();
            Set<ModuleDepProblem> md = missingDependencies(
                    m,
                    checked,
                    cycles,
                    itemsOfCycles,
                    toBeInstalled,
                    additional);
            retval.addAll(md);
        }

        return retval;
    }

    /**
     * Flips the enabled flag of each given installed module that differs from enabled, and returns
     * just those modules so the caller can undo exactly its changes. Hitting a module that is not
     * installed undoes this call's changes and throws IllegalStateException. No class loader is
     * touched.
     */
    Set<Module> tmpSetEnable(Set<Module> set, boolean enabled) {
        Set<Module> retval = new HashSet<Module>();
        for (Module m : set) {
            if (modules.contains(m)) {
                if (m.isEnabled() != enabled) {
                    m.setEnabled(enabled);
                    retval.add(m);
                }
            } else {
                // roll back the modules changed so far
                for (Module _m : retval) {
                    _m.setEnabled(!enabled);
                }
                throw new IllegalStateException("The \"" + m.getModuleName()
                        + "\" is not contains into module system to be "
                        + (enabled ? "enabled. " : "disabled. ")
                        + "This module may be used only into install!");
            }
        }
        return Collections.unmodifiableSet(retval);
    }

    /**
     * Checks an install, enable and disable plan at once. The enable and disable sets are applied
     * to the flags only; every candidate and every module then enabled is checked, and the finally
     * block restores the flags even when checking throws. Because the TreeSet orders by base name
     * and the candidates are added first, a candidate shadows an installed enabled module with the
     * same base name. Results cached in problems during the call reflect the temporary flags.
     */
    Set<ModuleDepProblem> maybeInstalledMAST(
            Set<Module> toBeInstalled, 
            Set<Module> toBeEnabled, 
            Set<Module> toBeDisabled,
            Map<String, Module> additional) {
        Set<Module> restoredEnabled = null;
        Set<Module> restoredDisabled = null;
        try {
            // restoredDisabled holds the modules this call switched on, and restoredEnabled those
            // it switched off; finally reverses each. If the second call throws, it has already
            // rolled back its own changes, and the first call's changes are still undone.
            restoredDisabled = tmpSetEnable(toBeEnabled, true);
            restoredEnabled = tmpSetEnable(toBeDisabled, false);

            Set<ModuleDepProblem> retval = new HashSet<ModuleDepProblem>();
            Set<Module> all = new TreeSet<Module>(MODULE_NAME_COMP);
            all.addAll(toBeInstalled);
            for (Module m : modules) {
                if (m.isEnabled()) {
                    all.add(m);
                }
            }

            List<Module> checked = new ArrayList<Module>();
            Map<Module, List<List<Module>>> cycles =
                    new HashMap<Module, List<List<Module>>>();
            Map<Module, List<Object>> itemsOfCycles =
                    new HashMap<Module, List<Object>>();

            for (Module m : all) {
                checked.clear();
                cycles.clear();
                itemsOfCycles.clear();
                Set<ModuleDepProblem> md = missingDependencies(
                        m,
                        checked,
                        cycles,
                        itemsOfCycles,
                        toBeInstalled,
                        additional);
                retval.addAll(md);
            }

            return retval;
        } finally {
            if (restoredEnabled != null) {
                tmpSetEnable(restoredEnabled, true);
            }
            if (restoredDisabled != null) {
                tmpSetEnable(restoredDisabled, false);
            }
        }
    }

    /**
     * Builds a module from the jar and registers it while holding this manager's monitor. If the
     * base name is already registered, initCreatedModule throws IllegalStateException after
     * construction and nothing is registered.
     */
    public Module create(File jar) throws IOException, InvalidModuleException {
        Module module;
        synchronized (this) {
            module = new Module(this, jar);
            initCreatedModule(module);
        }
        return module;
    }

    /**
     * Same as create, for a module described by a manifest and an existing class loader.
     */
    public Module createFixed(Manifest manifest, ClassLoader loader)
            throws InvalidModuleException {
        Module module;
        synchronized (this) {
            module = new Module(this, manifest, loader);
            initCreatedModule(module);
        }
        return module;
    }

    /**
     * Nothing is added to modules or modulesByName, so a duplicate base name is accepted here.
     */
    Module createNonInstalledModule(File jar) throws InvalidModuleException, IOException {
        Module module;
        synchronized (this) {
            module = new Module(this, jar);
        }
        return module;
    }

    /**
     * Passes the classLoader field directly, which is null before the first call to enableModules
     * or disableModules.
     */
    Module createNonInstalledModule(Manifest manifest) throws InvalidModuleException, IOException {
        Module module;
        synchronized (this) {
            module = new Module(this, manifest, classLoader);
        }
        return module;
    }

    /**
     * Registers each module, replacing any registered module with the same base name. The replaced
     * module leaves the set and has its class loader uninstalled, but its enabled flag is not
     * changed here.
     */
    void addToModules(Set<Module> mods) {
        for (Module m : mods) {
            Module tmpModule = modulesByName.put(m.getModuleNameBase(), m);
            if (tmpModule != null && modules.remove(tmpModule)) {
                tmpModule.uninstallClassLoader();
            }
            modules.add(m);
        }
        problems.clear();
    }

    void removeModules(Set<Module> mods) {
        for (Module m : mods) {
            modules.remove(m);
            modulesByName.remove(m.getModuleNameBase());
        }
        problems.clear();
    }

    /**
     * Hands over the live map, not a copy.
     */
    void updateXML(InstalledModulesInfo installedModules) {
        installedModules.updateXML(modulesByName);
    }

    /**
     * Rejects a second module with the same base name, keeping modules and modulesByName
     * one-to-one.
     */
    private void initCreatedModule(Module module) {
        if (getModule(module.getModuleNameBase()) != null) {
            throw new IllegalStateException("The modules are duplicated! "
                    + module.getModuleNameBase() + " " + module.getModuleName());
        }
        modules.add(module);
        modulesByName.put(module.getModuleNameBase(), module);
        problems.clear();
    }

    /**
     * Returns the top-level loader, or the system loader before one has been built.
     */
    public ClassLoader getClassLoader() {
        synchronized (LOCK_CLASSLOADER) {
            if (classLoader != null) {
                return classLoader;
            }
            return getSysClassLoader();
        }
    }

    /**
     * Builds a new top-level loader whose parents are the system loader followed by each distinct
     * loader of an enabled module, in the set's iteration order. If the constructor rejects that
     * list with IllegalArgumentException, a loader over the system loader alone is used instead.
     * The new loader is built outside the lock, then swapped in and made the context loader of all
     * threads.
     */
    private void invalidateClassLoader() {
        List<ClassLoader> parents = new ArrayList<ClassLoader>();
        parents.add(getSysClassLoader());
        for (Module m : modules) {
            if (m.isEnabled()) {
                ClassLoader loader = m.getClassLoader();
                if (!parents.contains(loader)) {
                    parents.add(loader);
                }
            }
        }

        ClassLoader clParents[] = parents.toArray(new ClassLoader[parents.size()]);

        ClassLoaderImpl clNew;
        try {
            clNew = new ClassLoaderImpl(Collections.emptyList(), clParents);
        } catch (IllegalArgumentException e) {
            Logger.getLogger(ModulesManager.class.getName()).log(Level.SEVERE, null, e);
            clNew = new ClassLoaderImpl(Collections.emptyList(),
                    new ClassLoader[]{getSysClassLoader()});
        }
        synchronized (LOCK_CLASSLOADER) {
            classLoader = clNew;
            updateClassLoaderContext(classLoader);
        }
    }

    /**
     * Sets the given loader as the context class loader of every live thread that accepts one.
     */
    private static void updateClassLoaderContext(ClassLoader loader) {
        // Climbs to the root thread group, so that every thread is reached and not only those in
        // this thread's group.
        ThreadGroup tg = Thread.currentThread().getThreadGroup();

        while (tg.getParent() != null) {
            tg = tg.getParent();
        }
        int cur;
        do {
            // The array is one slot larger than the estimate, and enumerate fills at most its
            // length, so a count below that length shows no thread was left out. For example,
            // activeCount 10 gives 11 slots; finding 11 threads means there may be more, and the
            // loop retries with a fresh estimate.
            int ac = tg.activeCount() + 1;
            Thread[] threads = new Thread[ac];
            cur = tg.enumerate(threads);
            if (cur < ac) {
                for (int i = 0; i < cur; i++) {
                    try {
                        threads[i].setContextClassLoader(loader);
                    } catch (SecurityException e) {
                        // the JDK's own threads (e.g. Common-Cleaner) keep their loader
                    }
                }
                break;
            }
        } while (true);
    }

    /**
     * Top-level loader with no files of its own that only delegates to its parent loaders.
     * toString shows the identity hash so that successive loaders can be told apart in logs.
     */
    private static class ClassLoaderImpl extends JarClassLoader {

        protected ClassLoaderImpl(List<?> files, ClassLoader[] parents) {
            super(files, parents);
        }

        @Override
        public String toString() {
            return "TopLevel Class Loader " + System.identityHashCode(this);
        }
    }

    /**
     * One finding of the install check: which module, which dependency and what kind of problem.
     * equals and hashCode are not overridden, so sets keep separate instances even when all fields
     * match. compareTo orders by type, then by base name, then by the dependency's text.
     */
    public static class ModuleDepProblem implements Comparable<ModuleDepProblem> {

        private final Dependency dep;
        private final Module module;
        private final DependencyErrorCode type;

        private ModuleDepProblem(DependencyErrorCode type, Module module, Dependency dep) {
            this.module = module;
            this.dep = dep;
            this.type = type;
        }

        public DependencyErrorCode getType() {
            return type;
        }

        public Module getModule() {
            return module;
        }

        public Dependency getDependency() {
            return dep;
        }

        /**
         * Five codes count as warnings: downgrade, newer module available, same version, upgrade,
         * and the allow check against an unused candidate. Every other code, including null, is an
         * error.
         */
        public boolean isError() {
            return type != DependencyErrorCode.WARNING_DOWNGRATE
                    && type != DependencyErrorCode.WARNING_HAS_NEWER_MODULE
                    && type != DependencyErrorCode.WARNING_SAME
                    && type != DependencyErrorCode.WARNING_UPGRATE && type != DependencyErrorCode.WARNING_AS_ALLOW_DEP;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("ModDepPro: ");
            String errorCode = (type == null) ? "unknown" : type.getName();
            sb.append("type:{").append(errorCode).append("} ");
            sb.append("module:{").append(module).append("} ");
            sb.append("dep:{").append(dep).append("}");
            return sb.toString();
        }

        @Override
        public int compareTo(ModuleDepProblem o) {
            int cmp = type.compareTo(o.type);
            if (cmp == 0) {
                cmp = module.getModuleNameBase().compareTo(o.module.getModuleNameBase());
                if (cmp == 0) {
                    cmp = dep.toString().compareTo(o.dep.toString());
                }
            }
            return cmp;
        }
    }

    /**
     * Finds the module that owns a class through its class loader. Classes whose loader does not
     * implement ModuleProvider, including a null bootstrap loader, give null.
     */
    public static Module getModule(Class<?> clazz) {
        ClassLoader loader = clazz.getClassLoader();
        if (loader instanceof ModuleProvider) {
            ModuleProvider mp = (ModuleProvider) loader;
            return mp.getModule();
        }
        return null;
    }

    /**
     * Cached result of the two dependency checks for one module: dep for the enable check and
     * probs for the install check. null means not yet checked, and an empty set is stored before
     * the walk so that a module on a cycle is seen as in progress.
     */
    private static class ProbItem {

        private Set<Dependency> dep;
        private Set<ModuleDepProblem> probs;
    }

    /**
     * Null-safe comparison by base name; two different modules with the same base name compare as
     * equal.
     */
    private static class ModuleNameComp implements Comparator<Module> {

        @Override
        public int compare(Module o1, Module o2) {
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }
            return o1.getModuleNameBase().compareTo(o2.getModuleNameBase());
        }
    }
}
