package so.util;

import javax.xml.parsers.SAXParserFactory;

/** Creates JAXP factories under this library's class loader, whatever the thread's context loader. */
public final class ContextClassLoaderUtil {

    private ContextClassLoaderUtil() {
    }

    public static SAXParserFactory newSAXParserFactory() {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        // newInstance looks up the implementation through the context class loader, so this
        // decides which one is found.
        t.setContextClassLoader(ContextClassLoaderUtil.class.getClassLoader());
        try {
            return SAXParserFactory.newInstance();
        } finally {
            // Restored also when newInstance throws, so the thread keeps its own loader.
            t.setContextClassLoader(old);
        }
    }
}
