package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.directory.Attributes;

import so.util.collections.HashSetInt;
import so.kernel.core.db.utl.IteratorInt;

/**
 * W klasie tej zdefiniowane są dane identyfikujące użytkownika
 *
 */
public class UserId implements Serializable {

  /**
   * Serialized form: default fields, then a group count and that many ints; see writeObject.
   */
  private static final long serialVersionUID = 1416955812891704171L;
  /**
   * identyfikator użytkownika
   */
  private Integer id;

  /**
   * nazwa login owa
   *
   */
  private String loginName;

  /**
   * Password
   *
   */
  private String passwd;

  /**
   * grupy użytkownika (stary format serializacji)
   */
  private List<Integer> groups = null;

  /**
   * grupy użytkownika
   */
  final private transient HashSetInt groupsSet = new HashSetInt();

  /**
   * Zdjecie
   */
  private byte[] photoImg;

  /**
   * biometric data
   */
  private UserBiometrics userBiometrics;

  /**
   * whether disconnecting of ULA services has been confirmed
   */
  private boolean ulaDisconnectingConfirmed = false;
  private Attributes attributes;

  /** Used in {@link #isExpirePasswordWarning()} and {@link #setExpirePasswordWarning(boolean)} */
  private boolean expirePasswordWarning = false;

  /**
   * One group, with groupsSet = {0} will be set as default
   */
  public UserId() {
    initGroupsImpl();
  }

  /**
   * Konstruktor kopiujący
   *
   * @param src
   *          kopiowany obiekt
   */
  public UserId(UserId src) {
    // Copies only loginName and the ULA descriptor (as a new descriptor); id, password and groups
    // stay at their defaults, so groups are {0}.
    this();
    loginName = src.loginName;
    if (src.ulaDescriptor != null) {
      ulaDescriptor = new ULADescriptor(src.ulaDescriptor.serviceName, src.ulaDescriptor.servicePassword);
    }
  }

  /**
   * @return the expirePasswordWarning
   */
  public boolean isExpirePasswordWarning() {
    return expirePasswordWarning;
  }

  /**
   * @param expirePasswordWarning
   *          the expirePasswordWarning to set
   */
  public void setExpirePasswordWarning(boolean expirePasswordWarning) {
    this.expirePasswordWarning = expirePasswordWarning;
  }

  /**
   * Setter of ldap attributes of user which logged in using ldap mechanism.
   *
   * @param attrs
   *          a attributes to set.
   */
  public void setAttributes(Attributes attrs) {
    attributes = attrs;
  }

  /**
   * Getter of ldap attributes of user which logged in using ldap mechanism.
   *
   * @return attributes.
   */
  public Attributes getAttributes() {
    return attributes;
  }

  /**
   * One group, with groupsSet = {0} will be set as default
   */
  final protected void initGroupsImpl() {
    // Every user starts in group 0; initGroups brings the set back to just {0}.
    synchronized (groupsSet) {
      groupsSet.clear();
      groupsSet.add(0);
    }
  }

  /**
   * One group, with groupsSet = {0} will be set as default
   *
   */
  public void initGroups() {
    initGroupsImpl();
  }

  /**
   * Pobiera identyfikator użytkownika
   *
   * @return identyfikator użytkownika
   */
  public Integer getId() {
    return id;
  }

  /**
   * Ustawia identyfikator użytkownika
   *
   * @param id
   *          identyfikator użytkownika
   */
  public void setId(int id) {
    setId(Integer.valueOf(id));
  }

  /**
   * Ustawia identyfikator użytkownika
   *
   * @param id
   *          identyfikator użytkownika
   */
  public void setId(Integer id) {
    this.id = id;
  }

  /**
   * Pobiera nazwe login owa użytkownika
   *
   * @return nazwa login owa użytkownika
   */
  public String getLoginName() {
    return loginName;
  }

  /**
   * Ustawia nazwe login owa użytkownika
   *
   * @param loginName
   *          nazwa login owa użytkownika
   */
  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }

  /**
   * Pobiera hasło użytkownika
   *
   * @return hasło użytkownika
   */
  public String getPasswd() {
    return passwd;
  }

  /**
   * Ustawia hasło użytkownika
   *
   * @param passwd
   *          hasło użytkownika
   */
  public void setPasswd(String passwd) {
    this.passwd = passwd;
  }

  /**
   * Tests if this user belong to the specified group.
   *
   * @param groupId
   *          groupId identyfikator grupy do której należy użytkownik.
   * @return czy użytkownik należy do grupy o podanym id
   */
  public boolean belongToGroup(int groupId) {
    return belongToGroup(Integer.valueOf(groupId));
  }

  /**
   * Tests if this user belong to the specified group.
   *
   * @param groupId
   *          groupId identyfikator grupy do której należy użytkownik.
   * @return czy użytkownik należy do grupy o podanym id
   */
  public boolean belongToGroup(Integer groupId) {
    // Reads are not synchronized while add and remove lock groupsSet.
    return groupsSet.contains(groupId);
  }

  /**
   * zwraca grupy do których należy użytkownik
   *
   * @return grupy do których należy użytkownik
   */
  public Enumeration<Integer> groups() {
    // The Enumeration wraps a live iterator over the set, with no lock held.
    final IteratorInt it = groupsSet.iterator();
    return new Enumeration<Integer>() {
      @Override
      public boolean hasMoreElements() {
        return it.hasNext();
      }

      @Override
      public Integer nextElement() {
        return it.next();
      }
    };
  }

  public IteratorInt groupsInt() {
    return groupsSet.iterator();
  }

  /**
   * kopiuje grupy do których należy użytkownik
   *
   * @param v
   *          lista docelowa
   */
  public void groupsCopyTo(List<Integer> v) {

    // The target is cleared first, so it ends up holding exactly this user's groups.
    v.clear();
    final IteratorInt it = groupsSet.iterator();
    while (it.hasNext()) {
      v.add(it.next());
    }
  }

  /**
   * kopiuje grupy do których należy użytkownik
   *
   * @param v
   *          zbiór docelowy
   */
  public void groupsCopyTo(HashSetInt v) {

    v.clear();
    final IteratorInt it = groupsSet.iterator();
    while (it.hasNext()) {
      v.add(it.next());
    }
  }

  public int[] groupsToArray() {
    return groupsSet.toArray();
  }

  /**
   * Adds the specified group
   *
   * @param groupId
   *          groupId identyfikator grupy w której użytkownik ma być.
   */
  public void addToGroup(int groupId) {
    synchronized (groupsSet) {
      groupsSet.add(groupId);
    }
  }

  /**
   * Adds the specified group
   *
   * @param groupId
   *          groupId identyfikator grupy w której użytkownik ma być.
   */
  public void addToGroup(Integer groupId) {
    addToGroup(groupId.intValue());
  }

  /**
   * Removes the specified group
   *
   * @param groupId
   *          groupId identyfikator grupy z której użytkownik ma być usunięty.
   */
  public void removeFromGroup(int groupId) {
    synchronized (groupsSet) {
      groupsSet.remove(groupId);
    }
  }

  /**
   * Removes the specified group
   *
   * @param groupId
   *          groupId identyfikator grupy z której użytkownik ma być usunięty.
   */
  public void removeFromGroup(Integer groupId) {
    removeFromGroup(groupId.intValue());
  }

  /**
   * zdjęcie użytkownika
   *
   * @return the photo of the user or null when user has no photo
   */
  public byte[] getUserPhoto() {
    // Copies are made both ways so callers cannot change the stored photo.
    return photoImg != null ? photoImg.clone() : null;
  }

  /**
   * zdjęcie użytkownika
   *
   * @param photoImg
   *          the image of the user
   */
  public void setUserPhoto(byte[] photoImg) {
    this.photoImg = photoImg != null ? photoImg.clone() : null;
  }

  /**
   * sets biometric data for this user
   *
   * @param userBiometrics
   *          the user biometrics info
   */
  public void setUserBiometrics(UserBiometrics userBiometrics) {
    this.userBiometrics = userBiometrics;
  }

  /**
   * returns the biometric data for this user
   *
   * @return the biometrics info for this user
   */
  public UserBiometrics getUserBiometrics() {
    return userBiometrics;
  }

  @Override
  public String toString() {
    // The output leaves the password out; its field stays empty, followed by an empty field before
    // the groups.
    return new StringBuilder("UserId [").append(id).append(",").append(loginName).append(",").append(",").append(",").append(
        groupsSet).append("]").toString();
  }

  //ULA related parts
  private ULADescriptor ulaDescriptor = null;

  public void setULADescriptior(ULADescriptor desc) {
    ulaDescriptor = desc;
  }

  public ULADescriptor getULADescriptor() {
    return ulaDescriptor;
  }

  public boolean isULA() {
    return ulaDescriptor != null;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Groups are written after the default fields as a count followed by the ints; readObject
    // reads them back in the same order.
    out.defaultWriteObject();
    int[] array = groupsSet.toArray();
    out.writeInt(array.length);
    for (int a : array) {
      out.writeInt(a);
    }
  }

  /**
   * The <code>readObject</code> method supports sterialization of object in old
   * version, when fields <code>groups</code> was serialize. Now
   * <code>groupsSet</code> field holds <code>HashSetInt</code> object, which is
   * transient and if file stream does not contain data for that field
   * will be empty which leads to bad serialization of user id.
   *
   * @param in
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      in.defaultReadObject();
      List<Integer> v = null;
      //If serialized object is old object with groups data 
      if (groups != null) {
        v = groups;
        groups = null;
      }

      //Give access to groupsSet field
      Field fld = UserId.class.getDeclaredField("groupsSet");
      fld.setAccessible(true);
      fld.set(this, new HashSetInt());

      // Reads the field only after the reflective set, so it holds the new set.
      HashSetInt g = groupsSet;
      if (v != null) {
        //Fill gropusSet with data from groups vector
        for (Integer a : v) {
          g.add(a);
        }
      } else {
        //Add data from file stream 
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
          g.add(in.readInt());
        }
      }
    } catch (final NoSuchFieldException ex) {
      // Reflection failures are logged and not rethrown, so the object may be left with a null
      // groupsSet.
      Logger.getLogger(UserId.class.getName()).log(Level.SEVERE, null, ex);
    } catch (final SecurityException ex) {
      Logger.getLogger(UserId.class.getName()).log(Level.SEVERE, null, ex);
    } catch (final IllegalArgumentException ex) {
      Logger.getLogger(UserId.class.getName()).log(Level.SEVERE, null, ex);
    } catch (final IllegalAccessException ex) {
      Logger.getLogger(UserId.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public static class ULADescriptor implements Serializable {

    private static final long serialVersionUID = -7981089951593262784L;
    private String serviceName;
    private String servicePassword;

    public ULADescriptor(String serviceName, String servicePassword) {
      this.serviceName = serviceName;
      this.servicePassword = servicePassword;
    }

    public String getServiceName() {
      return serviceName;
    }

    public String getServicePassword() {
      return servicePassword;
    }

    public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
    }

    public void setServicePassword(String servicePassword) {
      this.servicePassword = servicePassword;
    }
  }

  public void confirmULADisconnecting() {
    ulaDisconnectingConfirmed = true;
  }

  public boolean isULADisconnectingConfirmed() {
    return ulaDisconnectingConfirmed;
  }

  @Override
  public int hashCode() {
    if (id == null) {
      // Users with no id all share this fixed hash; otherwise the id is XORed with the same
      // constant.
      return 0x12345678;
    }
    return id ^ 0x12345678;
  }
  private static final ThreadLocal<Boolean> entered = new ThreadLocal<>();

  /**
   * Equal to another UserId with the same id (or both null), or to a Number equal to the id.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (o instanceof UserId) {
      UserId other = (UserId) o;
      Integer tid = getId();
      Integer oid = other.getId();
      return (tid == null && oid == null) || (tid != null && tid.equals(oid));
    } else if (o instanceof Number) {
      Integer tid = getId();
      return tid != null && tid.equals(o);
    } else {
      // For other types it asks o.equals(this); the thread-local flag stops endless recursion when
      // o also hands back.
      if (entered.get() != null) {
        return false;
      }
      entered.set(Boolean.TRUE);
      try {
        return o.equals(this);
      } finally {
        entered.set(null);
      }
    }
  }

}
