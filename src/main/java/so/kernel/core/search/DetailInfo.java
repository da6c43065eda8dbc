/*
 * Holds descriptive properties of a document, covering its creation, lock, current state and
 * version history, under dotted keys built from the constants. Version data lives under
 * "version.<id>.<field>", and the id list is kept in descending order under "version.ids". A
 * sorted ascending cached copy of that list identifies the first and last version for access
 * checks. A second map marks keys as denied: a key is readable only if neither it nor any dotted
 * prefix of it is denied. Both maps are serialized by hand as key/value runs, each ending with a
 * null key.
 */
package so.kernel.core.search;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import so.kernel.core.notary.Signatures;

public class DetailInfo implements Externalizable {

    private static final long serialVersionUID = -8894623278189687431L;

    public static final String CREATED = "created"; //Date created
    public static final String CURRENT = "current"; //Current status
    public static final String FIRST = "first"; // the first version
    public static final String MIDDLE = "middle"; // the middle version
    public static final String LAST = "last"; // the last version

    public static final String VERSION = "version"; //The versions list
    public static final String ID = "id"; //!< Version id
    public static final String END_DATE = "enddate"; //!< Version end date
    public static final String STATUS = "status"; //!< Version status
    public static final String TRANSACTION = "transaction"; //!< Version transaction
    public static final String USER = "user"; //!< Version end user
    public static final String USER_NAME = "user_name"; //!< Version end user real name
    public static final String VIEW = "view"; //!< Version view
    public static final String IDS = "ids"; //!< Versions ids
    public static final String DATE = "date"; //!< Version date
    public static final String OWNER = "owner"; //!< Version owner
    public static final String AVAILABILITY = "availability"; //!< Version availability
    public static final String MAIL = "mail"; //!< Version owner mail
    public static final String SIGNATURES = "singantures"; //!< Version signature
    public static final String BINDER_NAME = "bindername"; //!< Version binder name occured
    
    /**
     * Composite keys are the group name, a dot and the field, for example "created.date".
     */
    public static final String CREATED_DATE = CREATED + '.' + "date"; //Date created
    public static final String CREATED_USER = CREATED + '.' + "user"; //User who created document
    public static final String CREATED_OWNER = CREATED + '.' + "owner"; //Owner of created document
    public static final String CREATED_USER_NAME = CREATED + '.' + "user_name"; //Real user name who created document

    public static final String LOCKED = "locked";
    public static final String LOCKED_DATE = LOCKED + '.' + "date"; //date locked
    public static final String LOCKED_USER = LOCKED + '.' + "user";
    public static final String LOCKED_USER_NAME = LOCKED + '.' + "user_name";
    public static final String LOCKED_LOCK = LOCKED + '.' + "lock"; //is document locked for reading
    public static final String LOCKED_UNLOCK = LOCKED + '.' + "unlock"; //is document locked for writting

    public static final String CURRENT_DATE = CURRENT + '.' + "date"; //Generic modification date
    public static final String CURRENT_OWNER = CURRENT + '.' + "owner"; //Current owner
    public static final String CURRENT_USER = CURRENT + '.' + "user"; //Last user who modified document
    public static final String CURRENT_USER_NAME = CURRENT + '.' + "user_name"; //Real user name who modified document
    public static final String CURRENT_VERSIONID = CURRENT + '.' + ID; //Current version id
    public static final String CURRENT_END_OPERATION = CURRENT + '.' + "endoperation"; // end operation
    public static final String CURRENT_STATUS = CURRENT + '.' + "status"; //Last document status

    /**
     * Declared transient because writeExternal and readExternal handle the contents themselves.
     * ids is only a cache rebuilt from "version.ids".
     */
    private transient Map<String, Object> properties;
    private transient Map<String, Boolean> accessDenied;
    private transient int[] ids;

    public DetailInfo() {
        properties = new HashMap<String, Object>();
        accessDenied = new HashMap<String, Boolean>();
    }

    /**
     * Inserts versionId into the descending id array unless it is already present, then stores the
     * per-version fields.
     */
    public void addVersion(int versionId, Date endDate, Object status, Object transaction, String endUserName, String endRUserName, String owner, Signatures signs, String binderName) {
        synchronized (properties) {
            StringBuilder sb = new StringBuilder();
            sb.append(VERSION).append('.').append(IDS);
            int[] ids = (int[]) properties.get(sb.toString());
            if (ids == null || ids.length == 0) {
                ids = new int[]{versionId};
            } else {
                boolean replace = false;
                int i;
                // Walks while the new id is not above the current one. For ids [9, 5, 2]: id 5
                // stops at i = 2 with replace true, so nothing is inserted. Id 7 stops at i = 1
                // with replace false, giving [9, 7, 5, 2].
                for (i = 0; i < ids.length && versionId <= ids[i]; i++) {
                    replace = ids[i] == versionId;
                }
                if (!replace) {
                    int _ids[] = new int[ids.length + 1];
                    System.arraycopy(ids, 0, _ids, 0, i);
                    _ids[i] = versionId;
                    if (i < ids.length) {
                        System.arraycopy(ids, i, _ids, i + 1, ids.length - i);
                    }
                    ids = _ids;
                }
            }
            properties.put(sb.toString(), ids);
            // Drops the cached ascending copy under the same monitor getIds uses, so the next read
            // rebuilds it.
            synchronized (this) {
                this.ids = null;
            }
            // Cuts the builder back to "version." and appends the id, so that id 7 yields keys
            // such as "version.7.id" and "version.7.date".
            sb.setLength(VERSION.length() + 1);
            sb.append(versionId).append('.');
            int pos = sb.length();
            sb.append(ID);
            properties.put(sb.toString(), versionId);
            if (endDate != null) {
                sb.setLength(pos);
                sb.append(DATE);
                properties.put(sb.toString(), endDate);
            }
            sb.setLength(pos);
            sb.append(STATUS);
            if (status != null) {
                properties.put(sb.toString(), status);
            } else {
                // A null status is stored as the "<NULL>" marker, so the status key exists for
                // every added version.
                properties.put(sb.toString(), "<NULL>");
            }
            if (transaction != null) {
                sb.setLength(pos);
                sb.append(TRANSACTION);
                properties.put(sb.toString(), transaction);
            }
            if (endUserName != null) {
                sb.setLength(pos);
                sb.append(USER);
                properties.put(sb.toString(), endUserName);
            }
            if (endUserName != null) {
                sb.setLength(pos);
                sb.append(USER_NAME);
                properties.put(sb.toString(), endRUserName);
            }
            if (owner != null) {
                sb.setLength(pos);
                sb.append(OWNER);
                properties.put(sb.toString(), owner);
            }
            if (signs != null) {
                sb.setLength(pos);
                sb.append(SIGNATURES);
                properties.put(sb.toString(), signs);
            }
            // The binder name is stored even when it is null, because this writes the map directly
            // rather than going through put.
            sb.setLength(pos);
            sb.append(BINDER_NAME);
            properties.put(sb.toString(), binderName);
        }
    }

    /**
     * Returns null both for absent keys and for keys denied by checkAccessRight.
     */
    public Object get(String key) {
        if (checkAccessRight(key)) {
            return properties.get(key);
        }
        return null;
    }

    /**
     * A null value removes the key instead of storing null.
     */
    public void put(String key, Object value) {
        if (value != null) {
            properties.put(key, value);
        } else {
            properties.remove(key);
        }
    }

    /**
     * Cached ascending copy of the stored descending list; reset on readExternal and by
     * addVersion. Empty if no version was ever added.
     */
    private synchronized int[] getIds() {
        if (ids != null) {
            return ids;
        }
        int _ids[] = (int[]) properties.get(VERSION + '.' + IDS);
        if (_ids == null) {
            return new int[0];
        }
        ids = new int[_ids.length];
        System.arraycopy(_ids, 0, ids, 0, _ids.length);
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Checks the key, then each shorter dotted prefix. "version.7.status" checks
     * "version.7.status", then "version.7", then "version". A denial at any level gives false. An
     * explicit TRUE on the key does not override a denied prefix.
     */
    public boolean checkAccessRight(String key) {
        Boolean b = accessDenied.get(key);
        if (b != null && b == false) {
            return false;
        }
        int index = key.lastIndexOf('.');
        if (index == -1) {
            return true;
        }
        String str = key.substring(0, index);
        return checkAccessRight(str);
    }

    public Object getVersionInfo(String key, String id) {
        if (checkVersionAccessRight(key, id)) {
            return properties.get(createVersionKey(key, id));
        }
        return null;
    }

    private String createVersionKey(String key, String id) {
        return createName(VERSION, id, key);
    }

    public void putVersionInfo(String key, String id, Object value) {
        put(createVersionKey(key, id), value);
    }

    /**
     * Both key orders, "version.<key>.<id>" and "version.<id>.<key>", must be allowed. If id is
     * the lowest stored id, the "first" forms must be allowed too, and if it is the highest, the
     * "last" forms. With ids {2, 5, 9} and id "2", "version.status.first" and
     * "version.first.status" are also checked.
     */
    public boolean checkVersionAccessRight(String key, String id) {
        boolean rslt
                = checkAccessRight(createName(VERSION, key, id))
                && checkAccessRight(createName(VERSION, id, key));
        if (rslt) {
            int[] ids = getIds();
            if (ids.length > 0 && id.equals(Integer.toString(ids[0]))) {
                rslt = checkAccessRight(createName(VERSION, key, FIRST))
                        && checkAccessRight(createName(VERSION, FIRST, key));
            }
            if (ids.length > 0 && id.equals(Integer.toString(ids[ids.length - 1]))) {
                rslt &= checkAccessRight(createName(VERSION, key, LAST))
                        && checkAccessRight(createName(VERSION, LAST, key));
            }
        }
        return rslt;
    }

    private String createName(String prefix, String name, String suffix) {
        return prefix + '.' + name + '.' + suffix;
    }

    public void accessDenied(String key) {
        accessDenied.put(key, Boolean.FALSE);
    }

    /**
     * Stores TRUE, which no check treats as a denial. It only replaces an earlier denial on this
     * exact key.
     */
    public void accessRight(String key) {
        accessDenied.put(key, Boolean.TRUE);
    }

    /**
     * Expects a Boolean under "locked". A missing value counts as unlocked.
     */
    public boolean isLocked() {
        Boolean val = (Boolean) (properties.get(LOCKED));
        if (val != null) {
            return val.booleanValue();
        }
        return false;
    }

    /**
     * The write order must match readExternal: properties as key/object pairs, a null key, then
     * access entries as key/primitive boolean pairs, then a final null key.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            out.writeObject(entry.getKey());
            out.writeObject(entry.getValue());
        }
        out.writeObject(null);
        for (Map.Entry<String, Boolean> entry : accessDenied.entrySet()) {
            out.writeObject(entry.getKey());
            out.writeBoolean(entry.getValue().booleanValue());
        }
        out.writeObject(null);
    }

    /**
     * Rebuilds both maps from the stream and clears the id cache so it is recomputed from the
     * restored "version.ids".
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        properties = new HashMap<String, Object>();
        String key;
        for (key = (String) in.readObject(); key != null; key = (String) in.readObject()) {
            properties.put(key, in.readObject());
        }
        accessDenied = new HashMap<String, Boolean>();
        for (key = (String) in.readObject(); key != null; key = (String) in.readObject()) {
            accessDenied.put(key, in.readBoolean());
        }
        ids = null;
    }
}
