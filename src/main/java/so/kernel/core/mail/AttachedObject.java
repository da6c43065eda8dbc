package so.kernel.core.mail;

/**
 * Interface for attached objects
 *
 */
public interface AttachedObject {

    /**
     * @return mime type of object
     */
    String getMime();

    /**
     * @return object
     */
    Object getObject();
}
