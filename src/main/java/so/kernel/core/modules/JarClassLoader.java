package so.kernel.core.modules;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;

/**
 * A ProxyClassLoader that also defines the classes and serves the resources of a list of jar files
 * (java.io.File). A class found in the jars is defined here before the parents are asked.
 */
public class JarClassLoader extends ProxyClassLoader {
    private final URLClassLoader jars;

    public JarClassLoader(List<?> files, ClassLoader[] parents) {
        super(parents);
        URL[] urls = new URL[files.size()];
        try {
            for (int i = 0; i < urls.length; i++) {
                // Every element must be a java.io.File; any other element throws
                // ClassCastException.
                urls[i] = ((File) files.get(i)).toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        // With a null parent, findResource on the inner loader searches only these jars. The inner
        // loader is used to find bytes and never defines classes.
        jars = new URLClassLoader(urls, null);
    }

    @Override
    protected Class<?> simpleFindClass(String name, String fileName) {
        URL url = jars.findResource(fileName);
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            byte[] b = in.readAllBytes();
            // The class is defined by this loader, not the inner one, so it resolves its own
            // references through this loader.
            return defineClass(name, b, 0, b.length);
        } catch (IOException e) {
            // An entry that cannot be read counts as not found.
            return null;
        }
    }

    @Override
    protected URL findResource(String name) {
        return jars.findResource(name);
    }

    @Override
    protected Enumeration<URL> simpleFindResources(String name) throws IOException {
        return jars.findResources(name);
    }

    /** Releases the jar files. */
    public void close() throws IOException {
        // Closes the jar files the inner loader keeps open.
        jars.close();
    }
}
