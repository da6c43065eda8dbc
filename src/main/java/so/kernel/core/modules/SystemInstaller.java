/*
 * Runs the optional per-module setup class that a module names in its "Module-Install" attribute.
 * prepare resolves and checks that class, keeps one instance per class, validates it, and
 * registers it for the module. After that, load, uninstall, shutdown and moduleWillBeUpdate call
 * the registered instance. A module without the attribute, or not prepared, is skipped. shutdown
 * and moduleWillBeUpdate first ask closing() and back out without closing when it returns false.
 */
package so.kernel.core.modules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemInstaller extends ModuleInstaller {
    /**
     * One instance per ModuleInstall class, shared by every module that names the same class.
     */
    private final Map<Class<? extends ModuleInstall>, ModuleInstall> installers = new HashMap<Class<? extends ModuleInstall>, ModuleInstall>();
    /**
     * Module to the instance registered for it by prepare.
     */
    private final Map<Module, ModuleInstall> mInstallers = new HashMap<Module, ModuleInstall>();
    
    /**
     * Creates the instance through its public no-argument constructor on first use and reuses it
     * afterwards.
     */
    private ModuleInstall get(Class<? extends ModuleInstall> clazz) throws InstantiationException, ClassNotFoundException, IllegalAccessException {
        ModuleInstall retval = installers.get(clazz);
        if (retval == null) {
            retval = clazz.newInstance();
            installers.put(clazz, retval);
        }
        return retval;
    }
    
    /**
     * Returns null when the attribute is missing or blank. The class is loaded with the module's
     * class loader without being initialized. The superclass chain must reach ModuleInstall
     * itself; if the chain runs out first, the module is rejected.
     */
    private Class<? extends ModuleInstall> getClass(Module module) throws InvalidModuleException  {
        Class<? extends ModuleInstall> rval = null;
        String installClass = module.getAttribute("Module-Install");
        if (installClass != null && installClass.trim().length() > 0) {
            try {
                Class<?> clazz = Class.forName(installClass, false, module.getClassLoader()); 
                Class<?> c = clazz;
                while(c != null && c  != ModuleInstall.class) {
                    c = c.getSuperclass();
                }
                if (c == null) {
                    throw new InvalidModuleException(installClass + " is not a ModuleInstall", module);
                }
                // The unchecked cast is backed by the superclass walk above.
                rval = (Class<? extends ModuleInstall>) clazz;
            } catch (ClassNotFoundException e) {
                throw new InvalidModuleException(e.toString(), module);
            }               
        }
        
        return rval;
    }

    public void prepare(Module module) throws InvalidModuleException  {
        Class<? extends ModuleInstall> clazz = getClass(module);
        if (clazz != null) {
            try {
                ModuleInstall mi = get(clazz);
                // The module is registered only after validate returns, although the instance is
                // already cached by class.
                mi.validate();
                mInstallers.put(module, mi);
            } catch (ClassNotFoundException e) {
                throw new InvalidModuleException(e.toString(), module);
            } catch (InstantiationException e) {
                throw new InvalidModuleException(e.toString(), module);
            } catch (IllegalAccessException e) {
                throw new InvalidModuleException(e.toString(), module);               
            } 
        }
    }
    
    public void load(List<Module> modules) {
        for(Module m: modules) {
            ModuleInstall mi = mInstallers.get(m);
            if (mi != null)
                mi.installed();
        }
    }

    public void uninstall(List<Module> modules) {
        for(Module m: modules) {
            ModuleInstall mi = mInstallers.get(m);
            if (mi != null)
                mi.uninstalled();            
        }
    }

    /**
     * In the first pass, any registered instance whose closing() returns false ends the call with
     * false, leaving nothing closed and both maps unchanged. Otherwise every instance is closed
     * and both maps are emptied, so modules must be prepared again before any later use.
     */
    public boolean shutdown(List<Module> modules) {
        // VALIDATE 
        for(Module m: modules) {
            ModuleInstall mi = mInstallers.get(m);
            if (mi != null && !mi.closing())
                return false;
        }
        
        // SHUTDOWN
        for(Module m: modules) {
            ModuleInstall mi = mInstallers.get(m);
            if (mi != null)
                mi.close();
        }
        
        mInstallers.clear();
        installers.clear();
        
        return true;    
    }

    @Override
    public boolean moduleWillBeUpdate(Module module) {
        ModuleInstall mi = mInstallers.get(module);
        if (mi != null) {
            if (!mi.closing())
                return false;
            
            mi.close();
            mInstallers.remove(module);
            installers.remove(mi.getClass());                    
        }
        return true;
    }
}
