package so.kernel.core.ht;

import java.io.Serializable;
import java.util.Properties;

/**
 * Response from historical server.
 */
public class HTResponse implements Serializable {
    /** History table object id for client. */
    private final int htId;

    /** Substitution properties */
    private Properties substitute;

    /** Hash code for data. */
    private byte[] hash;

    /** Data is correct. */
    private Boolean dataOk;

    /** WildCard object */
    private Object wildCard;

    /** Real date interval for request. Using for caching on client. */
    private DateInterval interval;

    /**
     * Only the id is set; every other field stays null.
     */
    public HTResponse(int htId) {
	this.htId = htId;
    }

    public HTResponse(int htId, Boolean dataOk) {
	this.htId = htId;
	this.dataOk = dataOk;
    }

    public HTResponse(int htId, Properties substitute) {
	this.htId = htId;
	this.substitute = substitute;
    }

    public HTResponse(int htId, byte[] hash) {
	this.htId = htId;
	// The array is copied so later changes by the caller do not alter the hash kept in this
	// response; a null hash stays null.
	this.hash = hash != null ? hash.clone() : null;
    }

    public HTResponse(int htId, Properties substitute, byte[] hash) {
	this.htId = htId;
	this.substitute = substitute;
	this.hash = hash != null ? hash.clone() : null;
    }

    /**
     * It is post request.
     * @param htId Id of history table object
     * @param interval Interval
     * @param hash Hash code of data on the interval.
     */
    public HTResponse(int htId, DateInterval interval, byte[] hash, Object wildCard) {
	this.htId = htId;
	this.interval = interval;
	this.hash = hash != null ? hash.clone() : null;
	this.wildCard = wildCard;
    }

    public int getId() {
	return htId;
    }

    public Properties getSubstitute() {
	return substitute;
    }

    public byte[] getHash() {
	// A copy is returned so callers cannot change the stored hash through the result.
	return hash != null ? hash.clone() : null;
    }

    /**
     * This returns the dataOk flag; it is null unless the (int, Boolean) constructor was used.
     */
    public Boolean getHashCorrect() {
	return dataOk;
    }

    public Object getWildCard() {
	return wildCard;
    }

    public DateInterval getInterval() {
	return interval;
    }

    private static final long serialVersionUID = -2603873508859830832L;
}
