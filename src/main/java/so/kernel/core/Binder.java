/*
 * Binders are DataSets holding a "keys" and a "normal" sub-container, bound to at most one
 * Transaction at a time and optionally to a BinderShortcut that gives them their name. Transaction
 * calls pass this binder to the bound transaction, which does the work. Middle events run a client
 * hook first, then go to the server part. Desktop persistence writes the superclass state, then
 * the shortcut, then the transaction, and loading reads them back in that same order.
 */
package so.kernel.core;

import java.io.IOException;
import java.util.Enumeration;

import so.kernel.Util;
import so.kernel.core.events.ClientMiddleEvent;
import so.kernel.core.events.ServerEvent;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;

/**
 *  Binder is an abstract class which represent a group of objects, which
 * creates documents or some functional part of the system.
 * This class's objects represent the unit of transaction in which users
 * can manipulates with them.
 * Has two data containers: "keys" and "normal".
 * Keys container contains the keys of document.
 * Normal container contains the normal data of document.
 */
public abstract class Binder
	extends 	DataSet
{
	/**
	 * Transient, so default Java serialization skips it, but saveDesktop writes it explicitly; it
	 * is cleared by clearTransaction or by a commit that ends without an exception.
	 */
	private transient Transaction	transaction	= null;

	private BinderShortcut			parentShortcut	= null;


	public Binder()
	{
		this( "" );
	}


	public Binder( final Object name )
	{
		super( name );
	}


	public void clearTransaction()
	{
		this.transaction = null;
	}


	public void setTransaction( final Transaction aTransaction )
	{
		// Precondition: the binder has no transaction yet, so clearTransaction or a commit without
		// an exception must come before binding a new one.
		Util._assert( this.transaction == null, "The transaction of binder was already set!" );
		this.transaction = aTransaction;
	}


	public Transaction getTransaction()
	{
		return this.transaction;
	}


	public TransactionEvent cancelTransaction()
	{
		// Returns null when no transaction is bound; unlike a commit without an exception,
		// cancelling leaves the field set.
		return this.transaction == null ? null : this.transaction.cancel( this );
	}


	public TransactionEvent commitTransaction( final DataSet data, final Operation operation )
	{
		return commitTransaction( data, operation, null );
	}


	TransactionEvent commitTransaction( final DataSet data, final Operation operation, final byte[] uaWildcard )
	{
		final TransactionEvent rval = this.transaction.commit( this, data, operation, uaWildcard );
		// After a null result or a failed commit the transaction stays bound, so
		// rollbackTransaction can still reach it.
		if( rval != null && rval.getException() == null )
			this.transaction = null;

		return rval;
	}


	public boolean[] checkAccessRightGCF( final int[] opIds )
	{
		final TransactionEvent te = this.transaction.checkAccessRightGCF( this, opIds );
		if( te != null && te.getException() == null )
		{
			final DataSet ds = te.getResult();
			if( ds != null && ds.getContent() != null )
			{
				return (boolean[])ds.getContent();
			}
		}
		// Null when the event is missing, carries an exception, or has no content; otherwise the
		// content is returned as a boolean array.
		return null;
	}


	public TransactionEvent rollbackTransaction()
	{
		return this.transaction.rollback( this );
	}


	protected TransactionEvent applyMiddleEventOnTheServerPart( final ServerEvent event )
	{
		return this.transaction.runMiddleEvent( this, event );
	}


	protected void applyMiddleEventOnTheClientPart( final ClientMiddleEvent event )
	{}


	public TransactionEvent applyMiddleEvent( final int id, final DataSet data )
	{
		// The event starts with an empty result DataSet that applyMiddleEventOnTheClientPart may
		// fill.
		final ClientMiddleEvent event = new ClientMiddleEvent( this, id, data, new DataSet() );
		applyMiddleEventOnTheClientPart( event );
		DataSet source = (DataSet)data.clone();
		// Three cases: use-only-target sends the clone of data unchanged; replace sends a clone of
		// the hook's result; otherwise the hook's result is merged into the clone.
		if( !event.doUseOnlyTarget() )
		{
			if( event.doReplaceTargetWithResult() )
				source = (DataSet)event.getResult().clone();
			else
				source.copyFrom( event.getResult() );
		}
		final ServerEvent se = new ServerEvent( source, id );
		return applyMiddleEventOnTheServerPart( se );
	}


	public DataSet getKeys()
	{
		return (DataSet)getData( "keys" );
	}


	public DataSet getNormal()
	{
		return (DataSet)getData( "normal" );
	}


	public Data getNetworkData( final Object o )
	{
		// Normal is searched before keys, so a normal entry hides a key with the same name; null
		// when neither has it.
		Data d = getNormal().getData( o );
		if( d != null )
			return d;
		d = getKeys().getData( o );
		return d;
	}


	// normal section
	public void addDataNormal( final Data value )
	{
		getNormal().addData( value );
	}


	// binder links section
	public void addDataTemporal( final Data value )
	{
		// Temporal data goes into the normal container as a link, not as owned data.
		getNormal().addLink( value );
	}


	// keys section
	public void addDataKey( final Data value )
	{
		getKeys().addData( value );
	}


	// wskazuje swoje miejsce w drzewie dokumentów
	public void setParentShortcut( final BinderShortcut shortcut )
	{
		this.parentShortcut = shortcut;
		// The shortcut's binder name is also stored as the DataSet's own name; passing null
		// detaches the shortcut and keeps the last name.
		if( this.parentShortcut != null )
			super.setName( shortcut.getBinderName() );
	}


	@Override
	public Object getName()
	{
		if( this.parentShortcut != null )
			return this.parentShortcut.getBinderName();

		return super.getName();
	}


	@Override
	public void setName( final Object name )
	{
		// With a shortcut the new name is written into its "binderName" field, and nothing happens
		// when that field is absent.
		if( this.parentShortcut != null )
		{
			final Data d = this.parentShortcut.getData( "binderName" );
			if( d != null )
				d.tryToSetContent( name );
		}
		else
			super.setName( name );
	}


	public BinderShortcut getParentShortcut()
	{
		if( this.parentShortcut != null )
			return (BinderShortcut)this.parentShortcut.clone();
		else
			return null;
	}


	/**
	 * Walks nested DataSets recursively, sets isClientPart to false on every SubDataSet and
	 * descends into its model.
	 */
	private void disableSD( final DataSet root )
	{
		final Enumeration<Data> enumeration = root.elements();
		while( enumeration.hasMoreElements() )
		{
			final Data d = enumeration.nextElement();
			if( d instanceof SubDataSet )
			{
				final SubDataSet sds = (SubDataSet)d;
				sds.isClientPart = false;
				disableSD( sds.getModel() );
			}
			else if( d instanceof DataSet )
			{
				disableSD( (DataSet)d );
			}
		}
	}


	public void copy_from( final DataSet source )
	{
		// Sub-datasets are flagged before copying.
		disableSD( this );
		copyFrom( source );
	}


	public BinderSpaceEnvironment getBinderSpaceEnvironment()
	{
		// Looked up by getClass().toString(), so every instance of one binder subclass gets the
		// same environment.
		return BinderSpaceEnvironment.getBinderSpaceEnvironment( getClass().toString() );
	}


	@Override
	public void saveDesktop( final DesktopOutputStream sos ) throws IOException
	{
		super.saveDesktop( sos );
		sos.writeObject( parentShortcut );
		sos.writeObject( transaction );
	}


	@Override
	public void loadDesktop( final DesktopInputStream sis ) throws IOException, ClassNotFoundException
	{
		super.loadDesktop( sis );
		// Goes through setParentShortcut so the stored name is resynced from the shortcut.
		setParentShortcut( (BinderShortcut)sis.readObject() );
		transaction = (Transaction)sis.readObject();
	}


	public void loadDesktopNoSuper( final DesktopInputStream sis ) throws IOException, ClassNotFoundException
	{
		// Reads only the shortcut, skipping both the superclass state and the transaction.
		setParentShortcut( (BinderShortcut)sis.readObject() );
	}
}
