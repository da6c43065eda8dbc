/*
 * Loads classes and resources for a module by delegating to an ordered list of parent loaders, and
 * remembers for each package which loader supplied it so later lookups go straight there. By
 * default it holds no classes of its own; subclasses add them by overriding simpleFindClass,
 * simpleFindResources and findResource, and can filter parents through shouldDelegateResource.
 * During one top-level class load on a thread, a shared per-thread table records which loaders are
 * already working on a class file and which have failed. Proxies that reach each other through
 * their parents therefore skip those loaders, or rethrow the stored ClassNotFoundException,
 * instead of recursing or retrying.
 */
package so.kernel.core.modules;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyClassLoader extends ClassLoader {
    /**
     * Parents are consulted in array order and the first one that returns a class wins; the array
     * is never empty because the constructor falls back to the loader that loaded this class.
     */
    private final ClassLoader[] parents;
    /**
     * Maps a package in slash form (for example "a/b") to the loader that last supplied a class or
     * resource from it; a value of this means this loader's own find methods. Entries are added or
     * overwritten but never removed.
     */
    private final Map<String, ClassLoader> domainsByPackage = new HashMap<String,ClassLoader>();
    private final Map<String, Package> packages = new HashMap<String, Package>();
    
    /**
     * A null or empty array gives a single parent; otherwise the array is cloned, so later changes
     * to the caller's array do not change delegation.
     */
    public ProxyClassLoader(ClassLoader[] parents) {
        if (parents == null || parents.length == 0)
            this.parents = new ClassLoader[]{ProxyClassLoader.class.getClassLoader()};
        else {
            this.parents = parents.clone();
        }
    }
    
    /**
     * Each nesting level of the printed tree indents three more spaces.
     */
    String nextDeep(String prev) {
        return prev + "   ";
    }
    
    /**
     * Appends one "[i] " entry per parent to sb, recursing into proxy parents and, through
     * reflection, into ModuleProvider parents. The identity-free visited map stops the walk when
     * loaders share parents or form a cycle; a loader already visited appends nothing.
     */
    void print(StringBuilder sb, int deep, String sDeep, Map<ProxyClassLoader, ProxyClassLoader> visited) {
        if (visited.containsKey(this))
            return;
        
        visited.put(this, this);
        
        String nextDeep = nextDeep(sDeep);
        
        for(int i=0;i<parents.length;i++) {
            ClassLoader cl = parents[i];
            sb.append(sDeep).append("[").append(i).append("] ");
            
            if (cl instanceof ProxyClassLoader) {
                ((ProxyClassLoader)cl).print(sb, deep+1, nextDeep, visited);
            } else if (cl instanceof ModuleProvider) {
                try {
                    // Looks only at methods declared on the runtime class of the ModuleProvider;
                    // if there is none, or the call throws, the catch prints the loader's toString
                    // instead.
                    Method m = cl.getClass().getDeclaredMethod("print", new Class[]{StringBuilder.class, Integer.TYPE, String.class, Map.class});
                    m.setAccessible(true);
                    m.invoke(cl, new Object[]{sb, deep+1, nextDeep, visited});
                } catch (Throwable ex) {
                    sb.append(cl).append("\n");
                }
            } else {
                sb.append(cl).append("\n");
            }
        }
        
        
    }
    
    // all classloader uses same map 
    static final Object NULL = new Object();
    /**
     * Per thread, maps a class file name to an identity map from loader to NULL or a
     * ClassNotFoundException. It is static so all instances on the thread see each other's
     * progress within one request.
     */
    static final ThreadLocal<Map<String, Map<ClassLoader, Object>>> tlRequest = new ThreadLocal<Map<String, Map<ClassLoader, Object>>>() {
        protected Map<String, Map<ClassLoader, Object>> initialValue() {
            return new HashMap<String, Map<ClassLoader, Object>>();
        }
    };
    
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (this) {
            String fileName = name.replace('.', '/').concat(".class");
            int index = fileName.lastIndexOf('/');
            String pkg = "";
            if (index != -1)
                pkg = fileName.substring(0, index);
            
            Map<String, Map<ClassLoader, Object>> tm = tlRequest.get();
            Map<ClassLoader, Object> map = tm.get(fileName);
            boolean created = false;
            if (map == null) {
                map = new IdentityHashMap<ClassLoader, Object>();
                tm.put(fileName, map);
                created = true;
            }
            // Marking this loader before searching lets any parent that loops back to the same
            // file skip it.
            map.put(this, NULL);
            
            try {
                Class<?> clazz = smartLoadClass(name, fileName, pkg);
                if (clazz == null) 
                    throw new ClassNotFoundException(name);
                if (resolve)  
                    resolveClass(clazz);
                return clazz;
            } catch (ClassNotFoundException ex) {
                // Stores the failure so other paths in the same request rethrow it instead of
                // asking this loader again.
                map.put(this, ex);
                throw ex;
            } finally {
                if (created)
                    tm.remove(fileName);
            }
        }
    }
    
    /**
     * Returns an already defined class first, then follows the cached package route, and only
     * falls back to a full ordered search when the package has no route yet.
     */
    private Class<?> smartLoadClass(String name, String fileName, String pkg) throws ClassNotFoundException {
        Class<?> clazz = findLoadedClass(name);
        if (clazz != null) 
            return clazz;
        
        // META-INF paths never use the package route.
        ClassLoader loader = isSpecialResource(pkg) ? null : domainsByPackage.get(pkg);
        // A package owned by this loader is looked up only locally; a null result becomes
        // ClassNotFoundException in loadClass with no parent fallback.
        if (loader == this) 
            return simpleFindClass(name, fileName);
        else if (loader != null) {
            Map<String, Map<ClassLoader, Object>> tm = tlRequest.get();
            Map<ClassLoader, Object> map = tm.get(fileName);
            // The map exists here because loadClass created or reused it earlier on this thread; a
            // stored failure for the routed loader is rethrown without calling it again.
            Object o = map.get(loader);
            if (o instanceof ClassNotFoundException)
                throw (ClassNotFoundException)o;
            
            clazz = loader.loadClass(name);
        } else {
            clazz = loadInOrder(name, fileName, pkg);
            if (clazz != null) {
                // Caches the defining loader, which can be a deeper loader than the parent that
                // returned the class. For a class defined by the bootstrap loader this is null, so
                // that package is searched in order again next time.
                domainsByPackage.put(pkg, clazz.getClassLoader());
            }
        }
        
        return clazz;
    }
    
    /**
     * True for any path beginning with "META-INF/", such as "META-INF/services".
     */
    protected boolean isSpecialResource(String pkg) {
        return pkg.startsWith("META-INF/");
    }
    
    /**
     * Default contributes no classes, so without an override every class comes from parents.
     */
    protected Class<?> simpleFindClass(String name, String fileName) {
        return null;
    }
    
    protected Enumeration<URL> simpleFindResources(String name) throws IOException {
        return super.findResources(name);
    }
    
    /**
     * Hook consulted before each parent is used; the default allows every parent.
     */
    protected boolean shouldDelegateResource(String pkg, ClassLoader parent) {
        return true;
    }
    
    /**
     * Tries this loader's own classes, then each parent in order, returning the first class found.
     * A parent marked NULL (in progress higher up the stack) is skipped, and a parent with a
     * stored failure is skipped but its exception kept. If nothing is found the last exception
     * seen is thrown; null comes back only when every parent was skipped or filtered. Example:
     * with parents [P1, P2] and P1 marked NULL, only P2 is asked.
     */
    private Class<?> loadInOrder(String name, String fileName, String pkg) throws ClassNotFoundException {
        // If not found in module, then check in declared dependencies and the 
        // system classloader.
        ClassNotFoundException cached = null;

        Class<?> clazz = simpleFindClass(name, fileName);
        if (clazz != null)
            return clazz;
        
        Map<String, Map<ClassLoader, Object>> tm = tlRequest.get();
        Map<ClassLoader, Object> map = tm.get(fileName);
        
        ClassLoader lastFailedLoader = null;
        for(int i=0; i<parents.length;i++) {
            ClassLoader loader = parents[i];
            Object o = map.get(loader);
            if (o != null) {
                if (o instanceof ClassNotFoundException) {
                    cached = (ClassNotFoundException)o;
                    lastFailedLoader = loader;
                }
            } else {
                if (!shouldDelegateResource(pkg, loader))
                    continue;
                
                // Mark the parent before delegating so a path that comes back to this file through
                // it does not ask it again.
                map.put(loader, NULL);
                
                try {
                    // Logs a warning for names with this prefix; loading continues as usual.
                    if (name.startsWith("[Ljava.lang.Object")) {
                        Logger.getLogger(ProxyClassLoader.class.getName()).log(Level.WARNING, "loadInOrder={0}", name);
                    }
                    return loader.loadClass(name);                    
                } catch (ClassNotFoundException e) {
                    map.put(loader, e);
                    cached = e;
                    lastFailedLoader = loader;
                }
            }
        }
        if (cached != null) {
            // For the same prefix, adds the failing URLClassLoader's URLs to the log before
            // rethrowing.
            if (lastFailedLoader instanceof URLClassLoader) {
                if (name.startsWith("[Ljava.lang.Object")) {
                    URLClassLoader u = (URLClassLoader) lastFailedLoader;
                    List<URL> l = Arrays.asList(u.getURLs());
                    Logger.getLogger(ProxyClassLoader.class.getName()).log(Level.WARNING, "loadInOrder={0}, loader={1}, loader.urls={2}", new Object[]{name, lastFailedLoader, l});
                }
            }
            throw cached;
        } else
            return null;
    }

    @Override
    public final URL getResource(String name) {
        int index = name.lastIndexOf('/');
        String pkg = "";
        if (index != -1)
            pkg = name.substring(0, index);
        
        URL retval = null;
        
        if (isSpecialResource(pkg)) {
            for(int i=0;i<parents.length;i++) {
                if (!shouldDelegateResource(pkg, parents[i]))
                    continue;
                
                if ((parents[i]) != null) {
                    retval = parents[i].getResource(name);
                    if (retval != null)
                        return retval;
                } 
            }

            retval = findResource(name);
        } else {
            ClassLoader loader = domainsByPackage.get(pkg);
            if (loader == this)
                retval = findResource(name);
            else {
                if (loader != null) {
                    retval = loader.getResource(name);
                } else {
                    for(int i=0;i<parents.length;i++) {
                        if (!shouldDelegateResource(pkg, parents[i]))
                            continue;
                        
                        retval = parents[i].getResource(name);
                        if (retval != null) {
                             domainsByPackage.put(pkg, parents[i]);
                        }
                    }
                }
                // Runs after the parent lookup even when the package was routed to another loader;
                // a local hit replaces the parent's URL and reroutes the package to this loader.
                URL foundResource = findResource(name);
                if (foundResource != null) {
                    domainsByPackage.put(pkg, this);
                    retval = foundResource;
                }
            }
        }
        
        return retval;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected synchronized Enumeration<URL> findResources(String name) throws IOException {
        Enumeration<URL>[] enums = new Enumeration[parents.length + 1];
        
        for(int i=0;i<parents.length;i++) {
                enums[i] = parents[i].getResources(name);
        }
        enums[parents.length] = simpleFindResources(name);
        return new Enumerations<URL>(enums);
    }

    @Override
    protected synchronized Package getPackage(String name) {
        int index = name.lastIndexOf('.');
        String pkgName = "";
        if (index != -1)
            pkgName = name.substring(0, index).replace('.', '/');        
        
        
        Package pkg = packages.get(pkgName);
        if (pkg == null) {
            for(int i=0;i<parents.length;i++) {
                if (parents[i] instanceof ProxyClassLoader) {
                    // The parent decides by its own rule, passing itself as the parent argument.
                    if (!((ProxyClassLoader)parents[i]).shouldDelegateResource(pkgName, parents[i]))
                        continue;
                    
                    pkg =  ((ProxyClassLoader)parents[i]).getPackage(name);
                    if (pkg != null)
                        break;
                } 
            }
            if (pkg == null)
                pkg = super.getPackage(name);
            
            if (pkg != null)
                packages.put(pkgName, pkg);
            return pkg;
        } else
            return pkg;
    }


    /**
     * Locks this loader, the same monitor that loadClass holds.
     */
    @Override
            protected Package definePackage(String name, String specTitle,
            String specVersion, String specVendor, String implTitle,
            String implVersion, String implVendor, URL sealBase)
            throws IllegalArgumentException {
        synchronized (this) {
            return super.definePackage(name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, sealBase);
        }
    }
    
    @Override
    protected Package[] getPackages() {
        synchronized (this) {
            List<Package> all = new ArrayList<Package>();
            all.addAll(Arrays.asList(super.getPackages()));
            for(int i=0;i<parents.length;i++) {
                if (parents[i] instanceof ProxyClassLoader)
                    all.addAll(Arrays.asList(((ProxyClassLoader)parents[i]).getPackages()));
            } 

            return all.toArray(new Package[all.size()]);
        }
    }

    /**
     * Reads the enumerations one after another, skipping null entries. nextElement reads only from
     * the current position, so hasMoreElements must be called first to move past exhausted or null
     * entries.
     */
    private static class Enumerations<E> implements Enumeration<E> {

        private final Enumeration<E>[] enums;
        private int pos = 0;

        Enumerations(Enumeration<E>[] enums) {
            this.enums = enums;
        }

        public boolean hasMoreElements() {
            while (pos < enums.length) {
                if (enums[pos] != null && enums[pos].hasMoreElements())
                    return true;
                pos++;
            }
            return false;
        }

        public E nextElement() {
            if (pos < enums.length && enums[pos] != null)
                return enums[pos].nextElement();
            throw new NoSuchElementException("Empty Enumeration");
        }
    }
    
}
