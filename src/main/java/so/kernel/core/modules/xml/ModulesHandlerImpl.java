/*
 * Collects module declarations reported through SAX-style callbacks into a map keyed by name, and
 * exposes them as immutable Module values. startModules creates a fresh map, so it has to run
 * before any handleModule call, and calling it again discards earlier entries. handleModule checks
 * each entry before storing it, and getModules hands back a copy of what was collected.
 */
package so.kernel.core.modules.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ModulesHandlerImpl implements ModulesHandler {

    public static final boolean DEBUG = false;


    /**
     * Null until startModules runs. It is keyed by the name attribute, so each name maps to
     * exactly one Module.
     */
    private Map<String,Module>  modules = null;


    @Override
    public void startModules(Attributes meta) throws SAXException {
        this.modules = new HashMap<String,Module>();
    }

    @Override
    public void endModules() throws SAXException {

    }

    @Override
    public void handleModule(String data, Attributes meta) throws SAXException {
        String      name        = meta.getValue("name");
        String      jar         = meta.getValue("jar");
        String      sEnabled    = meta.getValue("enabled");

        // A name that is already present aborts parsing rather than overwriting the earlier entry.
        if (modules.get(name) != null) {
            throw new SAXException("Dublicate module \"" + name + "\"");
        }
        // Only the exact lowercase strings true and false pass this check. A missing attribute
        // (null) or a value such as TRUE fails here, even though parseBoolean alone would accept
        // TRUE.
        if ("false".equals(sEnabled) == false && "true".equals(sEnabled) == false) {
            throw new SAXException("Incorrect value of attribute \"enabled\" of module \"" + name + "\"");
        }

        boolean     enabled     = Boolean.parseBoolean(sEnabled);

        modules.put(name, new Module(name, jar, enabled));
    }


    public List<Module> getModules() {
        // Builds a new list on every call, so callers can change it without touching the map. The
        // order follows HashMap iteration, not document order.
        return new ArrayList<Module>(this.modules.values());
    }

    //___________________________________________________________________________
    //
    public static class Module {

        private final String    name;
        private final String    jar;
        private final boolean   enabled;

        //___________________________________________________________________________
        //
        Module(String name, String jar, boolean enabled) {
            this.name = name;
            this.jar  = jar;
            this.enabled = enabled;
        }

        //___________________________________________________________________________
        //
        public String getName() {
            return name;
        }

        //___________________________________________________________________________
        //
        public String getJar() {
            return jar;
        }

        //___________________________________________________________________________
        //
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return "[<" + this.name + "> , <" + this.jar + "> , <" + this.enabled + ">]";
        }

    }

}
