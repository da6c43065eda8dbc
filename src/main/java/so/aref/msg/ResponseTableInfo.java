package so.aref.msg;

import java.io.Serializable;

/**
 * The definition of a table sent by the server.
 * Carries no data of its own; the cache and transport implementations extend it.
 */
public class ResponseTableInfo implements Serializable {
	/**
	 * Fixed so the serialized form of subclasses keeps a stable superclass descriptor.
	 */
	private static final long serialVersionUID = 1L;
}
