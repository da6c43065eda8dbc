package so.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ContextTest {

    @Test
    void markRestoresMarkedEntriesAfterResultAndAfterException() throws Exception {
        Context ctx = new Context();
        ctx.set(String.class, "outer");
        String result = ctx.mark(() -> {
            ctx.set(String.class, "inner");
            ctx.set("added", 1);
            ctx.set("other", 2);
            return ctx.get(String.class);
        }, String.class.getName(), "added");
        assertEquals("inner", result);
        assertEquals("outer", ctx.get(String.class));
        assertNull(ctx.get("added"));
        assertEquals(2, ctx.get("other"));

        assertThrows(IOException.class, () -> ctx.mark(() -> {
            ctx.set(String.class, null);
            throw new IOException();
        }, String.class.getName()));
        assertEquals("outer", ctx.get(String.class));
    }
}
