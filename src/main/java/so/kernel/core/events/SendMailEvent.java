/*
 * Builds a mail message about documents and carries it as a kernel event. Recipients, subject and
 * body go straight into the InnerMail. Each attachment pairs the document's FinderInfo with a
 * cloned parent shortcut and a ResultItem of its viewable fields. When the parent shortcut has no
 * keys yet, the clone gets keys copied from the document or from a commit event, so the attachment
 * can still point at the document.
 */
package so.kernel.core.events;

import so.kernel.core.BinderShortcut;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.FinderInfo;
import so.kernel.core.KernelEvent;
import so.kernel.core.SubDataSet;
import so.kernel.core.mail.AttachedDocument;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.search.ResultItem;

/**
 * Event requesting that a mail message be sent
 */
public class SendMailEvent
        extends KernelEvent
{
    private static final long serialVersionUID = -2661221557055416460L;
    private InnerMail mail;

    /**
     * Starts with an empty InnerMail, so callers add recipients and content afterwards.
     */
    public SendMailEvent( Document source )
    {
        this( source, new InnerMail() );
    }

    public SendMailEvent( Document source, InnerMail mail )
    {
        super( source, EventConstants.SEND_MAIL_ID );
        this.mail = mail;
    }

    public InnerMail getMail()
    {
        return mail;
    }

    public void addTo( String address )
    {
        // Wraps the single address in an array under the "To" header type; addCC and addBCC do the
        // same for "Cc" and "Bcc".
        mail.addRecipients( "To", new String[]{address} );
    }

    public void addCC( String address )
    {
        mail.addRecipients( "Cc", new String[]{address} );
    }

    public void addBCC( String address )
    {
        mail.addRecipients( "Bcc", new String[]{address} );
    }

    public void setSubject( String subject )
    {
        mail.setSubject( subject );
    }

    public void setContent( String body )
    {
        mail.setText( body );
    }

    public void addAttachment( Document doc )
    {
        BinderShortcut shortcut;
        ResultItem item;
        shortcut = createShortcut( doc );
        item = createItem( doc );
        FinderInfo info = doc.getFinderInfo();
        mail.attach( new AttachedDocument( info, shortcut, item ) );
    }

    public void addAttachment( Document doc, BinderShortcut shortcut )
    {
        ResultItem item = createItem( doc );
        FinderInfo info = doc.getFinderInfo();
        mail.attach( new AttachedDocument( info, shortcut, item ) );
    }

    /**
     * Takes the keys from the commit event rather than from the document, for a document whose
     * parent shortcut has no keys yet.
     */
    public void addAttachment( Document doc, CommitedServerEvent ev )
    {
        BinderShortcut shortcut = createShortcut( doc, ev );
        ResultItem item = createItem( doc );
        FinderInfo info = doc.getFinderInfo();
        mail.attach( new AttachedDocument( info, shortcut, item ) );
    }

    /**
     * A document counts as stored when its parent shortcut carries a non-empty keys DataSet; a
     * null shortcut, null keys or zero keys all give false.
     */
    private boolean isSavedInServer( Document doc )
    {
        BinderShortcut bs = doc.getParentShortcut();
        if ( bs != null )
        {
            DataSet keys = bs.getKeys();

            if ( keys != null && keys.size() > 0 )
                return true;
        }
        return false;
    }

    private BinderShortcut createShortcut( Document doc )
    {
        DataSet keys, _keys;
        BinderShortcut bs = doc.getParentShortcut();
        // Works on a clone, so copying keys into it leaves the document's own parent shortcut
        // unchanged; the parent shortcut must not be null here.
        bs = (BinderShortcut) bs.clone();
        if ( !isSavedInServer( doc ) )
        {
            // Copy keys
            _keys = doc.getKeys();
            keys = bs.getKeys();
            // A shortcut without a keys DataSet gets a new one named "keys" before the copy.
            if ( keys == null )
            {
                keys = new DataSet( "keys" );
                bs.addData( keys );
            }
            keys.copyFrom( _keys );
        }
        return bs;
    }

    private BinderShortcut createShortcut( Document doc, CommitedServerEvent ev )
    {
        DataSet keys, _keys;
        BinderShortcut bs = doc.getParentShortcut();
        bs = (BinderShortcut) bs.clone();
        if ( !isSavedInServer( doc ) )
        {
            // Copy keys
            _keys = ev.getKeys();
            keys = bs.getKeys();
            if ( keys == null )
            {
                keys = new DataSet( "keys" );
                bs.addData( keys );
            }
            keys.copyFrom( _keys );
        }
        return bs;
    }

    private ResultItem createItem( Document doc )
    {
        Data d;
        ResultItem item;
        FinderInfo info = doc.getFinderInfo();
        // Without finder info there is nothing to show, so the attachment carries a null item.
        if ( info == null )
            return null;

        FinderInfo.ViewableInfo[] viewables = info.getViewFlds();
        item = new ResultItem();
        for ( int i = 0; viewables != null && i < viewables.length; i++ )
        {
            // Looks in the key fields first, then the normal fields; a field found in neither is
            // left out of the item.
            d = findData( doc, viewables[i] );
            if ( d != null )
            {
                item.addViewableData( viewables[i].getName(), d.getContent() );
            }
        }
        return item;
    }

    /**
     * Resolves a dotted path one segment at a time. For "address.city", the whole string is first
     * tried as a name in root; if absent, "address" is fetched and the search recurses with "city"
     * inside it, entering the model of a SubDataSet or the DataSet itself. A missing segment, a
     * SubDataSet without a model, or a segment that is neither kind returns null.
     */
    private Data findData( DataSet root, String name )
    {
        Data d;
        int index;

        d = root.getData( name );
        if ( d != null )
            return d;
        else
        {
            index = name.indexOf( '.' );
            if ( index != -1 )
            {
                d = root.getData( name.substring( 0, index ) );
                if ( d == null )
                    return null;

                name = name.substring( index + 1 );
                if ( d instanceof SubDataSet )
                {
                    SubDataSet sds = (SubDataSet) d;
                    if ( sds.getModel() == null )
                        return null;
                    return findData( sds.getModel(), name );
                }
                else if ( d instanceof DataSet )
                    return findData( (DataSet) d, name );
            }
        }
        return null;
    }

    private Data findData( Document doc, FinderInfo.ViewableInfo info )
    {
        Data d;

        String name = info.getName();
        d = findData( doc.getKeys(), name );
        if ( d == null )
        {
            d = findData( doc.getNormal(), name );
        }
        return d;
    }
}
