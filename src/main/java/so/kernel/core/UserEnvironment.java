/*
 * Wraps a UserId as a mostly read-only view and adds a per-instance environment id and a privately
 * copied wildCard byte array. Identity, login, password, photo, biometrics, attributes and group
 * queries are forwarded to the wrapped UserId. Most setters and group mutators throw
 * UnsupportedOperationException instead. hashCode and equals also go to the wrapped user, so two
 * environments of the same user compare equal even though their envIds differ.
 */
package so.kernel.core;

import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.naming.directory.Attributes;

import so.util.collections.HashSetInt;
import so.kernel.core.db.utl.IteratorInt;

/**
 * This class implements user environment object
 *
 */
public class UserEnvironment extends UserId {

  private static final long serialVersionUID = 1389023892212234975L;
  /**
   * Environment identifiers generator
   */
  private static long nextId = new Random().nextLong();
  /**
   * UserId object associated with this environment
   */
  private final UserId userId;
  /**
   * Taken from the shared static counter, which starts at a random long and wraps on overflow:
   * Long.MAX_VALUE is followed by Long.MIN_VALUE.
   */
  private final long envId;
  /**
   * Guarded by this. It is read and written only through copies, so no caller ever holds the
   * stored array.
   */
  private byte[] wildCard;

  /**
   * Constructor
   *
   * @param userId
   *          UserId object associated with this environment
   */
  public UserEnvironment(UserId userId) {
    this.userId = userId;
    // Locking on the class object makes the read-increment-write of the static counter atomic
    // across all instances, so concurrent constructors get distinct ids. A per-instance lock would
    // not do this.
    synchronized (UserEnvironment.class) {
      this.envId = nextId++;
    }
  }

  //////////////// DELEGATE METHODS

  @Override
  public boolean isExpirePasswordWarning() {
    return userId.isExpirePasswordWarning();
  }

  /**
   * @param expirePasswordWarning
   *          the expirePasswordWarning to set
   */
  @Override
  public void setExpirePasswordWarning(boolean expirePasswordWarning) {
    // Changes to user data are rejected rather than forwarded, so the wrapped UserId cannot be
    // altered through this environment.
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.setExpirePasswordWarning()");
  }

  @Override
  public Attributes getAttributes() {
    return userId.getAttributes();
  }

  @Override
  public void setAttributes(Attributes attrs) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.setAttributes(Attributes)");
  }

  @Override
  public byte[] getUserPhoto() {
    return userId.getUserPhoto();
  }

  @Override
  public void setUserPhoto(byte[] photoImg) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.setUserPhoto(byte[])");
  }

  @Override
  public UserBiometrics getUserBiometrics() {
    return userId.getUserBiometrics();
  }

  @Override
  public void setUserBiometrics(UserBiometrics userBiometrics) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.setUserBiometrics(UserBiometrics)");
  }

  /**
   * This method returns a copy of "wildCard" definition
   *
   * @return A array that defines the object wildCard
   */
  public byte[] getWildCard() {
    byte[] rval = null;

    // The copy is made under the lock, so a concurrent setWildCard cannot swap the array partway
    // through. A null field yields null.
    synchronized (this) {
      if (wildCard != null) {
        rval = new byte[wildCard.length];
        System.arraycopy(wildCard, 0, rval, 0, wildCard.length);
      }
    }
    return rval;
  }

  /**
   * This method sets a copy of "wildCard" definition
   *
   * @param wildCard
   *          byte array with definition of the object wildCard
   */
  public void setWildCard(byte[] wildCard) {
    byte[] b = null;

    // The copy is taken before locking, so later changes to the caller's array never reach the
    // stored value. The lock covers only the reference swap.
    if (wildCard != null) {
      b = new byte[wildCard.length];
      System.arraycopy(wildCard, 0, b, 0, wildCard.length);
    }

    synchronized (this) {
      this.wildCard = b;
    }

  }

  /**
   * Gets environment identifier
   *
   * @return environment identifier
   */
  public long getEnvId() {
    return envId;
  }

  @Override
  public void initGroups() {
    // Resetting groups is refused. The group answers below come from the wrapped UserId, not from
    // the set this object inherits.
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.initGroups()");
  }

  @Override
  public Integer getId() {
    return userId.getId();
  }

  @Override
  public void setId(Integer id) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.setId(Integer)");
  }

  @Override
  public String getLoginName() {
    return userId.getLoginName();
  }

  @Override
  public void setLoginName(String loginName) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.setLoginName(String)");
  }

  @Override
  public String getPasswd() {
    return userId.getPasswd();
  }

  @Override
  public void setPasswd(String passwd) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.setPasswd(String)");
  }

  @Override
  public boolean belongToGroup(Integer groupId) {
    return userId.belongToGroup(groupId);
  }

  @Override
  public boolean belongToGroup(int groupId) {
    return userId.belongToGroup(groupId);
  }

  @Override
  public void groupsCopyTo(List<Integer> v) {
    userId.groupsCopyTo(v);
  }

  @Override
  public void groupsCopyTo(HashSetInt v) {
    userId.groupsCopyTo(v);
  }

  @Override
  public Enumeration<Integer> groups() {
    return userId.groups();
  }

  @Override
  public IteratorInt groupsInt() {
    return userId.groupsInt();
  }

  @Override
  public int[] groupsToArray() {
    return userId.groupsToArray();
  }

  @Override
  public void addToGroup(Integer groupId) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.addToGroup(Integer)");
  }

  @Override
  public void addToGroup(int groupId) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.addToGroup(int)");
  }

  @Override
  public void removeFromGroup(Integer groupId) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.removeFromGroup(Integer)");
  }

  @Override
  public void removeFromGroup(int groupId) {
    throw new UnsupportedOperationException("You cannot invoke method UserEnvironment.removeFromGroup(int)");
  }

  @Override
  public void setULADescriptior(ULADescriptor desc) {
    // Unlike the other setters, this one is forwarded. It changes the wrapped UserId and is seen
    // by every environment built on that same UserId.
    userId.setULADescriptior(desc);
  }

  @Override
  public ULADescriptor getULADescriptor() {
    return userId.getULADescriptor();
  }

  @Override
  public boolean isULA() {
    return userId.isULA();
  }

  @Override
  public int hashCode() {
    // Uses the wrapped user's hash, which depends only on its id, so it stays consistent with the
    // forwarded equals.
    return userId.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // UserId.equals returns true for another UserId or environment with the same id, or for an
    // Integer of that value. envId and wildCard are not compared.
    return userId.equals(o);
  }
}
