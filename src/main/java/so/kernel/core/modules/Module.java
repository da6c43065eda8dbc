package so.kernel.core.modules;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import so.util.SpecificationVersion;

/**
 * A module: a jar file, or a manifest alone, whose main attributes give its name ("Module:
 * base/release"), its specification version and its dependencies on the kernel
 * (Module-Kernel-Dependencies), on other modules (Module-Module-Dependencies) and on modules
 * required without version (Module-Module-Requires), kept in that order. Identity is the object
 * itself.
 */
public class Module {
    private final ModulesManager manager;
    private final File jar;
    private final ClassLoader baseLoader;
    private final Attributes attributes;
    private final String name;
    private final String nameBase;
    private final int release;
    private final SpecificationVersion specVersion;
    private final Set<Dependency> dependencies = new LinkedHashSet<Dependency>();
    private boolean enabled;
    private JarClassLoader classLoader;

    Module(ModulesManager manager, File jar) throws IOException, InvalidModuleException {
        // The manifest is read from the jar. With a null loader, the module's classes come from
        // the manager's system loader and the jar.
        this(manager, jar, readManifest(jar), null);
    }

    /**
     * A module given by its manifest alone; its classes come from loader (the module manager's
     * system loader when null).
     */
    Module(ModulesManager manager, Manifest manifest, ClassLoader loader) throws InvalidModuleException {
        this(manager, null, manifest, loader);
    }

    private Module(ModulesManager manager, File jar, Manifest manifest, ClassLoader loader) throws InvalidModuleException {
        this.manager = manager;
        this.jar = jar;
        this.baseLoader = loader;
        this.attributes = manifest.getMainAttributes();
        String moduleName = getAttribute("Module");
        String version = getAttribute("Module-Specification-Version");
        // Both attributes are required. The message names the jar, which is null for a module
        // given by a manifest.
        if (moduleName == null || version == null) {
            throw new InvalidModuleException("The module must have the Module and Module-Specification-Version attributes: " + jar);
        }
        name = moduleName.trim();
        try {
            // Gives the base name and the release, the release being null when the name has none;
            // for example, "A/1" gives "A" and 1.
            Object[] parsed = Util.parseModuleName(name);
            nameBase = (String) parsed[0];
            // -1 stands for "no release".
            release = parsed[1] == null ? -1 : (Integer) parsed[1];
            specVersion = new SpecificationVersion(version);
            // The set keeps insertion order, so iteration follows these three adds. A dependency
            // equal to one already added is kept once, at its first place.
            dependencies.addAll(Dependency.create(DependencyType.KERNEL, getAttribute("Module-Kernel-Dependencies")));
            dependencies.addAll(Dependency.create(DependencyType.MODULE, getAttribute("Module-Module-Dependencies")));
            dependencies.addAll(Dependency.create(DependencyType.REQUIRES, getAttribute("Module-Module-Requires")));
        } catch (IllegalArgumentException e) {
            // A bad name, version or dependency string is rethrown as InvalidModuleException that
            // carries this module.
            throw new InvalidModuleException("Invalid module " + name + ": " + e, this);
        }
    }

    private static Manifest readManifest(File jar) throws IOException, InvalidModuleException {
        // The jar is closed before returning, whether or not it has a manifest.
        try (JarFile jf = new JarFile(jar)) {
            Manifest manifest = jf.getManifest();
            if (manifest == null) {
                throw new InvalidModuleException("No manifest in " + jar);
            }
            return manifest;
        }
    }

    /** Full name, with the release: "A/1". */
    public String getModuleName() {
        return name;
    }

    /** Name without the release: "A". */
    public String getModuleNameBase() {
        return nameBase;
    }

    /** The release after the slash, or -1 when the name has none. */
    public int getModuleNameRelease() {
        return release;
    }

    public SpecificationVersion getSpecVersion() {
        return specVersion;
    }

    /** A main attribute of the module's manifest, or null. */
    public String getAttribute(String key) {
        return attributes.getValue(key);
    }

    public Set<Dependency> getDependencies() {
        // A read-only view over the set, which is filled only in the constructor.
        return Collections.unmodifiableSet(dependencies);
    }

    public Dependency[] getDependenciesArray() {
        // A new array in dependency order; changing it does not change the module.
        return dependencies.toArray(new Dependency[dependencies.size()]);
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The module's own class loader while it is installed, else null. */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /** The jar of the module, or null for a module given by a manifest. */
    public File getJarFile() {
        return jar;
    }

    /**
     * Builds the module's class loader over its jar; classes it does not hold come from its base
     * loader, then from the loaders of the parent modules.
     */
    void installClassLoader(Set<Module> parents, ModuleInstaller installer) throws IOException {
        List<ClassLoader> loaders = new ArrayList<ClassLoader>();
        // The base loader comes first: the loader given for a manifest-only module, otherwise the
        // manager's system loader. Parent modules without a loader are skipped.
        loaders.add(baseLoader != null ? baseLoader : manager.getSysClassLoader());
        for (Module m : parents) {
            if (m.getClassLoader() != null) {
                loaders.add(m.getClassLoader());
            }
        }
        // This check runs before the old loader is dropped, so a missing jar leaves the current
        // loader in place.
        if (jar != null && !jar.isFile()) {
            throw new IOException("Missing module jar: " + jar);
        }
        // The previous loader is closed so that its jar is released before a new loader opens it.
        uninstallClassLoader();
        // A manifest-only module gets a loader over no jars, which serves only what its parent
        // loaders serve.
        List<File> files = jar == null ? Collections.<File>emptyList() : Collections.singletonList(jar);
        classLoader = new Loader(files, loaders.toArray(new ClassLoader[loaders.size()]));
    }

    void uninstallClassLoader() {
        if (classLoader != null) {
            try {
                classLoader.close();
            } catch (IOException e) {
                // the loader is dropped all the same
            }
            // Cleared so that getClassLoader answers null once the module is uninstalled.
            classLoader = null;
        }
    }

    void print(StringBuilder sb) {
        // One line per module: a three-space indent, the name, then the version.
        sb.append("   ").append(getModuleName()).append(' ').append(specVersion).append('\n');
    }

    void printDep(StringBuilder sb) {
        for (Dependency d : dependencies) {
            sb.append("      ").append(d).append('\n');
        }
    }

    @Override
    public String toString() {
        return getModuleName();
    }

    /**
     * Implementing ModuleProvider lets the module of a class be found from the class's loader.
     */
    private class Loader extends JarClassLoader implements ModuleProvider {

        Loader(List<File> files, ClassLoader[] parents) {
            super(files, parents);
        }

        @Override
        public Module getModule() {
            return Module.this;
        }

        @Override
        public String toString() {
            return "Module Class Loader " + getModuleName();
        }
    }
}
