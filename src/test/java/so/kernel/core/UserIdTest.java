package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import so.fingerprint.FingerprintRecord;
import so.kernel.core.appprefs.AppPrefs;
import so.kernel.core.appprefs.AppPrefsLocal;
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

    private static List<Integer> groups(UserId u) {
        List<Integer> l = new ArrayList<>();
        u.groupsCopyTo(l);
        l.sort(null);
        return l;
    }

    @Test
    void userIdAndItsEnvironmentCrossTheWire() throws Exception {
        UserId u = new UserId();
        u.setId(17);
        u.setLoginName("anna");
        u.setPasswd("secret");
        u.addToGroup(5);
        u.addToGroup(Integer.valueOf(900000));
        u.removeFromGroup(0);
        byte[] photo = {1, 2, 3};
        u.setUserPhoto(photo);
        photo[0] = 9;
        UserBiometrics bio = new UserBiometrics();
        assertTrue(bio.isEmpty());
        bio.setFigerprintRecord(new FingerprintRecord());
        u.setUserBiometrics(bio);
        u.setAttributes(new BasicAttributes("mail", "anna@example.org"));
        u.setULADescriptior(new UserId.ULADescriptor("svc", "pw"));

        UserId back = wire(u);
        assertEquals(u, back);
        assertEquals("anna", back.getLoginName());
        assertEquals("secret", back.getPasswd());
        assertEquals(List.of(5, 900000), groups(back));
        assertFalse(back.belongToGroup(0));
        assertArrayEquals(new byte[] {1, 2, 3}, back.getUserPhoto());
        assertNotNull(back.getUserBiometrics().getFingerprintRecord());
        assertFalse(back.getUserBiometrics().isEmpty());
        assertEquals("anna@example.org", back.getAttributes().get("mail").get());
        assertEquals("svc", back.getULADescriptor().getServiceName());
        // the groups read back are a set of their own
        back.addToGroup(6);
        assertFalse(u.belongToGroup(6));

        // a fresh user is in group 0 only; the copy keeps the login and ULA, not id or groups
        UserId copy = new UserId(u);
        assertEquals(List.of(0), groups(copy));
        assertNull(copy.getId());
        assertEquals("pw", copy.getULADescriptor().getServicePassword());

        // the environment is a read-only view of its user
        UserEnvironment env = new UserEnvironment(u);
        UserEnvironment env2 = new UserEnvironment(u);
        assertNotEquals(env.getEnvId(), env2.getEnvId());
        assertEquals(u, env);
        assertEquals(Integer.valueOf(17), env.getId());
        assertTrue(env.belongToGroup(900000));
        assertThrows(UnsupportedOperationException.class, () -> env.addToGroup(1));
        assertThrows(UnsupportedOperationException.class, () -> env.setLoginName("x"));
        assertThrows(UnsupportedOperationException.class, () -> env.setUserPhoto(null));
        u.addToGroup(8);
        assertTrue(env.belongToGroup(8));
        env.setWildCard(new byte[] {4});
        UserEnvironment envBack = wire(env);
        assertEquals(env.getEnvId(), envBack.getEnvId());
        assertEquals(List.of(5, 8, 900000), groups(envBack));
        assertArrayEquals(new byte[] {4}, envBack.getWildCard());
        assertEquals("anna@example.org", envBack.getAttributes().get("mail").get());
    }

    @Test
    void applicationPreferences() throws Exception {
        AppPrefs remote = new AppPrefsRemote();
        assertFalse(remote.isChanged());
        remote.putValue("width", 800);
        assertTrue(remote.isChanged());
        remote.increaseVersion();
        remote.increaseVersion();
        AppPrefs back = wire(remote);
        assertEquals(800, back.getValue("width"));
        assertEquals(2, back.getVersion());
        // the changed flag is not carried
        assertFalse(back.isChanged());

        AppPrefs local = new AppPrefsLocal();
        local.putValue("width", 640);
        assertEquals(640, ((AppPrefs) wire(local)).getValue("width"));
        assertThrows(IllegalStateException.class, local::getVersion);
        assertThrows(IllegalStateException.class, local::increaseVersion);
        assertThrows(IllegalStateException.class, local::isChanged);
    }
}
