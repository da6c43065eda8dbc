package so.aref.msg;

import java.io.Serializable;

/**
 * The content of a table (snapshot) sent by the server.
 * Carries no data of its own; the cache and transport implementations extend it.
 */
public class ResponseContent implements Serializable {
	/**
	 * Fixed so the serialized form of subclasses keeps a stable superclass descriptor.
	 */
	private static final long serialVersionUID = 1L;
}
