/*
 * Builds three modules from in-memory manifest data, without installing them, and asks the module
 * system which modules installing all three would involve; the result is not used. Each row
 * becomes a Properties object, then manifest text, then a module stored under its name base. The
 * root directory comes from the first command-line argument.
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

public class Test {
    /**
     * Each row holds alternating attribute names and values. A depends on B, B on C and C on A,
     * which forms a cycle, and A also depends on so.appserver.
     */
    private static final String[][] manifests = {
        {"Manifest-Version", "1.0", "Module", "A/1", "Module-Specification-Version", "1.2", "Module-Kernel-Dependencies", "SERVER/1 > 1.0", "Module-Module-Dependencies", "so.appserver/1 > 1.0 , B/1 > 1.1" },
        {"Manifest-Version", "1.0", "Module", "B/1", "Module-Specification-Version", "1.2", "Module-Kernel-Dependencies", "SERVER/1 > 1.0", "Module-Module-Dependencies", "C/1 > 1.1" },
        {"Manifest-Version", "1.0", "Module", "C/1", "Module-Specification-Version", "1.2", "Module-Kernel-Dependencies", "SERVER/1 > 1.0", "Module-Module-Dependencies", "A/1 > 1.1" },
    };
    
    /**
     * Looked up by the key that getModuleNameBase returned in add; a name with no match puts null
     * into the set.
     */
    private static final String[] installs = {"B", "A", "C"};

    private ModuleSystem system;
    /**
     * Raw map from module name base to Module, passed to maybeInstalled as the set of known
     * modules.
     */
    private Map modules = new HashMap();
    
    
    private Test(File root) throws IOException {
        system = ModuleSystem.createInstaller(root, null);
    }
    
    private void add(Manifest manifest) throws InvalidModuleException, IOException {
        Module m = system.createNonInstalledModule(manifest);
        modules.put(m.getModuleNameBase (), m);
    }
    
    /**
     * Writes each property as a "key: value" line and parses the text as a manifest. Properties
     * gives no fixed key order, and getBytes uses the platform default charset.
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
     * Reads pairs (name, value); the loop test i+1 < length drops a trailing unpaired entry.
     */
    private static Properties  createProperty(String[] info) {
        Properties retval = new Properties();
        for(int i=0;i+1<info.length;i+=2) {
            retval.put(info[i], info[i+1]);
        }
        return retval;
    }
    
    

    /**
     * args[0] is required, and a missing argument ends with an uncaught
     * ArrayIndexOutOfBoundsException. Only the two checked exceptions are caught and printed.
     */
    public static void main(String []args) {
        try {
            File root = new File(args[0]);
            Test test = new Test(root);
            for(int i=0;i<manifests.length;i++) {
                test.add(createProperty(manifests[i]));
            }
            Set toBeInstalled = new HashSet();
            for(int i=0;i<installs.length;i++) {
                toBeInstalled.add(test.getModule(installs[i]));
            }

            test.maybeInstalled(toBeInstalled);
         } catch (InvalidModuleException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         }             
        
    }
    
}
