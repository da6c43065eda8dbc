/*
 * Holds a user's numeric id, user name, full name and server id; equality is defined by the user
 * id plus the server id. The user id is fixed at construction. The other fields change only
 * through a UserInfoAccessor handed out by the package-private getAccessor, so the public surface
 * of the class itself only reads.
 */
package so.kernel.core.notary;

import java.math.BigInteger;

/**
 * User information stored in signature.
 */
public class UserInfo extends Info
{
    private static final long serialVersionUID = -2016885387258270050L;
    
    private String userName;
    private String fullName;
    private final int userId;
    private BigInteger serverId;
    
    public UserInfo(int userId, String userName, String fullName, BigInteger serverId)
    {
        this.userId = userId;
        this.userName = userName;
        this.fullName = fullName;
        this.serverId = serverId;
    }
    
    public int getUserId()
    {
        return userId;
    }
    
    public String getUserName()
    {
        return userName;
    }
    
    public String getFullName()
    {
        return fullName;
    }
    
	public BigInteger getServerId()
    {
        return serverId;
    }
   
    @Override
	public boolean equals(Object obj)
    {
        boolean rval = false;
        if (obj instanceof UserInfo)
        {
            UserInfo other = (UserInfo)obj;
            // Equal only when the user ids match and both server ids are non-null and equal; a
            // null server id on either side gives false.
            rval = (userId == other.userId && serverId != null && other.serverId != null && serverId.equals(other.serverId));
        }
        return rval;
    }
   
    @Override
	public int hashCode()
    {
        // The user id is mixed with a fixed constant and, when present, the server id's hash.
        // Objects that are equal share both values and therefore hash alike.
        int rval = userId ^ 0x77665544;
        if (serverId != null) rval ^= serverId.hashCode();
        return rval;
    }
    
    UserInfoAccessor getAccessor()
    {
        return new UserInfoAccessor();
    }
    
    /**
     * Mutator bound to one UserInfo, whose getters show changes made through it. The user id stays
     * read-only here as well.
     */
    public class UserInfoAccessor
    {
        public int getUserId()
        {
            return UserInfo.this.userId;
        }
        
        public void setUserName(String userName)
        {
            UserInfo.this.userName = userName;
        }
        
        public void setFullName(String fullName)
        {
            UserInfo.this.fullName = fullName;
        }
        
        public void setServerId(BigInteger serverId)
        {
            UserInfo.this.serverId = serverId;
        }
    }
}
