/*
 * Checks the version constants, and how Global.set_HOME_DIR derives HOME_DIR from so.home and
 * publishes the kernel version as so.kernel.version. Also checks that the applet and ULA role
 * flags follow their system properties.
 */
package so.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalTest {

    @Test
    void versionHomeAndRoles(@TempDir Path dir) {
        assertEquals(2, Global.PROJECT_VERSION_MAJOR);
        assertEquals(39, Global.PROJECT_VERSION_BUILD);
        assertEquals("2.2.39", Global.PROJECT_VERSION);

        String old = System.getProperty("so.home");
        try {
            // A trailing separator is added here, yet HOME_DIR is expected without it, as the
            // directory's absolute path.
            System.setProperty("so.home", dir + File.separator);
            Global.set_HOME_DIR();
            assertEquals(dir.toAbsolutePath().toString(), Global.HOME_DIR);
            assertEquals("2.2.39", System.getProperty("so.kernel.version"));

            // With so.home unset, the home falls back to the parent of the working directory, as
            // an absolute path.
            System.clearProperty("so.home");
            Global.set_HOME_DIR();
            assertEquals(new File("..").getAbsolutePath(), Global.HOME_DIR);
        } finally {
            if (old == null) {
                System.clearProperty("so.home");
            } else {
                System.setProperty("so.home", old);
            }
        }

        System.setProperty("so.kernel.Global.applet", "disabled");
        System.setProperty("so.kernel.Global.ula", "active");
        assertFalse(Global.isApplet());
        assertTrue(Global.isULAServer());
    }
}
