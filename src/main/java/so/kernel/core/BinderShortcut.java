package so.kernel.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.ldap.Rdn;
import javax.swing.ImageIcon;

import so.kernel.Global;
import so.kernel.Util;
import so.kernel.core.persistence.ComparisonType;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.util.collections.HashSetInt;
import so.kernel.core.db.utl.IteratorInt;

/**
 * Shortcut of a binder: its name, classes, keys, icon and description,
 * together with its place in the folder tree and its access rights.
 */
public class BinderShortcut
															extends DataSet
{
	private static ImageIcon	DEFAULT_DOCUMENT_ICON	= null;
	private static ImageIcon	DEFAULT_FOLDER_ICON		= null;
	private static Method		mGetIcon							= null;

	/**
	 * On a client, the icon classes are loaded by reflection. If the skin hook is missing the
	 * process exits with code 601; any other failure leaves the icons null.
	 */
	static
	{
		if( Global.isClient() )
		{
			try
			{
				Class<?> skinHook = null;
				try
				{
					skinHook = Class.forName( "so.kernel.client.skin.DefaultSkinHook" );
				}
				catch( final ClassNotFoundException e )
				{
					Logger.getLogger( BinderShortcut.class.getName() ).log( Level.SEVERE, "BinderShortcut: not a client? Skin.jar is missing or not accessible, aborting the program!" );
					System.exit( 601 );
				}
				catch( final NoSuchMethodError e )
				{
					Logger.getLogger( BinderShortcut.class.getName() ).log( Level.SEVERE, "BinderShortcut: not a client? Wrong version of KSwing, aborting the program!" );
					System.exit( 601 );
				}
				final Class<?> clazz = Class.forName( "so.swing.IconResourcer" );
				mGetIcon = clazz.getDeclaredMethod( "getIcon", String.class, Class.class );

				final Field mDocumentTitle = clazz.getDeclaredField( "DOCUMENT_TITLE" );
				final Field mFolderTitle = clazz.getDeclaredField( "FOLDER_TITLE" );

				final Object[] args = new Object[2];
				args[1] = skinHook;

				args[0] = mDocumentTitle.get( null );
				DEFAULT_DOCUMENT_ICON = (ImageIcon)mGetIcon.invoke( null, args );
				args[0] = mFolderTitle.get( null );
				DEFAULT_FOLDER_ICON = (ImageIcon)mGetIcon.invoke( null, args );

				// Replaced with the three-argument overload that getIcon calls with a fallback
				// icon.
				mGetIcon = clazz.getDeclaredMethod( "getIcon", String.class, Class.class, ImageIcon.class );
			}
			catch( final Throwable e )
			{
				// icons are optional, the defaults stay as they are
			}
		}
	}


	/**
	 * A null array gives an empty "keys" set, which isTemplate reports as a template.
	 */
	private static DataSet arrayToDataSet( final Object name, final DocumentKey[] keys )
	{
		final DataSet ds = new DataSet( "keys" );
		if( keys != null )
			for( int i = 0; i < keys.length; i++ )
			{
				ds.addData( new DataField( keys[i].key, keys[i].value ) );
			}
		return ds;
	}

	private static final long	serialVersionUID			= -7872830327633766736L;

	private int								shortcutId						= 0;
	private int								parentFolderId				= 0;

	private BinderShortcut		parentFolder					= null;
	/**
	 * Declared as Object so older serialized forms holding a List can still be read; readObject
	 * always converts it to a HashSetInt.
	 */
	private Object						accesses							= new HashSetInt();
	private String						idSSP							= null;
	private boolean						isFolder							= false;

	private Map<String, String> properties					= new HashMap<String, String>();

	private Operations				ops;

	private static final int	BS_DESKTOP_VERSION		= 2;


	public BinderShortcut()
	{
		super( "" );
	}


	public BinderShortcut( final String name, final Object binderName, final String binderClass, final String clientBinderClass, final String visualBinderClass, final DataSet keys, final String icon,
			final String description )
	{

		super( name );
		// Precondition: the keys set must be named "keys", because getKeys looks it up by that
		// name.
		Util._assert( keys.getName().equals( "keys" ), "DataSet needs to be of keys type." );

		addData( new DataField( "binderName", binderName ) );
		addData( new DataField( "binderClass", binderClass ) );
		addData( new DataField( "clientBinderClass", clientBinderClass ) );
		addData( new DataField( "visualBinderClass", visualBinderClass ) );
		addData( keys );
		addData( new DataField( "icon", icon ) );
		addData( new DataField( "description", description ) );
	}


	public BinderShortcut( final String name, final Object binderName, final String binderClass, final String clientBinderClass, final String visualBinderClass, final DocumentKey[] keys,
			final String icon, final String description )
	{

		this( name, binderName, binderClass, clientBinderClass, visualBinderClass, arrayToDataSet( "keys", keys ), icon, description );
	}


	public BinderShortcut( final String name, final Object binderName, final String binderClass, final String clientBinderClass, final String visualBinderClass, final DataSet keys, final String icon,
			final String description, final int shortcutId, final int parentFolderId )
	{
		this( name, binderName, binderClass, clientBinderClass, visualBinderClass, keys, icon, description );
		this.parentFolderId = parentFolderId;
		this.shortcutId = shortcutId;
	}


	public BinderShortcut( final String name, final Object binderName, final String binderClass, final String clientBinderClass, final String visualBinderClass, final DocumentKey[] keys,
			final String icon, final String description, final int shortcutId, final int parentFolderId )
	{
		this( name, binderName, binderClass, clientBinderClass, visualBinderClass, arrayToDataSet( "keys", keys ), icon, description );
		this.parentFolderId = parentFolderId;
		this.shortcutId = shortcutId;
	}


	private HashSetInt getAccessesFld()
	{
		return (HashSetInt)accesses;
	}


	/**
	 * Name of a binder in the DLE, which value should be save under "binderName" attribute. If there is no such attribute,
	 * should return null.
	 *
	 * @return
	 */
	public Object getBinderName()
	{
		return getValue( "binderName" );
	}


	/**
	 * Name of the server Java class of a binder in the DLE, which value should be
	 * save under "binderClass" attribute. It's value should be fully qualified class
	 * name
	 * of the server Java class. If there is no such attribute, the method should
	 * return
	 * null.
	 */
	public String getBinderClassName()
	{
		return (String)getValue( "binderClass" );
	}


	/**
	 * Name of the client Java class of a binder in the DLE, which value should be
	 * saved under "clientBinderClass" attribute. It's value should be fully
	 * qualified class
	 * name of the client Java class. If there is no such attribute, the method
	 * should
	 * return null.
	 */
	public String getClientBinderClassName()
	{
		return (String)getValue( "clientBinderClass" );
	}


	/**
	 * Name of the visual Java class of a binder in the DLE, which value should be
	 * saved undel "visualBinderClass" attribute. It's value should be fully
	 * qualified
	 * class name of the visual Java class. If there is no such attribute, the
	 * method
	 * should return null.
	 */
	public String getVisualBinderClassName()
	{
		return (String)getValue( "visualBinderClass" );
	}


	/**
	 * Server Java class of a binder, named by the "binderClass" attribute.
	 * It has to extend {@link Binder}. If the class cannot be loaded, the
	 * method returns null.
	 *
	 * @return the class of the server class
	 */
	@SuppressWarnings( "unchecked" )
	public Class<? extends Binder> getBinderClass()
	{
		final String className = (String)getValue( "binderClass" );
		try
		{
			final Class<?> binderClass = Class.forName( className );
			Class<?> superClass = binderClass.getSuperclass();
			while( superClass != null && !superClass.equals( Binder.class ) )
			{
				superClass = superClass.getSuperclass();
			}
			Util._assert( superClass != null, "The super class of " + binderClass.getName() + " is not a class " + Binder.class.getName() + "." );
			return (Class<? extends Binder>)binderClass;
		}
		catch( final ClassNotFoundException ex )
		{
			Logger.getLogger( BinderShortcut.class.getName() ).log( Level.FINEST, null, ex );
		}
		catch( final ExceptionInInitializerError ex )
		{
			Logger.getLogger( BinderShortcut.class.getName() ).log( Level.FINEST, null, ex.getException() );
		}
		catch( final LinkageError ex )
		{
			Logger.getLogger( BinderShortcut.class.getName() ).log( Level.FINEST, null, ex );
		}
		return null;
	}


	/**
	 * Client Java class of a binder, named by the "clientBinderClass" attribute.
	 * It has to extend so.kernel.client.ClientBinder. If the class cannot be
	 * loaded, the method returns null.
	 *
	 * @return
	 *
	 */
	public Class<?> getClientBinderClass()
	{
		final String className = (String)getValue( "clientBinderClass" );
		try
		{
			final Class<?> clientBinderClass = Class.forName( className );
			Class<?> superClass = clientBinderClass.getSuperclass();
			while( superClass != null && !superClass.getName().equals( "so.kernel.client.ClientBinder" ) )
			{
				superClass = superClass.getSuperclass();
			}
			Util._assert( superClass != null, "The super class of " + clientBinderClass.getName() + " is not a class so.kernel.client.ClientBinder." );
			return clientBinderClass;
		}
		catch( final ClassNotFoundException ex )
		{
			Logger.getLogger( BinderShortcut.class.getName() ).log( Level.INFO, "Cannot find the following class defined in DLE: {0}", className );
		}
		catch( final ExceptionInInitializerError ex )
		{
			Logger.getLogger( BinderShortcut.class.getName() ).log( Level.FINEST, null, ex.getException() );
		}
		catch( final LinkageError ex )
		{
			Logger.getLogger( BinderShortcut.class.getName() ).log( Level.FINEST, null, ex );
		}
		return null;
	}


	/**
	 * Visual Java class of a binder, named by the "visualBinderClass" attribute.
	 * It has to extend so.kernel.client.VisualBinder. If the class cannot be
	 * loaded, the method returns null.
	 *
	 * @return
	 */
	public Class<?> getVisualBinderClass()
	{
		final String className = (String)getValue( "visualBinderClass" );
		if( className == null )
			return null;
		try
		{
			final Class<?> visualBinderClass = Class.forName( className );
			Class<?> superClass = visualBinderClass.getSuperclass();
			while( superClass != null && !superClass.getName().equals( "so.kernel.client.VisualBinder" ) )
			{
				superClass = superClass.getSuperclass();
			}
			Util._assert( superClass != null, "The super class of " + visualBinderClass.getName() + " is not a class so.kernel.client.VisualBinder." );
			return visualBinderClass;
		}
		catch( final ClassNotFoundException ex )
		{
			Logger.getLogger( BinderShortcut.class.getName() ).log( Level.FINEST, null, ex );
		}
		catch( final ExceptionInInitializerError ex )
		{
			Logger.getLogger( BinderShortcut.class.getName() ).log( Level.FINEST, null, ex.getException() );
		}
		catch( final LinkageError ex )
		{
			Logger.getLogger( BinderShortcut.class.getName() ).log( Level.FINEST, null, ex );
		}
		return null;
	}


	/**
	 * Key data container of the binder.
	 *
	 * @return
	 */
	public DataSet getKeys()
	{
		return (DataSet)getData( "keys" );
	}


	/**
	 * Loads the icon named by the "icon" attribute.
	 *
	 * @return the icon of the shortcut, or the default document or folder icon
	 */
	public ImageIcon getIcon()
	{
		final String url = (String)getValue( "icon" );

		final Class<?> clazz = getVisualBinderClass();
		ImageIcon defaultIcon = DEFAULT_DOCUMENT_ICON;
		if( isFolder() )
		{
			defaultIcon = DEFAULT_FOLDER_ICON;
		}
		if( mGetIcon != null )
		{
			try
			{
				return (ImageIcon)mGetIcon.invoke( null, url, clazz, defaultIcon );
			}
			catch( final InvocationTargetException ex )
			{
				Logger.getLogger( BinderShortcut.class.getName() ).log( Level.SEVERE, null, ex.getTargetException() );
			}
			catch( final Throwable ex )
			{
				Logger.getLogger( BinderShortcut.class.getName() ).log( Level.SEVERE, null, ex );
			}
			return defaultIcon;
		}

		return defaultIcon;
	}


	public String getIconURL()
	{
		return (String)getValue( "icon" );
	}


	/**
	 * returns normal data container with saved attribute "description"
	 *
	 * @return long description of the shortcut (kernel)
	 */
	public String getDescription()
	{
		return (String)getValue( "description" );
	}


	/**
	 * Sets the value of the attribute "description".
	 *
	 * @param value long description of the shortcut (kernel)
	 */
	public void setDescription( final String value )
	{
		final Data d = getData( "description" );
		d.tryToSetContent( value );
	}


	/**
	 *
	 * @return true if keys is empty
	 */
	public boolean isTemplate()
	{
		final DataSet keys = getKeys();
		return keys == null || keys.size() == 0;
	}


	/**
	 * A VisualBinderShortcut argument is asked to do the comparison, so its own equals decides the
	 * result.
	 */
	@Override
	public boolean equals( final Object obj )
	{
		if( obj == null )
		{
			return false;
		}
		final Class<?> c = obj.getClass();
		if( c.getName().equals( "so.kernel.client.VisualBinderShortcut" ) )
			return obj.equals( this );
		return super.equals( obj );
	}


	/**
	 * Uses only shortcutId, so equal objects must share that id.
	 */
	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 59 * hash + shortcutId;
		return hash;
	}


	/**
	 * Copies fields that the DataSet clone does not carry. The accesses set is cloned so the
	 * copies stay independent; parentFolder, isFolder, properties and ops are not copied.
	 */
	@Override
	protected Object clone( final boolean links )
	{
		final Object obj = super.clone( links );
		final BinderShortcut sc = (BinderShortcut)obj;
		sc.shortcutId = shortcutId;
		sc.parentFolderId = parentFolderId;
		sc.accesses = (HashSetInt)getAccessesFld().clone();
		sc.idSSP = idSSP;
		return obj;
	}


	/**
	 *
	 * @return the id of the shortcut
	 */
	public int getShortcutId()
	{
		return shortcutId;
	}


	/**
	 *
	 * @return the id of the parent folder of the shortcut
	 */
	public int getParentFolderId()
	{
		return parentFolderId;
	}


	public boolean checkAccessRight( final int operationId )
	{
		return ClientBinderInfo.checkAccessRight( this, operationId );
	}


	public void setAccesses( final List<Integer> accesses )
	{
		final HashSetInt set = new HashSetInt();
		if( accesses != null )
			for( final Integer accesse : accesses )
				set.add( accesse );
		setAccesses( set );
	}


	/**
	 * A null set is stored as an empty one, so getAccessesFld never returns null after this.
	 */
	public void setAccesses( final HashSetInt accesses )
	{
		this.accesses = accesses == null ? new HashSetInt() : accesses;
	}


	public List<Integer> getAccesses()
	{
		if( accesses == null )
			return null;
		final List<Integer> v = new ArrayList<Integer>();

		for( final IteratorInt it = getAccessesFld().iterator(); it.hasNext(); )
			v.add( it.next() );
		return v;
	}


	/**
	 * Returns the live set; changes to it alter this shortcut's rights.
	 */
	public HashSetInt getAccessesSet()
	{
		return getAccessesFld();
	}


	public void setSSP( final String idSSP )
	{
		this.idSSP = idSSP;
	}


	public String getSSP()
	{
		return idSSP;
	}


	/**
	 * Gets a copy of the parent folder of this shortcut, or null if it is not set.
	 */
	public BinderShortcut getParentFolder()
	{
		if( parentFolder != null )
			return (BinderShortcut)parentFolder.clone();
		else
			return null;
	}


	/**
	 * Sets the parent folder of this shortcut. It can be set only once and has to
	 * match the parent folder id.
	 *
	 * @param parentFolder
	 */
	public synchronized void setParentFolder( final BinderShortcut parentFolder )
	{
		// Setting the same parent again does nothing. Otherwise it may be set only once, and its
		// id must equal parentFolderId.
		if( parentFolder == this.parentFolder )
			return;

		Util._assert( this.parentFolder == null && parentFolder.getShortcutId() == parentFolderId, "Already set parent folder! " + shortcutId + " , " + parentFolderId + " , "
				+ parentFolder.getShortcutId() );
		this.parentFolder = parentFolder;
	}


	public boolean isFolder()
	{
		return isFolder;
	}


	public void setFolder( final boolean isFolder )
	{
		this.isFolder = isFolder;
	}


	public void setProperty( final String property, final String value )
	{
		properties.put( property, value );
	}


	public void setOperations( final Operations ops )
	{
		this.ops = ops;
	}


	public Operations getOperationsInternal()
	{
		return ops;
	}


	/**
	 * Without cached operations, looks them up through JNDI each time and does not cache the
	 * result. The binder name is escaped with Rdn so quotes and commas cannot break the name.
	 * Returns null if the lookup fails.
	 */
	public Operations getOperations()
	{
		if( ops == null )
		{
			try
			{
				final Context ctx = new InitialContext();
				final Object o = ctx.lookup( "so:/action=getValidOperations,binderName=\"" + Rdn.escapeValue( getBinderName() ) + "\"" );
				if( o instanceof Operations )
				{
					return (Operations)o;
				}
			}
			catch( final NamingException ex )
			{
				ex.printStackTrace();
			}
		}
		return ops;
	}


	public String getProperty( final String property )
	{
		return properties == null ? null : properties.get( property );
	}


	@Override
	public void print( final StringBuilder sb, final int tab )
	{
		super.print( sb, tab );
		printProp( sb, tab, "accesses", accesses );
		printProp( sb, tab, "isFolder", isFolder );
		printProp( sb, tab, "parentFolderId", parentFolderId );
		printProp( sb, tab, "shortcutId", shortcutId );
	}


	@Override
	public void saveDesktop( final DesktopOutputStream sos ) throws IOException
	{
		super.saveDesktop( sos );
		// Version 2 writes accesses as a count followed by ints; loadDesktop branches on this
		// number.
		sos.setVersion( BinderShortcut.class, BS_DESKTOP_VERSION );

		if( accesses == null )
			sos.writeInt( 0 );
		else
		{
			int len = ( (HashSetInt)accesses ).size();
			sos.writeInt( len );
			for( final IteratorInt it = getAccessesFld().iterator(); it.hasNext(); )
			{
				sos.writeInt( it.next() );
				len--;
			}
			// The count written must equal the ints written, or the reader would be out of step.
			if( len != 0 )
			{
				throw new IOException( "During write object the object is changing" );
			}
		}
		// Field order here must match loadDesktop exactly.
		sos.writeObject( parentFolder );
		sos.writeInt( shortcutId );
		sos.writeInt( parentFolderId );
		sos.writeObject( idSSP );
		sos.writeBoolean( isFolder );
		sos.writeObject( properties );
	}


	@SuppressWarnings( "unchecked" )
	@Override
	public void loadDesktop( final DesktopInputStream sis ) throws IOException, ClassNotFoundException
	{
		super.loadDesktop( sis );
		sis.setCurrentClassVersion( BinderShortcut.class, BS_DESKTOP_VERSION );

		// Versions below 1 stored properties as a Properties object; versions below 2 stored
		// accesses as a List.
		final boolean nversion1 = sis.checkVersion( BinderShortcut.class, 1, ComparisonType.GE );
		final boolean nversion2 = sis.checkVersion( BinderShortcut.class, 2, ComparisonType.GE );
		if( !nversion2 )
		{
			// older versions stored the accesses as a list
			final List<?> v = (List<?>)sis.readObject();
			final HashSetInt lAccesses = new HashSetInt();
			accesses = lAccesses;
			for( final Object o : v )
				lAccesses.add( ( (Integer)o ).intValue() );
		}
		else
		{
			final int len = sis.readInt();
			final HashSetInt lAccesses = new HashSetInt();
			accesses = lAccesses;
			for( int i = 0; i < len; i++ )
				lAccesses.add( sis.readInt() );
		}

		parentFolder = (BinderShortcut)sis.readObject();
		shortcutId = sis.readInt();
		parentFolderId = sis.readInt();
		idSSP = (String)sis.readObject();
		isFolder = sis.readBoolean();
		if( !nversion1 )
		{
			properties = new HashMap<String, String>();
			final Properties p = (Properties)sis.readObject();
			for( final String key : p.stringPropertyNames() )
			{
				final String val = p.getProperty( key );
				properties.put( key, val );
			}
		}
		else
		{
			properties = (Map<String, String>)sis.readObject();
		}
	}


	private void readObject( final ObjectInputStream in ) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Old streams stored accesses as a List of Integer; any other unexpected type is reset to
		// an empty set.
		if( accesses instanceof List )
		{
			final List<?> v = (List<?>)accesses;
			final HashSetInt lAccesses = new HashSetInt();
			accesses = lAccesses;
			for( final Object o : v )
				lAccesses.add( ( (Integer)o ).intValue() );
		}
		else if( !( accesses instanceof HashSetInt ) )
			accesses = new HashSetInt();
	}
}
