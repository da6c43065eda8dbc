/*
 * Builds five modules from in-memory manifest data and asks the module system which further
 * modules installing D and E would need, with nothing to enable or disable. It installs only when
 * that answer is empty. Manifest rows become Properties, then manifest text, then a module keyed
 * by name base. D names E under "Module-Module-Requires", while A, B and C depend on each other in
 * a cycle.
 */
package so.kernel.core.modules;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Manifest;

public class Test1 {
    /**
     * Alternating attribute names and values, one row per module.
     */
    private static final String[][] manifests = {
        {"Manifest-Version", "1.0", "Module", "A/1", "Module-Specification-Version", "1.2", "Module-Kernel-Dependencies", "SERVER/1 > 1.0", "Module-Module-Dependencies", "so.appserver/1 > 1.0 , B/1 > 1.1" },
        {"Manifest-Version", "1.0", "Module", "B/1", "Module-Specification-Version", "1.2", "Module-Kernel-Dependencies", "SERVER/1 > 1.0", "Module-Module-Dependencies", "C/1 > 1.1" },
        {"Manifest-Version", "1.0", "Module", "C/1", "Module-Specification-Version", "1.2", "Module-Kernel-Dependencies", "SERVER/1 > 1.0", "Module-Module-Dependencies", "A/1 > 1.1" },
        {"Manifest-Version", "1.0", "Module", "D/1", "Module-Specification-Version", "1.2", "Module-Kernel-Dependencies", "SERVER/1 > 1.0", "Module-Module-Requires", "E/1 " },
        {"Manifest-Version", "1.0", "Module", "E/1", "Module-Specification-Version", "1.2", "Module-Kernel-Dependencies", "SERVER/1 > 1.0" },
    };
    
    /**
     * Looked up by the key getModuleNameBase returned; a name with no match adds null to the set.
     */
    private static final String[] installs = {"D", "E"};
    /**
     * Both arrays are empty, so the enable and disable loops in main add nothing.
     */
    private static final String[] enabled = {};
    private static final String[] disabled = {};

    private ModuleSystem system;

    /**
     * Leaves system null; only the private constructor sets it, and main uses that one.
     */
    public Test1() {}

    /**
     * Initialized before either constructor's body runs, whatever its position in the class.
     */
    private Map modules = new HashMap();
    
    
    private Test1(File root) throws IOException {
        system = ModuleSystem.createInstaller(root, null);
    }
    
    private void add(Manifest manifest) throws InvalidModuleException, IOException {
        Module m = system.createNonInstalledModule(manifest);
        modules.put(m.getModuleNameBase (), m);
    }
    
    /**
     * Each property becomes a "key: value" line of manifest text. Key order is not fixed, and the
     * bytes use the platform default charset.
     */
    private void add(Properties p) throws InvalidModuleException, IOException {
        StringBuffer sb = new StringBuffer();

        for (Enumeration propertyNames = p.propertyNames(); propertyNames.hasMoreElements();) {
           String key = (String)propertyNames.nextElement();
           String value = p.getProperty(key);

           sb.append(key).append(": ").append(value).append('\n');
           
        }
        byte[] buf = sb.toString().getBytes();

        InputStream in = new ByteArrayInputStream(buf);

        add(new Manifest(in));
        
    }
    
    private Module getModule(String name) {
        return (Module) modules.get(name);
    }
    
    private Set maybeInstalled(Set toBeInstalled)  {
        return system.maybeInstalled(toBeInstalled, modules);
    }
    
    /**
     * Pairs consecutive entries; a trailing unpaired entry is ignored.
     */
    private static Properties  createProperty(String[] info) {
        Properties retval = new Properties();
        for(int i=0;i+1<info.length;i+=2) {
            retval.put(info[i], info[i+1]);
        }
        return retval;
    }

    /**
     * args[0] must name the root directory. Only the two checked exceptions are caught.
     */
    public static void main(String []args) {
        try {
            File root = new File(args[0]);
            Test1 test = new Test1(root);
            for(int i=0;i<manifests.length;i++) {
                test.add(createProperty(manifests[i]));
            }
            Set toBeInstalled = new HashSet();
            for(int i=0;i<installs.length;i++) {
                toBeInstalled.add(test.getModule(installs[i]));
            }
            Set toBeEnabled = new HashSet();
            for(int i=0;i<enabled.length;i++) {
                // Names to enable or disable are resolved through the module system, not the local
                // map, and unknown names are skipped.
                Module m = test.system.getModule(enabled[i]);
                if (m != null)
                    toBeEnabled.add(m);
            }

            Set toBeDisabled = new HashSet();
            for(int i=0;i<disabled.length;i++) {
                Module m = test.system.getModule(disabled[i]);
                if (m != null)
                    toBeDisabled.add(m);
            }

            // Stays empty; it is passed so nothing is uninstalled.
            Set toBeUninstalled = new HashSet();
        
            // A non-empty result means more modules are needed, and then nothing is installed or
            // enabled.
            Set deps = test.system.maybeInstalledMAST(toBeInstalled, toBeEnabled, toBeDisabled, test.modules);
            if (deps.size() == 0)
                test.system.installAndEnablMAST(toBeInstalled, toBeEnabled, toBeDisabled, toBeUninstalled);

         } catch (InvalidModuleException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         }             
    }
}
