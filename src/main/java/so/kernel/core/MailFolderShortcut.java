package so.kernel.core;

/** This class represents a MailShortcut as an item in
 * the desktop.
 * Please note that MailShortcuts are downgraded as Drawer shortcuts.
 * @see so.kernel.core.DrawerShortcut
 */
public class MailFolderShortcut extends DrawerShortcut
{

	private static final long serialVersionUID = -5315131073547294550L;

	/** No argument constructor. */
	public MailFolderShortcut() {}

	/** Creates a new MailShortcut from a BinderShortcut.
	 * The drawer is created on first access.
	 */
	public MailFolderShortcut(String name, BinderShortcut shortcut)
	{

		setName(name);

		// The keys are cloned so this shortcut does not share them with the source shortcut.
		DataSet keys = (DataSet) shortcut.getKeys().clone();
		// Only a set named "keys" is accepted; anything else fails construction.
		if (!keys.getName().equals("keys"))
			throw new RuntimeException("DataSet needs to be of keys type.");

		addData(new DataField("binderName", shortcut.getValue("binderName")));
		addData(new DataField("binderClass", shortcut.getValue("binderClass")));
		addData(new DataField("visualBinderClass", shortcut.getValue("visualBinderClass")));
		addData(keys);
		addData(new DataField("icon", shortcut.getValue("icon")));
		addData(new DataField("description", shortcut.getValue("description")));
	}

	/** Creates a new MailShortcut from a BinderShortcut and a drawer.
	 * This is useful if you want the same drawer underlying shortcuts.
	 */
	public MailFolderShortcut(String name, BinderShortcut shortcut, Drawer drawer)
	{

		this(name, shortcut);

		Data d = new Data("drawer");
		d.tryToSetContent(drawer);
		addData(d);
	}

	/** Returns the drawer, creating it on first access. */
	public Drawer getDrawer()
	{

		// Without a supplied drawer one is built through BinderManager on first call and then
		// cached as the "drawer" entry.
		Data d = getData("drawer");
		Drawer drawer;
		if (d == null)
		{
			d = new Data("drawer");

			drawer = (Drawer) BinderManager.createBinder(this);
			d.tryToSetContent(drawer);
			addData(d);
		}
		else
		{
			// Later calls return the same cached drawer.
			drawer = (Drawer) d.getContent();
		}

		return drawer;
	}

	/**
	 * Always reported as a folder, never as a document or a shortcut.
	 */
	public boolean getIsFolder()
	{

		return true;
	}

	public boolean isDocument()
	{

		return false;
	}

	public boolean isShortcut()
	{

		return false;
	}

}
