/*
 * Tests ModuleSystem over a temporary root whose modules folder holds jars built during the test.
 * One jar carries the Hook install class plus a freshly compiled modm.Hello; others hold small
 * classes compiled against each other. The tests check that a start loads and enables jar modules,
 * records them in modules.xml and restores that state on the next createInstaller. They also check
 * that dependency checks report missing modules and cycles, that install, disable and uninstall
 * change the module set and the top-level loader, and that an install class must be a
 * ModuleInstall. Hook reports its lifecycle calls into the shared EVENTS list, which a test clears
 * before relying on it.
 */
package so.kernel.core.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.core.modules.hook.Hook;

public class ModuleSystemTest {

    /** Lifecycle calls received by Hook instances, whichever loader defined them. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private static Manifest manifest(String... pairs) throws Exception {
        StringBuilder sb = new StringBuilder("Manifest-Version: 1.0\n");
        // Arguments are read in pairs as header name and value, and an odd trailing name is
        // dropped; manifest("Module", "M/1") adds the line "Module: M/1". Every line, the last
        // included, ends in a newline, which the Manifest parser needs to keep the last header.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            sb.append(pairs[i]).append(": ").append(pairs[i + 1]).append('\n');
        }
        return new Manifest(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** A jar with the Hook class and a class compiled here, which only the jar holds. */
    private static void writeModuleJar(File jar) throws Exception {
        Manifest mf = manifest("Module", "M/1", "Module-Specification-Version", "1.0",
                "Module-Install", Hook.class.getName(), "Module-Startup-Always", "true");
        // The jar lies in root/modules, so two parents up is the test's root, which keeps sources
        // and .class files out of the modules folder.
        Path src = Files.createTempDirectory(jar.toPath().getParent().getParent(), "modsrc");
        Files.createDirectories(src.resolve("modm"));
        Files.writeString(src.resolve("modm/Hello.java"), "package modm; public class Hello {}");
        // Without -d the compiler writes Hello.class next to its source, where it is read below. A
        // zero result means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.resolve("modm/Hello.java").toString()));
        // Hook's compiled class is copied from the test class path into the jar, so the module's
        // loader can define its own copy of it.
        String entry = Hook.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
                InputStream in = Hook.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
            out.putNextEntry(new JarEntry("modm/Hello.class"));
            out.write(Files.readAllBytes(src.resolve("modm/Hello.class")));
        }
    }

    /** A jar holding one class compiled here from source, against the classes of classpath. */
    private static void writeClassJar(File jar, Manifest mf, String className, String source, String classpath) throws Exception {
        Path src = Files.createTempDirectory(jar.toPath().getParent().getParent(), "modsrc"); // in the test's root, not /tmp
        Path file = src.resolve(className.replace('.', '/') + ".java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source);
        // The -cp argument lets one module's source compile against another's jar; an empty string
        // is passed when nothing else is needed.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, file.toString()));
        String entry = className.replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(src.resolve(entry)));
        }
    }

    @Test
    void startLoadsModuleJarAndRestoresIt(@TempDir Path root) throws Exception {
        File modules = root.resolve("modules").toFile();
        modules.mkdir();
        writeModuleJar(new File(modules, "m.jar"));
        // EVENTS is cleared so that it holds only the calls made from this start onward.
        EVENTS.clear();

        ModuleSystem system = ModuleSystem.createInstaller(root.toFile());
        assertFalse(system.isErrorDuringLoadNonBootModules());
        Module m = system.getModule("M");
        assertTrue(m.isEnabled());
        // On a first start, M counts as a new module.
        assertEquals(Collections.singleton(m), system.getNewModules());
        Class<?> hello = system.getClassLoader().loadClass("modm.Hello");
        assertSame(m, ModulesManager.getModule(hello));
        // M's loader returns its own Hook from the jar, not the test's class.
        assertNotSame(Hook.class, m.getClassLoader().loadClass(Hook.class.getName()));
        // Starting the module calls validate and then installed.
        assertEquals(List.of("validate", "installed"), EVENTS);
        String xml = Files.readString(modules.toPath().resolve("modules.xml"));
        assertTrue(xml.contains("name=\"M\"") && xml.contains("enabled=\"true\"") && xml.contains("jar=\"m.jar\""), xml);

        system.shutdown();
        // Shutdown appends uninstalled, closing and close in that order and leaves M disabled.
        assertEquals(List.of("validate", "installed", "uninstalled", "closing", "close"), EVENTS);
        assertFalse(m.isEnabled());

        // A second createInstaller on the same root reads the modules.xml written above: M comes
        // back enabled, is no longer new, and every module is in the to-enable set.
        ModuleSystem again = ModuleSystem.createInstaller(root.toFile());
        assertTrue(again.getModule("M").isEnabled());
        assertTrue(again.getNewModules().isEmpty());
        assertEquals(again.getModules(), again.getToEnableModules());
        again.shutdown();
    }

    /**
     * Builds modules from manifests without installing them, keyed by base name, so "A/1" is found
     * under "A".
     */
    private static Map<String, Module> create(ModuleSystem system, String[][] rows) throws Exception {
        Map<String, Module> modules = new HashMap<String, Module>();
        for (String[] row : rows) {
            Module m = system.createNonInstalledModule(manifest(row));
            modules.put(m.getModuleNameBase(), m);
        }
        return modules;
    }

    /**
     * A, B and C depend on each other in a cycle. A also requires so.appserver/1, which no module
     * here provides, and has a kernel dependency. D requires E, written with a trailing space, and
     * E depends on nothing.
     */
    private static final String[][] CYCLE = {
        {"Module", "A/1", "Module-Specification-Version", "1.2", "Module-Kernel-Dependencies", "SERVER/1 > 1.0", "Module-Module-Dependencies", "B/1 > 1.1", "Module-Module-Requires", "so.appserver/1"},
        {"Module", "B/1", "Module-Specification-Version", "1.2", "Module-Module-Dependencies", "C/1 > 1.1"},
        {"Module", "C/1", "Module-Specification-Version", "1.2", "Module-Module-Dependencies", "A/1 > 1.1"},
        {"Module", "D/1", "Module-Specification-Version", "1.2", "Module-Module-Requires", "E/1 "},
        {"Module", "E/1", "Module-Specification-Version", "1.2"},
    };

    @Test
    void dependenciesAreCheckedBeforeInstall(@TempDir Path root) throws Exception {
        ModuleSystem system = ModuleSystem.createInstaller(root.toFile());
        Map<String, Module> modules = create(system, CYCLE);

        Set<String> found = new TreeSet<String>();
        // C first: the cycle C-A-B closes at B, before A's own dependency is found missing
        Set<Module> abc = new LinkedHashSet<Module>(List.of(modules.get("C"), modules.get("A"), modules.get("B")));
        // Every problem reported for this set must be an error.
        for (ModulesManager.ModuleDepProblem p : system.maybeInstalled(abc, modules)) {
            assertTrue(p.isError());
            found.add(p.getModule() + " " + p.getType() + " " + p.getDependency().getName());
        }
        // The expected problems are one missing module for A, plus a sub-dependency error for each
        // of A, B and C naming the module it depends on. No problem is expected for A's kernel
        // dependency.
        assertEquals(new TreeSet<String>(List.of("A/1 ERROR_MISSING_MODULE so.appserver/1",
                "A/1 ERROR_WE_SUB_DEP B/1", "B/1 ERROR_WE_SUB_DEP C/1", "C/1 ERROR_WE_SUB_DEP A/1")), found);

        // D requires E: missing alone, satisfied once E is installed with it
        Set<Module> d = Collections.singleton(modules.get("D"));
        // With D alone and empty sets and map, E cannot be found, so D gets a missing-module
        // error.
        Set<ModulesManager.ModuleDepProblem> alone = system.maybeInstalledMAST(d, Set.of(), Set.of(), Map.of());
        assertEquals(DependencyErrorCode.ERROR_MISSING_MODULE, alone.iterator().next().getType());
        Set<Module> de = new HashSet<Module>(List.of(modules.get("D"), modules.get("E")));
        // Given D and E together, plus the map holding E, D's requirement is met and no problem
        // remains.
        assertTrue(system.maybeInstalledMAST(de, Set.of(), Set.of(), modules).isEmpty());
    }

    @Test
    void installDisableUninstallAndPersist(@TempDir Path root) throws Exception {
        File modulesDir = root.resolve("modules").toFile();
        modulesDir.mkdir();
        writeModuleJar(new File(modulesDir, "m.jar"));
        ModuleSystem system = ModuleSystem.createInstaller(root.toFile());
        Module jarModule = system.getModule("M");
        Map<String, Module> modules = create(system, CYCLE);
        Module d = modules.get("D");
        Module e = modules.get("E");

        // The first set is installed and enabled, and the third is disabled: D and E come on while
        // M goes off.
        system.installAndEnablMAST(new HashSet<Module>(List.of(d, e)), Set.of(), Set.of(jarModule), Set.of());
        assertTrue(d.isEnabled() && e.isEnabled());
        assertFalse(jarModule.isEnabled());
        StringBuilder sb = new StringBuilder();
        system.print(sb);
        // Only the enabled D and E are printed, each with its specification version; the disabled
        // M is left out.
        assertEquals("Modules:\n   D/1 1.2\n   E/1 1.2\n", sb.toString());

        // updateXMLMAST writes the current state to modules.xml, so a fresh start reads M as
        // disabled.
        system.updateXMLMAST();
        String xml = Files.readString(modulesDir.toPath().resolve("modules.xml"));
        assertTrue(xml.contains("enabled=\"false\""), xml);
        ModuleSystem restarted = ModuleSystem.createInstaller(root.toFile());
        assertFalse(restarted.getModule("M").isEnabled());

        // The fourth set uninstalls E and D, leaving M as the only module.
        system.installAndEnablMAST(Set.of(), Set.of(), Set.of(), Set.of(e, d));
        assertEquals(Set.of(jarModule), system.getModules());
        assertFalse(d.isEnabled());
    }

    @Test
    void disabledModuleClassesLeaveTheTopLevelLoader(@TempDir Path root) throws Exception {
        File modulesDir = root.resolve("modules").toFile();
        modulesDir.mkdir();
        writeModuleJar(new File(modulesDir, "m.jar"));
        ModuleSystem system = ModuleSystem.createInstaller(root.toFile());
        // Hello is loaded once while M is enabled, so the later failure shows that disabling
        // removes a class the loader has already handed out.
        system.getClassLoader().loadClass("modm.Hello");

        system.installAndEnablMAST(Set.of(), Set.of(), Set.of(system.getModule("M")), Set.of());
        assertThrows(ClassNotFoundException.class, () -> system.getClassLoader().loadClass("modm.Hello"));
    }

    @Test
    void moduleSeesTheModuleItDependsOnWhateverTheEnableOrder(@TempDir Path root) throws Exception {
        File modules = root.resolve("modules").toFile();
        modules.mkdir();
        File a = new File(modules, "a.jar");
        // A compiles with an empty class path. B extends moda.A, so it compiles against a.jar and
        // depends on A/1 above 0.9, which A's version 1.0 meets.
        writeClassJar(a, manifest("Module", "A/1", "Module-Specification-Version", "1.0"),
                "moda.A", "package moda; public class A {}", "");
        writeClassJar(new File(modules, "b.jar"), manifest("Module", "B/1", "Module-Specification-Version", "1.0",
                "Module-Module-Dependencies", "A/1 > 0.9"), "modb.B", "package modb; public class B extends moda.A {}", a.getPath());
        // both are enabled together at each start, in the order of a hash set of new Module objects
        for (int i = 0; i < 12; i++) {
            ModuleSystem system = ModuleSystem.createInstaller(root.toFile());
            Class<?> b = system.getClassLoader().loadClass("modb.B");
            assertSame(system.getModule("A").getClassLoader(), b.getSuperclass().getClassLoader());
            system.shutdown();
        }
    }

    @Test
    void installClassThatIsNotAModuleInstallIsAnInvalidModule(@TempDir Path root) throws Exception {
        File modules = root.resolve("modules").toFile();
        modules.mkdir();
        writeClassJar(new File(modules, "p.jar"), manifest("Module", "P/1", "Module-Specification-Version", "1.0",
                "Module-Install", "modp.Plain", "Module-Startup-Always", "true"), "modp.Plain", "package modp; public class Plain {}", "");
        // Plain does not extend ModuleInstall: createInstaller still returns a system, but it
        // flags an error while loading non-boot modules.
        assertTrue(ModuleSystem.createInstaller(root.toFile()).isErrorDuringLoadNonBootModules());
    }
}
