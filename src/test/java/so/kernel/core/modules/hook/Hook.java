/*
 * Records each lifecycle callback by name in ModuleSystemTest.EVENTS so the test can check which
 * calls arrive and in what order. closing returns true, and the test then sees close follow it.
 */
package so.kernel.core.modules.hook;

import so.kernel.core.modules.ModuleInstall;
import so.kernel.core.modules.ModuleSystemTest;

/** The Module-Install class that ModuleSystemTest packs into its module jar. */
public class Hook extends ModuleInstall {
    @Override
    public void validate() {
        ModuleSystemTest.EVENTS.add("validate");
    }

    @Override
    public void installed() {
        ModuleSystemTest.EVENTS.add("installed");
    }

    @Override
    public void uninstalled() {
        ModuleSystemTest.EVENTS.add("uninstalled");
    }

    @Override
    public boolean closing() {
        ModuleSystemTest.EVENTS.add("closing");
        return true;
    }

    @Override
    public void close() {
        ModuleSystemTest.EVENTS.add("close");
    }
}
