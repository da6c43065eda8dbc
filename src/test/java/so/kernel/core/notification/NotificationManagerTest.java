package so.kernel.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;

import so.kernel.core.notification.impl.NotificationBuilderImpl;
import so.util.Context;

class NotificationManagerTest {

    /** The desktop's provider, reduced to recording what reaches it (registered in META-INF/services). */
    public static class RecordingProvider implements NotificationManagerSpi {
        static final List<Notification> added = new ArrayList<>();

        @Override
        public boolean add(Notification notification) {
            added.add(notification);
            return !"refused".equals(notification.getName());
        }

        @Override
        public Notification create(NotificationBuilder builder) {
            Context ctx = builder.getContext();
            if (ctx.get(NotificationBuilder.CTX_NAME) == null) {
                return null;
            }
            return new Simple((String) ctx.get(NotificationBuilder.CTX_NAME),
                    (String) ctx.get(NotificationBuilder.CTX_DESCRIPTION), builder.getType());
        }
    }

    static class Simple implements Notification {
        final String name;
        final String desc;
        final NotificationBuilder.Type type;
        State state = State.WORKING;

        Simple(String name, String desc, NotificationBuilder.Type type) {
            this.name = name;
            this.desc = desc;
            this.type = type;
        }

        public void cancel() { state = State.CANCELED; }
        public State getState() { return state; }
        public void setState(State state) { this.state = state; }
        public void addStateListener(NotificationStateListener listener) { }
        public void removeStateListener(NotificationStateListener listener) { }
        public String getName() { return name; }
        public String getDescription() { return desc; }
        public Icon getNotificationIcon() { return null; }
        public boolean canBeStopped() { return State.canBeStopped(state); }
    }

    private static NotificationBuilder builder(String name, NotificationBuilder.Type type) {
        Context ctx = new Context();
        if (name != null) {
            ctx.set(NotificationBuilder.CTX_NAME, name);
        }
        ctx.set(NotificationBuilder.CTX_DESCRIPTION, "copying");
        return new NotificationBuilderImpl(ctx, type);
    }

    @Test
    void createAddAndCreateAndAddReachTheProvider() {
        NotificationManager nm = NotificationManager.getInstance();
        RecordingProvider.added.clear();

        Simple n = (Simple) nm.create(builder("job", NotificationBuilder.Type.PROGRESS_BAR));
        assertEquals("job", n.getName());
        assertEquals("copying", n.getDescription());
        assertEquals(NotificationBuilder.Type.PROGRESS_BAR, n.type);
        assertTrue(nm.add(n));
        assertSame(n, RecordingProvider.added.get(0));

        assertTrue(nm.createAndAdd(builder("second", NotificationBuilder.Type.TEXT)));
        assertEquals("second", RecordingProvider.added.get(1).getName());

        // the provider's refusal comes back as false
        assertFalse(nm.createAndAdd(builder("refused", NotificationBuilder.Type.TEXT)));
        assertEquals(3, RecordingProvider.added.size());

        // nothing created: nothing added
        assertNull(nm.create(builder(null, NotificationBuilder.Type.TEXT)));
        assertFalse(nm.createAndAdd(builder(null, NotificationBuilder.Type.TEXT)));
        assertEquals(3, RecordingProvider.added.size());
    }
}
