package so.kernel.core.modules;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.FileUtil;

/**
 * Class ModuleSystem provides the installation, enabling and disabling modules.
 */
public final class ModuleSystem {
    static final boolean DEBUG = false;
    private ModuleInstaller installer;
    private ModulesManager manager;
    private File modulesDir;
    private InstalledModulesInfo installedModules;

    /**
     * Creates new instance of ModuleSystem.
     * @param root root directory of application containing modules directory.
     * @throws IOException if I/O error occurs.
     */
    public ModuleSystem(File root) throws IOException {
        // The public constructor uses a plain SystemInstaller, not ModuleInstallerImpl, so
        // createNonInstalledModule always throws on instances made this way.
        this(root, new SystemInstaller(), (File)null, ModuleSystem.class.getClassLoader());
    }

    private ModuleSystem(File root, ModuleInstaller installer, File backupDir,
            ClassLoader sysClassLoader) throws  IOException {
        this.installer = installer;
        manager = new ModulesManager(installer, sysClassLoader);
        modulesDir = new File(root, "modules");
        // Creates a missing modules directory; a plain file with that name is rejected by the next
        // check.
        if (!modulesDir.exists() && !modulesDir.mkdir()) {
            throw new IOException("Cannot create modules directory!");
        }
        if (!modulesDir.isDirectory()) {
            throw new IOException("There is no modules directory!");
        }
        File bDir = null;
        // When no backup directory is given, InstalledModulesInfo gets null and has no backup
        // location.
        if (backupDir != null) {
            bDir = new File(backupDir, "modules");
        }
        installedModules = new InstalledModulesInfo(modulesDir, bDir);
    }
    
    private Set<Module> toEnableModules = new HashSet<Module>();
    private Set<Module> newModules = new HashSet<Module>();
    
    /**
     * Returns set of modules to be enabled when calling loadNewAndRestore().
     * @return set of modules to be enabled when calling loadNewAndRestore().
     */
    public Set<Module> getToEnableModules(){
        return toEnableModules;
    }
    
    /**
     * Returns set of newly installed modules when calling loadNewAndRestore().
     * @return set of newly installed modules when calling loadNewAndRestore().
     */
    public Set<Module> getNewModules(){
        return newModules;
    }
    
    /**
     * Returns module from module system when module with given module name base 
     * is installed. 
     * 
     * @param moduleNameBase module name base.
     * @return module from module system when module with given module name base
     * is installed otherwise returns null.
     */
    public Module getModule(final String moduleNameBase) {
        return manager.getModule(moduleNameBase);
    }
    /**
     * Returns unmodifiable set containing all modules installed in module system.
     * @return unmodifiable set containing all modules installed in module system.
     */
    public Set<Module> getModules(){
        return Collections.unmodifiableSet(manager.getModules());
    }
    
    /**
     * Returns system class loader.
     * @return system class loader.
     */
    public ClassLoader getSysClassLoader() {
        return manager.getSysClassLoader();
    }
    
    /**
     * Prints information about all modules and module dependencies into given
     * {@link StringBuilder}.
     * @param sb given StringBuilder.
     */
    public void print(StringBuilder sb){
        manager.print(sb);
    }
    
    private Set<Module> bootModules = new HashSet<Module>();
    
    /**
     * Loads all 'boot' modules - all modules having manifest property 'Module' with non null value.
     * @return true if all loadBootModules was OK otherwise false.
     */
    public boolean loadBootModules(){       
        bootModules.clear();
        // The first connection's global default cache flag is remembered here. It is restored in
        // the finally block only when it was true, so a false default is left unchanged.
        Boolean prev = null;
        URLConnection cn = null;
        try {
            final ClassLoader loader = getSysClassLoader();
            for (Enumeration<URL> e = loader.getResources("META-INF/MANIFEST.MF"); e.hasMoreElements();){
                final URL manifestURL = e.nextElement();
                final URLConnection connection = manifestURL.openConnection();
                if (prev == null) {
                    prev = connection.getDefaultUseCaches();
                    cn = connection;
                    // setDefaultUseCaches changes the default for later connections as well, not
                    // just this one. Turning it off stops reads of the manifest from going through
                    // cached jar connections. It is switched off once, on the first manifest
                    // found.
                    connection.setDefaultUseCaches(false);
                    connection.setUseCaches(false);
                }
                final InputStream in = connection.getInputStream();
                try{
                    final Manifest manifest = new Manifest(in);
                    final Attributes attr = manifest.getMainAttributes();
                    //get 'Module' attribute
                    if (attr.getValue("Module") != null ){
                        //module must be fixed!
                        bootModules.add(manager.createFixed(manifest, loader));
                    }
                }catch(IOException e1){
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.SEVERE, null, e1);
                }finally{
                    // The stream is closed even when the manifest cannot be parsed. A bad manifest
                    // is logged and scanning goes on with the next resource.
                    in.close();
                }
            }
            //enable all found boot modules
            manager.enableModules(bootModules);
            // Returns true only when every manifest stream opened and all boot modules were
            // enabled. Any InvalidModuleException or IOException that escapes makes it return
            // false.
            return true;
        } catch (InvalidModuleException e) {
            Logger.getLogger(ModuleSystem.class.getName()).log(Level.SEVERE, null, e);
        } catch (IOException e) {
            Logger.getLogger(ModuleSystem.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            // Runs on both success and failure, so the global cache default does not stay off
            // after an early exception.
            if (cn != null && Boolean.TRUE.equals(prev)) {
                cn.setDefaultUseCaches(prev);
            }
        }
        return false;
    }

    /**
     * Loads all new and restore currently used modules installed in system,
     * modules that was previously installed and uninstalled and super modules.
     * Calling this method does not mean that some module is re-created during restore.
     * If module M was enabled on system startup and is enabled after
     * call loadNewAndRestore() the same Java structure of module M will be used.
     * @return true if loadNewAndRestore was OK, false if exception occured during
     * enabling modules.
     */
    public boolean loadNewAndRestore() {
        //first restore all previously unloaded modules
        for (final File jar : installedModules.getDisabledModules()){
           if (jar.exists()){
                try {
                    // Disabled jars are only created so they are known to the manager; they are
                    // never added to the enable set. A jar that fails to load is logged and
                    // skipped, so one broken module does not stop the rest.
                    manager.create(jar);
                } catch (IOException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                } catch (InvalidModuleException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                }
           }
        }
        //modules previously enabled are enabled (if possible)
        List<File> v = installedModules.getEnabledModules();
        // Collects previously enabled modules and, later, newly installed ones, so both are
        // enabled together in one call and dependencies between them can be resolved.
        Set<Module> enableModules = new HashSet<Module>();
        for (final File jar : v){
            if (jar.exists()){
                try {
                    enableModules.add(manager.create(jar));
                } catch (IOException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                } catch (InvalidModuleException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                }
            }
        }
        // Only the previously enabled modules are recorded here; new modules go to newModules
        // instead. Repeated calls keep adding to both sets.
        toEnableModules.addAll(enableModules);
        //the freshly installed super modules are enabled with previously enabled modules
        List<Module> nm = new ArrayList<Module>();
        v = installedModules.getNewerInstalledModules();
        for (final File jar : v){
            if (jar.exists()){
                try {
                    final Module m = manager.create(jar);
                    enableModules.add(m);
                    // A new module is tracked three ways: for enabling, for callers through
                    // getNewModules(), and in nm so it can be saved afterwards.
                    newModules.add(m);
                    nm.add(m);
                } catch (IOException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                } catch (InvalidModuleException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                }
            }
        }
        // When nothing was found to enable, nothing is enabled or saved and the call still counts
        // as a success.
        if (!enableModules.isEmpty()){
            try {
                manager.enableModules(enableModules);
                if (!nm.isEmpty()){
                    // New modules are saved only after enableModules returned normally. If
                    // enabling throws, they are not recorded and the method returns false.
                    installedModules.saveNewModules(nm);
                }
            } catch (InvalidModuleException ex) {
                Logger.getLogger(ModuleSystem.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Loads all new and restore currently used modules installed in system,
     * modules that was previously installed and uninstalled and super modules.
     * The modules are only created but are not enabled.
     * @return always true.
     */
    public boolean loadNewAndRestoreWithoutEnable() {
        //first restore all previously unloaded modules
        for (final File jar : installedModules.getDisabledModules()){
           if (jar.exists()){
                try {
                    manager.create(jar);
                } catch (IOException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                } catch (InvalidModuleException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                }
           }
        }
        List<File> v;
        //create previously enabled modules without enabling them
        v = installedModules.getEnabledModules();
        for (final File jar : v){
            if (jar.exists()){
                try {
                    manager.create(jar);
                } catch (IOException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                } catch (InvalidModuleException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                }
            }
        }
        v = installedModules.getNewerInstalledModules();
        for (final File jar : v){
            if (jar.exists()){
                try {
                    manager.create(jar);
                } catch (IOException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                } catch (InvalidModuleException ex) {
                    Logger.getLogger(ModuleSystem.class.getName()).log(Level.WARNING, "Error: " , ex.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Returns class loader of the module manager.
     * @return class loader of the module manager.
     */
    public ClassLoader getClassLoader() {
        return manager.getClassLoader();
    }

    /**
     * This method is invoked during shutdown process.
     */
    public void shutdown() {
        manager.shutdown();
    }
    
    /**
     * Shuts down the modules, sets given system class loader and loads boot modules again.
     * @param sysClassLoader sysClassLoader.
     */
    public void reset(final ClassLoader sysClassLoader){
        // Modules are shut down before the loader is replaced, so nothing runs against the old
        // loader. Boot modules are then reloaded through the new one. The result of
        // loadBootModules is discarded.
        manager.shutdown();
        bootModules.clear();
        manager.setSysClassLoader(sysClassLoader);
        loadBootModules();
    }

   /**
    * Returns new Module instance from given jar file but this module IS NOT stored
    * into modules directory. Such module can be only tested for dependencies using
    * method maybeInstalled
    * @param jar given jar file
    * @return new Module instance
    * @throws InvalidModuleException if no valid module is found in given jar file
    * @throws IOException if an I/O error occurs.
    */
    public Module createNonInstalledModule(File jar) throws InvalidModuleException, IOException{
        // Only systems built by createInstaller use ModuleInstallerImpl, so only they can create
        // modules that are not installed.
        if (!(installer instanceof ModuleInstallerImpl))
            throw new InvalidModuleException("Invalid mode of module system!");
        return manager.createNonInstalledModule(jar);
    }

    /**
     * Returns new Module instance using given manifest but this module IS NOT stored
     * into modules directory. Such module can be only tested for dependencies using
     * method maybeInstalled
     * @param manifest given manifest
     * @return new Module instance
     * @throws InvalidModuleException if no valid module is found in given jar file
     * @throws IOException if an I/O error occurs.
     */
    public Module createNonInstalledModule(Manifest manifest) throws InvalidModuleException, IOException{
        if (!(installer instanceof ModuleInstallerImpl))
            throw new InvalidModuleException("Invalid mode of module system!");
        return manager.createNonInstalledModule(manifest);
    }
    
    private final Set<Module> toBeInstalled = new HashSet<Module>();
    private final Map<String, Module> additionalModules = new HashMap<String, Module>();
    /**
     * Returns ModuleDepProblems if given installed module has missing dependencies
     * @param toBeInstalled - modules which are candidate for installation to the modules system
     * @param additionalModules - list of possible candidates to resolve dependency problems
     * @return ModuleDepProblems of given installed modules
     */
    public synchronized Set<ModulesManager.ModuleDepProblem> maybeInstalled(final Set<Module> toBeInstalled, final Map<String, Module> additionalModules) {
        // The arguments are cached between calls. Manager problems are cleared only when the sizes
        // or contents differ from the previous call, so repeated checks of the same candidates
        // reuse problems already found. The additional modules are compared by key only.
        if (toBeInstalled.size() != this.toBeInstalled.size() ||  additionalModules.size() != this.additionalModules.size() ||
           !toBeInstalled.containsAll(this.toBeInstalled) || !additionalModules.keySet().containsAll(this.additionalModules.keySet())){
            this.toBeInstalled.clear();
            this.toBeInstalled.addAll(toBeInstalled);
            this.additionalModules.clear();
            this.additionalModules.putAll(additionalModules);
            manager.clearProblems();
        }
        // The caller's sets are passed on, not the cached copies.
        return manager.maybeInstalled(toBeInstalled, additionalModules);
    }
    
    /**
     * Install and enabled given set of modules into modules system
     * @param enableModules the modules which install and enable into modules system
     * @throws InvalidModuleException 
     */
    public void installAndEnable(Set<Module> enableModules) throws InvalidModuleException {
        // Modules must be added to the manager before they are enabled.
        manager.addToModules(enableModules);
        manager.enableModules(enableModules);
    }

    /**
     * Returns ModuleDepProblems if given installed module has missing dependencies, use into MAST
     * @param toBeInstalled - modules which are candidate for installation to the modules system
     * @param toBeEnabled - modules which are candidate for enabling to the modules system
     * @param toBeDisabled -  modules which are candidate for disabling to the modules system
     * @param additionalModules - list of possible candidates to resolve dependency problems
     * @return ModuleDepProblems of given installed modules
     */
    public synchronized Set<ModulesManager.ModuleDepProblem> maybeInstalledMAST(final Set<Module> toBeInstalled, final Set<Module> toBeEnabled,
            final Set<Module> toBeDisabled, final Map<String, Module> additionalModules) {
        // Unlike maybeInstalled, problems are always cleared, so each MAST check starts fresh.
        manager.clearProblems();
        return manager.maybeInstalledMAST(toBeInstalled, toBeEnabled, toBeDisabled, additionalModules);
    }

    /**
     * Installed, uninstall, enable and disable all modules, whitch was previously changed into MAST
     * @param installedModules the some modules which are newly installed into modules system
     * @param enabledModules the some modules which are enabled from modules system
     * @param disabledModules the some modules which are disabled from modules system
     * @param uninstallModules the some modules which are uninstalled from modules system
     * @throws InvalidModuleException
     */
    public void installAndEnablMAST(Set<Module> installedModules, Set<Module> enabledModules,
            Set<Module> disabledModules, Set<Module> uninstallModules) throws InvalidModuleException{
        Map<String,Module> additionalModules = new HashMap<String, Module>();
        for(Module m: installedModules){
            additionalModules.put(m.getModuleNameBase(), m);
        }
        // Uninstalled modules are also disabled first, so they are checked and temporarily
        // disabled together with the explicitly disabled ones. LinkedHashSet keeps disabled
        // modules ahead of uninstalled ones.
        final Set<Module> _disabledModules = new LinkedHashSet<Module>();
        _disabledModules.addAll(disabledModules);
        _disabledModules.addAll(uninstallModules);
        Set<ModulesManager.ModuleDepProblem> deps = maybeInstalledMAST(installedModules, enabledModules, _disabledModules, additionalModules);
        // Changes are applied only when the check finds no problems or only warnings. Otherwise
        // the method returns without changing anything.
        if(deps.isEmpty() || manager.containsOnlyWarning(deps)){
            Set<Module> resetEnabled = null;
            try {
                // Modules are first disabled temporarily. The returned set is what must be
                // switched back on if a later step throws.
                resetEnabled = manager.tmpSetEnable(_disabledModules, false);
                manager.addToModules(installedModules);
                final Set<Module> all = new LinkedHashSet<Module>();
                all.addAll(installedModules);
                all.addAll(enabledModules);
                // Installed modules come before enabled ones in iteration order because of the
                // LinkedHashSet.
                manager.enableModules(all);
                manager.disableModules(resetEnabled);
                manager.uninstallModules(uninstallModules);
                // Clearing resetEnabled marks success. The finally block then skips the rollback.
                // If any step above throws, the temporary disables are undone and the newly added
                // modules are removed again.
                resetEnabled = null;
            } finally {
                if(resetEnabled != null) {
                    manager.tmpSetEnable(resetEnabled, true);
                    manager.removeModules(installedModules);
                }
            }
        }
    }

    /**
     * Stores the current state of modules into the installed modules information.
     */
    public void updateXMLMAST() {
        manager.updateXML(installedModules);
    }

    /**
     * Invoke when module will breake down by way MAST. During this notify
     * installer that module is was uninstalled, disabled but not shutdowned!
     * @param module module which was uninstall or disable by way MAST
     */
    public void moduleWillBeUpdate(final Module module){
        installer.moduleWillBeUpdate(module);
        // The installer is told first; the module's class loader is released afterwards. The
        // module itself is not shut down here.
        module.uninstallClassLoader();
    }

    /**
     * Returns true when given module is boot module - module loaded by
     * loadBootModules() from a manifest having the 'Module' attribute.
     * @param module given module
     * @return true when given module is boot module.
     */
    public boolean isBootModule(Module module){
        // The null test cannot be true because bootModules is assigned at declaration; the set is
        // empty until loadBootModules runs.
        return bootModules != null &&  bootModules.contains(module);
    }

    private boolean errorDuringLoadNonBootModules = false;

    /**
     * Returns true if any error occured during loading non boot modules.
     * @return true if any error occured during loading non boot modules.
     */
    public boolean isErrorDuringLoadNonBootModules() {
        return errorDuringLoadNonBootModules;
    }

    /**
     * Returns new temporary directory below given root directory
     * @param root root directory where temporary directory is created.
     * @return new temporary directory below given root directory
     */
    private static File createTmpDir(File root){
        File tmp = new File(root, "tmp");
        StringBuilder srval = new StringBuilder("sosrv");
        int pos = srval.length();
        // The plain name "sosrv" is used when it is free. Otherwise a millisecond time is appended
        // and increased until the name is unused. For example, t=5000 taken and now=5003 gives t =
        // 5000 + 5003 + 1 = 10004, so the name becomes "sosrv10004". Only the name is chosen here;
        // the directory itself is not created.
        if (tmp.exists() && new File(tmp, srval.toString()).exists()){
            long t = System.currentTimeMillis();
            srval.append(t);
            while(new File(tmp, srval.toString()).exists()){
                // Truncating back to "sosrv" keeps only one numeric suffix on each attempt.
                srval.setLength(pos);
                t += System.currentTimeMillis() +1;
                srval.append(t);
            }
        }
        return new File(tmp, srval.toString());
    }

    private static void copyFiles(File src, File dst) throws IOException{
        if (!src.exists())
            return;
        //use iteration instead recursion
        //we avoid some stack overflow for deep directories
        Deque<Object> stack = new ArrayDeque<Object>();
        // The destination must not exist yet. mkdirs returns false for an existing directory, and
        // that makes the copy fail.
        if (!dst.mkdirs()) throw new IOException("Cannot create destination directory " + dst);
        // deleteOnExit is registered for every created directory, so the copy is removed at JVM
        // exit if possible.
        dst.deleteOnExit();
        File dDir = dst;
        File sDir = src;
        stack.push(src.list());
        while(!stack.isEmpty()){
            Object o = stack.pop();
            // File.list returns null for a directory that cannot be read; such a listing is
            // skipped.
            if (o == null)
                continue;
            Class c = o.getClass();
            if (c.isArray() && c.getComponentType().equals(String.class)){
                String[] sfiles = (String [])o;
                for (int i=0; i < sfiles.length; i++){
                    File f = new File(sDir, sfiles[i]);
                    if (f.isDirectory()){
                        // The destination is pushed before the source, so the source pops first
                        // and the destination is popped right after it in the File branch.
                        // Swapping these two pushes would swap source and target.
                        stack.push(new File(dDir, sfiles[i]));
                        stack.push(f);
                    }else{
                        FileUtil.copyFile(f, new File(dDir, sfiles[i]));
                    }
                }
            }else if (o instanceof File){
                sDir = (File)o;
                dDir = (File)stack.pop();
                if (!dDir.mkdirs()) throw new IOException("Cannot create directory " + dDir);
                dDir.deleteOnExit();
                stack.push(sDir.list());
            }else{
                throw new IllegalStateException();//should not occur
            }
        }
    }

    private static void deleteTmpFiles(File root){
        if (root.isDirectory()){
            File[] files = root.listFiles();
            // listFiles is not checked for null here. The caller only passes existing directories
            // found during the walk.
            for (int i = 0; i < files.length; i++){
                if (files[i].isDirectory()){
                    deleteTmpFiles(files[i]);
                }else{
                    // Files that cannot be deleted now, for example ones still open, are deleted
                    // at JVM exit instead.
                    if (!files[i].delete())
                       files[i].deleteOnExit();
                }
            }
            if (!root.delete()){
               root.deleteOnExit();
            }
        }
    }
    /*
     * Deletes created temporary directories and all 'sosrv' directories beside them.
     */
    private static void deleteTmpFiles(){
        FilenameFilter filter = new FilenameFilter(){
            @Override
            public boolean accept(File dir, String name) {
                // Catches every "sosrv"-prefixed entry beside the created directory, including
                // ones left by earlier runs.
                return name.startsWith("sosrv");
            }
        };
        // Runs from the shutdown hook and walks every temporary root this JVM created.
        for (File tmpRoot : createdDirs){
            File tmp = tmpRoot.getParentFile();
            deleteTmpFiles(tmpRoot);
            final File[] files = tmp.listFiles(filter);
            if (files != null){
                for (int j=0; j<files.length; j++){
                    deleteTmpFiles(files[j]);
                }
            }
        }
    }

    /**
     * Filled by createInstaller and read by the shutdown hook. The list is not synchronized.
     */
    private static final List<File> createdDirs = new ArrayList<File>();
    /**
     * Create new instance of ModuleSystem with given root application
     * directory. On Windows systems the modules directory is copied into
     * a temporary directory created below root directory and the created
     * temporary directory is used as root directory.
     * @param root root directory of application containing module directory.
     * @return new instance of ModuleSystem.
     * @throws java.io.IOException if I/O error occurs.
     */

    public static ModuleSystem createInstaller(File root) throws IOException {
        return createInstaller(root, null);
    }

    /**
     * Create new instance of ModuleSystem with given root application
     * directory. On Windows systems the modules directory is copied into
     * a temporary directory created below root directory and the created
     * temporary directory is used as root directory.
     * @param root root directory of application containing module directory.
     * @param sysClassLoader system class loader used by module system
     * @return new instance of ModuleSystem.
     * @throws java.io.IOException if I/O error occurs.
     */

    public static ModuleSystem createInstaller(final File root, ClassLoader sysClassLoader) throws IOException {
        return createInstaller(root, sysClassLoader, true);
    }

    private static Boolean useTMPDir;
    /**
     * Create new instance of ModuleSystem with given root application
     * directory. On Windows systems the modules directory is copied into
     * a temporary directory created below root directory and the created
     * temporary directory is used as root directory.
     * @param root given root directory.
     * @param sysClassLoader system class loader used by module system
     * @param loadModules true if the modules should be loaded during
     * module system creation,
     * @return new instance.
     * @throws IOException if I/O error occurs.
     */
    public static ModuleSystem createInstaller(final File root, ClassLoader sysClassLoader, boolean loadModules) throws IOException {
        // Double-checked lazy initialization. The OS test runs once per JVM, and the shutdown hook
        // that deletes temporary copies is registered at most once. The outer read is not
        // volatile, but the inner check under the lock prevents a second registration.
        if (useTMPDir == null){
            synchronized(ModuleSystem.class){
                if (useTMPDir == null){
                    final String os = System.getProperty("os.name", "");
                    // Only on Windows, where open jar files are locked, is the modules directory
                    // copied to a temporary root so the originals stay replaceable.
                    if (os.startsWith("Windows")){
                        Thread shutdownHook = new Thread(){
                            @Override
                            public void run() {
                                deleteTmpFiles();
                            }
                        };
                        Runtime.getRuntime().addShutdownHook(shutdownHook);
                        useTMPDir = Boolean.TRUE;
                    }else{
                        useTMPDir = Boolean.FALSE;
                    }
                }
            }
        }
        File realRoot = root;
        File realBackup = null;
        // With the copy, the temporary root is where modules are loaded from. The real root is
        // passed as the backup, so module information can also be kept under root/modules.
        if (useTMPDir){
            File targetDir = createTmpDir(root);
            copyFiles(new File(root, "modules"), new File(targetDir, "modules"));
            targetDir.deleteOnExit();
            createdDirs.add(targetDir);
            realRoot = targetDir;
            realBackup = root;
        }
        final ModuleSystem system = new ModuleSystem(realRoot, new ModuleInstallerImpl(), realBackup, sysClassLoader);
        if (loadModules) {
            system.loadBootModules();
            try{
                // A false return from loadNewAndRestore, or an IllegalStateException thrown from
                // it, marks an error. The boot module result is ignored here.
                system.errorDuringLoadNonBootModules = !system.loadNewAndRestore();
            } catch (IllegalStateException ex){
                system.errorDuringLoadNonBootModules = true;
            }
        }
        return system;
    }

   /**
    * Private implementation of SystemInstaller.
    */
   private static class ModuleInstallerImpl extends SystemInstaller{

       @Override
       /*
        * Returns true when module property "Module-Startup-Always" is set
        * to true.
        */
       protected boolean toBeLoaded(final Module module){
           //search attributes
           final String type = module.getAttribute("Module-Startup-Always");
           // A missing attribute or any value other than "true" (case ignored) means the module is
           // not handled by the installer.
           return (type != null && Boolean.parseBoolean(type));
       }

       @Override
       public void load(final List<Module> modules){
            final List<Module> v = new ArrayList<Module>();
            for(final Module module : modules){
                if (toBeLoaded(module)){
                    v.add(module);
                }
            }
            // The superclass is called only with the filtered list, and not at all when nothing
            // matches.
            if (!v.isEmpty()){
                super.load(v);
            }
       }

       @Override
       public void prepare(final Module module) throws InvalidModuleException{
           if (toBeLoaded(module)){
               super.prepare(module);
           }
       }

        @Override
        public void uninstall(final List<Module> modules) {
            final List<Module> v = new ArrayList<Module>();
            for(final Module module : modules){
                if (toBeLoaded(module)){
                    v.add(module);
                }
            }
            if (!v.isEmpty()){
                super.uninstall(v);
            }
       }

        @Override
        public boolean shutdown(final List<Module> modules) {
            final List<Module> v = new ArrayList<Module>();
            for(final Module module : modules){
                if (toBeLoaded(module)){
                    v.add(module);
                }
            }
            if (!v.isEmpty()){
                return super.shutdown(v);
            }
            // When no module needs the installer, shutdown counts as successful.
            return true;
       }
   }
}
