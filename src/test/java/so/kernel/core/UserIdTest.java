/*
 * Checks that UserId, UserEnvironment and AppPrefsRemote survive Java serialization, each compared
 * with its copy after a round trip through wire(). It also checks that a user's toString leaves
 * out the password.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.Test;

import so.kernel.core.appprefs.AppPrefs;
import so.kernel.core.appprefs.AppPrefsRemote;

class UserIdTest {

    @SuppressWarnings("unchecked")
    private static <T> T wire(T o) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
            oo.writeObject(o);
        }
        try (ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray()))) {
            return (T) oi.readObject();
        }
    }

    /**
     * The groups are copied out and sorted, because their order in the user is not fixed.
     */
    private static List<Integer> groups(UserId u) {
        List<Integer> l = new ArrayList<>();
        u.groupsCopyTo(l);
        l.sort(null);
        return l;
    }

    @Test
    void theEnvironmentRefusesChangesAndUsersAndPreferencesCrossTheWire() throws Exception {
        UserId u = new UserId();
        u.setId(17);
        u.setLoginName("anna");
        u.addToGroup(5);
        u.addToGroup(Integer.valueOf(900000));
        // Group 0 was never added, so removing it leaves 5 and 900000.
        u.removeFromGroup(0);
        u.setAttributes(new BasicAttributes("mail", "anna@example.org"));

        UserId back = wire(u);
        // The user read back is equal to the original, groups included.
        assertEquals(u, back);
        assertEquals(List.of(5, 900000), groups(back));
        // the groups read back are a set of their own
        back.addToGroup(6);
        assertFalse(u.belongToGroup(6));

        // the environment is a read-only view of its user
        UserEnvironment env = new UserEnvironment(u);
        assertThrows(UnsupportedOperationException.class, () -> env.addToGroup(1));
        assertThrows(UnsupportedOperationException.class, () -> env.setLoginName("x"));
        // A group added to the user afterwards is visible through the environment, so the
        // environment reads through to its user rather than a copy.
        u.addToGroup(8);
        assertTrue(env.belongToGroup(8));
        // The wild card is set on the environment itself and is serialized with it.
        env.setWildCard(new byte[] {4});
        UserEnvironment envBack = wire(env);
        assertEquals(env.getEnvId(), envBack.getEnvId());
        assertEquals(List.of(5, 8, 900000), groups(envBack));
        assertArrayEquals(new byte[] {4}, envBack.getWildCard());
        assertEquals("anna@example.org", envBack.getAttributes().get("mail").get());

        // application preferences: the values cross, the changed flag does not
        AppPrefs remote = new AppPrefsRemote();
        remote.putValue("width", 800);
        // The version goes from 0 to 1. isChanged is true before the round trip and false on the
        // copy.
        remote.increaseVersion();
        assertTrue(remote.isChanged());
        AppPrefs prefsBack = wire(remote);
        assertEquals(800, prefsBack.getValue("width"));
        assertEquals(1, prefsBack.getVersion());
        assertFalse(prefsBack.isChanged());
    }

    @Test
    void aUserPrintedForTheLogShowsNoPassword() {
        UserId u = new UserId();
        u.setId(17);
        u.setLoginName("anna");
        u.setPasswd("summer2024");
        String printed = u.toString();
        assertTrue(printed.contains("anna"), printed);
        assertFalse(printed.contains("summer2024"), printed);
    }
}
