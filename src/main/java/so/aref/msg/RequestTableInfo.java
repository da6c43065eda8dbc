package so.aref.msg;

import java.io.Serializable;

/**
 * Asks the server for the definition of a table.
 * Carries no data of its own; the cache and transport implementations extend it.
 */
public class RequestTableInfo implements Serializable {
	/**
	 * Fixed so the serialized form of subclasses keeps a stable superclass descriptor.
	 */
	private static final long serialVersionUID = 1L;
}
