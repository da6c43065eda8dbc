package so.kernel.core;

import java.io.Serializable;
import java.util.Locale;

import so.i18n.IntlFormat;
import so.i18n.IntlObj;

/**
 * Each instance of this class holds messages for users.
 *
 * It has 5 levels (0 to 4) from least important to most important.
 */
public class Message implements Cloneable, Serializable
{

	@java.io.Serial
	private static final long serialVersionUID = -5729071708392954957L;

	/**
	 * Ordered by importance; comparisons of "highest type" rely on this numeric order.
	 */
	public final static int NOTHING = 0;
	public final static int INFORMATION = 1;
	public final static int IGNORED_WARNING = 2;
	public final static int WARNING = 3;
	public final static int ERROR = 4;

	// delete everything between "<html>" (any upper / lower mix) and the
	// same for </html>
	/**
	 * Filters HTML sections.
	 * It is not designed to work correctly for couriosly edited sites.
	 */
	private static String cleanHTML(String s)
	{

		// Matching is case-insensitive; Locale.US keeps upper-casing stable regardless of the
		// default locale.
		int begin = s.toUpperCase(Locale.US).indexOf("<HTML>");
		int end = s.toUpperCase(Locale.US).indexOf("</HTML>");

		// Without an opening tag the text is returned untouched, even if a closing tag is present.
		if (begin == -1)
			return s;
		// A missing closing tag is appended, so everything from the opening tag to the end gets
		// filtered.
		if (end == -1)
			return cleanHTML(s + "</HTML>");

		// Moves end past "</HTML>", which is seven characters, so the closing tag itself is
		// stripped too.
		end += 7; // for </html>

		StringBuilder sb = new StringBuilder();
		sb.append(s.substring(0, begin));

		boolean trap = false;
		char c;
		// Only tags are removed; text between them is kept. Only the first html section is
		// handled.
		for (int i = begin; i < end; i++)
		{
			c = s.charAt(i);
			if (c == '<')
				trap = true;
			if (!trap)
				sb.append(c);
			if (c == '>')
				trap = false;
		}

		sb.append(s.substring(end));
		return sb.toString();
	}

	/** A default page containing help information for errors. */
	public static final String DEFAULT_ERROR_HELP = "index.html";
	/** A default page containing help information for warnings. */
	public static final String DEFAULT_WARNING_HELP = "index.html";
	/** A default page containing help information for information messages. */
	public static final String DEFAULT_INFORMATION_HELP = "index.html";

	private int myType;
	// either String or IntlObj
	private Object myMessage;
	/**
	 * Set from the type in init; the help constructors overwrite it afterwards.
	 */
	private String myHelp;

	/**
	 * Creates a new message of certain type.
	 * @param type NOTHING (0), INFORMATION (1) , IGNORED_WARNING (2), WARNING (3), ERROR (4)
	 * @param message The message itself
	 * (must be already translated => use IntlObj, e.g. new IntlObj("Object", "Name")).
	 */
	public Message(int type, IntlObj message)
	{
		init(type, message);
	}

	/**
	 * Creates a new message of certain type.
	 * @param type NOTHING (0), INFORMATION (1), IGNORED_WARNING (2), WARNING (3), ERROR (4)
	 * @param message The message itself (must be already translated => use IntlObj, e.g. new IntlObj("Object", "Name")).
	 * @param help A help page (URL, e.g. index.html)
	 */
	public Message(int type, IntlObj message, String help)
	{

		this(type, message);
		myHelp = help;
	}

	/**
	 * Creates a new message of certain type (not internationalized).
	 * @param type NOTHING (0), INFORMATION (1), IGNORED_WARNING (2), WARNING (3), ERROR (4)
	 * @param message The message itself (must already be internationalized => use Message(int,IntlObj)).
	 */
	public Message(int type, String message)
	{
		init(type, message);
	}


	/**
	 * Creates a new message of certain type (not internationalized).
	 * @param type NOTHING (0), INFORMATION (1), IGNORED_WARNING (2), WARNING (3), ERROR (4)
	 * @param message The message itself (must already be internationalized)
	 * @param help A help page.
	 */
	public Message(int type, String message, String help)
	{

		this(type, message);
		myHelp = help;
	}

	private void init(int type, Object message)
	{

		// Only String messages are filtered; IntlObj messages are stored as given.
		myType = type;
		// remove HTML header to allow better displaying within
		// a "HTML tag"
		if (message instanceof String)
			myMessage = cleanHTML((String) message);
		else
			myMessage = message;

		switch (type)
		{
			case INFORMATION:
			case IGNORED_WARNING:
				myHelp = DEFAULT_INFORMATION_HELP;
				break;
			case WARNING:
				myHelp = DEFAULT_WARNING_HELP;
				break;
			case ERROR:
				myHelp = DEFAULT_ERROR_HELP;
				break;
			// Unknown types, NOTHING included, get the information help page.
			default:
				myHelp = DEFAULT_INFORMATION_HELP;
		}
	}

	/**
	 * Return the type of this message.
	 * @return NOTHING (0), INFORMATION (1), IGNORED_WARNING (2), WARNING (3), ERROR (4)
	 */
	public int getType()
	{

		return myType;
	}

	/**
	 * Returns the type of the message as a string (not internationalized).
	 */
	public String getTypeIdentification()
	{

		return switch (myType)
				{
					case IGNORED_WARNING -> "Ignoring";
					case WARNING -> "Warning";
					case ERROR -> "Error";
					default -> "Message";
				};
	}

	/**
	 * Returns the type of the message as a string (internationalized).
	 */
	public IntlObj getTypeIdentificationIntl()
	{

		return switch (myType)
				{
					case IGNORED_WARNING ->
							new IntlObj("Desktop", "Ignoring");
					case WARNING -> new IntlObj("Desktop", "Warning");
					case ERROR -> new IntlObj("Desktop", "Error");
					default -> new IntlObj("Desktop", "Message");
				};
	}

	/**
	 * Returns if this message is actually an error.
	 */
	public boolean isError()
	{
		return myType == ERROR;
	}

	/**
	 * Returns if this message is actually a warning.
	 */
	public boolean isWarning()
	{
		return myType == WARNING;
	}

	/**
	 * Returns if this message is actually an ignored warning message.
	 */
	public boolean isIgnoredWarning()
	{
		return myType == IGNORED_WARNING;
	}

	/**
	 * Returns if this message is information only.
	 */
	public boolean isInformation()
	{
		return myType == INFORMATION;
	}

	/**
	 * Changes an existing warning in a ignored warning and vice versa.
	 */
	public void setIgnoredWarning(boolean ignored)
	{

		// Only switches between WARNING and IGNORED_WARNING; other types are left unchanged.
		if (ignored && isWarning())
			myType = IGNORED_WARNING;
		else if (!ignored && isIgnoredWarning())
			myType = WARNING;
	}

	/**
	 * Returns the message.
	 */
	public Object getMessage()
	{
		return myMessage;
	}

	/**
	 * Returns the help page for the message.
	 */
	public String getHelp()
	{

		return myHelp;
	}

	/**
	 * Returns a string in the format: <br>
	 * Type: Message
	 * @return the String
	 */
	@Override
	public String toString()
	{
		Object val = new Object[] { getTypeIdentificationIntl(), myMessage };
		return IntlFormat.createMessage("Desktop", "   {0}: {1}", val);
	}

	/**
	 * For normal warnings and ignored warnings we allow both to match for equality.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{

		if (!(obj instanceof Message))
			return false;
		Message ms = (Message) obj;

		// A null message here throws NullPointerException.
		if (!ms.getMessage().equals(getMessage()))
			return false;

		// Warning and ignored warning count as equal, so ignoring one does not make it a new
		// message.
		if (ms.isWarning() || ms.isIgnoredWarning())
			return isWarning() || isIgnoredWarning();

		return ms.getType() == getType();
	}

	/**
	 * Hash code built from the type and the message.
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{

		// Includes the type; a warning and its ignored form hash alike, matching equals.
		int hash = 7;
		hash = 19 * hash + (myType == IGNORED_WARNING ? WARNING : myType);
		hash = 19 * hash + (myMessage != null ? myMessage.hashCode() : 0);
		return hash;
	}

	/** Returns a clone of this object. */
	public Object clone()
	{

		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			// Unreachable, since the class is Cloneable; the clone is shallow and shares the
			// message object.
			return null;
		}
	}

}
