/*
 * Mutable, serializable pair of a key object and a value object.
 */
package so.kernel.core;

import java.io.Serializable;

public class DocumentKey implements Serializable {

    private static final long serialVersionUID = 2040637597648704166L;
    public Object key;
    public Object value;

    public DocumentKey(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
