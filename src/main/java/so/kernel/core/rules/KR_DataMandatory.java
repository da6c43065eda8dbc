/*
 * Checks mandatory fields. Disabled fields are skipped; a null or whitespace-only content produces
 * a message naming the field, reported as an error or a warning depending on option. Static shared
 * instances cover the default, warning-only and error cases.
 */
package so.kernel.core.rules;

import so.i18n.IntlFormat;
import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

/**
 * Checks whether an enabled field (DataField) is assigned a non-blank value.
 * If not, an error or a warning naming the field is set, depending on the option.
 */

public class KR_DataMandatory extends Rule {
	private static final int ERROR=0;
	private static final int WARNING=1;
	
	/**
	 * INSTANCE and ERROR_SHARED are both built with ERROR, so sharedInstance() and
	 * sharedInstanceForError() behave alike.
	 */
	private static final KR_DataMandatory INSTANCE=new KR_DataMandatory();
	private static final KR_DataMandatory WARNING_INSTANCE = new KR_DataMandatory(WARNING);
	private static final KR_DataMandatory ERROR_SHARED = new KR_DataMandatory(ERROR);

	/**
	 * Only ERROR selects the error path in apply; any other value, not just WARNING, reports a
	 * warning.
	 */
	private transient int option = ERROR;

	public static final KR_DataMandatory sharedInstance()
	{
		return INSTANCE;
	}

	public static final KR_DataMandatory sharedInstanceForWarning()
	{
		return WARNING_INSTANCE;
	}

	public static final KR_DataMandatory sharedInstanceForError()
	{
		return ERROR_SHARED;
	}

	public KR_DataMandatory() {
		this(ERROR);
	}

	public KR_DataMandatory(int option) {
		this.option = option;
	}

	public void apply(KernelEvent e) {
		// extract content from parent
		DataField d = e.getDataField();
		if (!d.isEnabled())
			return;
		// check content value
		if (d.getContent() == null || d.getContentString().trim().equals("")) {
			// The human name is preferred, with the technical name as fallback. For example, a
			// blank field with human name Amount gets the pattern "{0}, input required" with
			// Amount as its argument.
			String human=d.getHumanName();
			if (option == ERROR){
				if (human!=null)
					setError(d, lng(human));
				else
					setError(d, lng(d.getName()));
			}
			else{
				if (human!=null)
					setWarning(d, lngWarning(human));
				else
					setWarning(d, lngWarning(d.getName()));
			}				
		}
	}
	
	
	/**
	 * Both message builders pass the value as argument {0} under the "KRules" group.
	 */
	public static IntlObj lng(Object val) {
		return(IntlFormat.createIntlMessageObject("KRules", "{0}, input required",new Object[]{val}));
	}
	
	public static IntlObj lngWarning(Object val) {
		return(IntlFormat.createIntlMessageObject("KRules", "{0}, input desirable",new Object[]{val}));
	}

}
