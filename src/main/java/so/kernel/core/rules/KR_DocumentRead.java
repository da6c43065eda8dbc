/*
 * When a field changes, sends its parent data set to the server through the binder under eventId
 * and writes the answer into the named target fields of the same parent. A blank field, a failed
 * transaction or an empty result clears the targets. A single DocumentRead_Item is handled by its
 * type, and its message may then be shown in a dialog. An array of items is joined per target by
 * prepareResult. The dialog and main-window classes are reached by reflection, so failed lookups
 * only log and leave the methods null.
 */
package so.kernel.core.rules;

import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.Global;
import so.kernel.core.Binder;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;

/**
 * Compute a target from a document query.
 * Targets have to be in the first level of the set.
 */
public class KR_DocumentRead extends Rule {

	/**
	 * These stay null when the static lookup fails; invoke then returns null and no dialog
	 * appears.
	 */
	private static Method mShowMessageDialog;
	private static Method mSharedInstance;

	/**
	 * Non-public methods are made accessible so invoke can call them.
	 */
	private static void initMethod(Method m) {
		if (m != null) {
			int mod = m.getModifiers();
			if ((mod & Modifier.PUBLIC) == 0)
				m.setAccessible(true);
		}
	}

	/**
	 * Called with a null obj for static methods. Access and target failures are logged, the
	 * wrapped cause for InvocationTargetException, and null is returned.
	 */
	private static Object invoke(Method method, Object obj, Object[] args) {
		if (method != null) {
			try {
				return method.invoke(obj, args);
			} catch (IllegalAccessException ex) {
				Logger.getLogger(KR_DocumentRead.class.getName()).log(
						Level.SEVERE, null, ex);
			} catch (InvocationTargetException ex) {
				Logger.getLogger(KR_DocumentRead.class.getName()).log(
						Level.SEVERE, null, ex.getTargetException());
			}
		}
		return null;
	}

	// client classes are looked up reflectively so this class also loads without them
	static {
		try {
			Class<?> clazz = Class.forName("so.swing.KOptionPane");
			Class<?>[] params = { Class.forName("java.awt.Component"),
					Object.class };
			mShowMessageDialog = clazz.getDeclaredMethod("showMessageDialog",
					params);
			initMethod(mShowMessageDialog);
			// If only this lookup fails, mShowMessageDialog is still set, so the dialog is invoked
			// with a null parent component.
			clazz = Class.forName("so.kernel.client.DesktopMain");
			mSharedInstance = clazz.getDeclaredMethod("sharedInstance");
			initMethod(mSharedInstance);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(KR_DocumentRead.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (NoSuchMethodException ex) {
			Logger.getLogger(KR_DocumentRead.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (SecurityException ex) {
			Logger.getLogger(KR_DocumentRead.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	private Binder binder;
	private int eventId;
	private String[] targets;

	/**
	 * When true, the item message is shown for every single-item result, not only for NO_DOCUMENT.
	 */
	private boolean dlgMode = false;

	public KR_DocumentRead(Binder binder, int eventId, String target) {
		this(binder, eventId, new String[] { target });
	}

	public KR_DocumentRead(Binder binder, int eventId, String[] target) {
		this(binder, eventId, target, false);
	}

	public KR_DocumentRead(Binder binder, int eventId, String target,
			boolean dlgMode) {
		this(binder, eventId, new String[] { target }, dlgMode);
	}

	public KR_DocumentRead(Binder binder, int eventId, String[] targets,
			boolean dlgMode) {
		this.binder = binder;
		this.eventId = eventId;
		this.targets = targets != null ? targets.clone() : null;
		this.dlgMode = dlgMode;
	}

	/**
	 * Every target is set to the empty string, whatever the type of its current content.
	 */
	protected void clearTargets(DataSet root) {
		for (int i = 0; i < targets.length; i++) {
			root.de(targets[i]).tryToSetContent("");
		}
	}

	/**
	 * Whether the server message may be shown in a dialog.
	 * Override to disable the dialog.
	 * 
	 * @param e
	 * @return true
	 */
	protected boolean isShowMessageInDialog(KernelEvent e) {
		return true;
	}

	/**
	 * Hook for the criteria sent to the server; by default it is the whole parent set of the
	 * changed field.
	 */
	protected DataSet prepareToSend(KernelEvent e) {
		// extract content from parent
		DataField d = e.getDataField();
		return d.getParent();
	}

	/**
	 * Appends the target's value from each DOCUMENT item followed by a newline and skips other
	 * types; any ERROR item aborts with PropertyVetoException. For example, two documents with
	 * values A and B give "A\nB\n".
	 */
	protected Object prepareResult(DocumentRead_Item[] items, String target)
			throws PropertyVetoException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			int type = items[i].getType();
			if (type == DocumentRead_Item.DOCUMENT) {
				DataSet set = items[i].getDataSet();
				sb.append(set.de(target).getContent());
				sb.append('\n');
			} else if (type == DocumentRead_Item.ERROR) {
				throw new PropertyVetoException("", null);
			}
		}
		return sb.toString();
	}

	protected void apply(KernelEvent e) {
		DataField d = e.getDataField();
		DataSet root = d.getParent();
		// Blank input clears the targets and returns without a server call.
		if (d.getContent() == null || d.getContentString().trim().equals("")) {
			clearTargets(root);
			return;
		}
		DataSet criteria = prepareToSend(e);
		TransactionEvent te = binder.applyMiddleEvent(eventId, criteria);

		// get the corresponding row according to condition
		if (te.getException() != null || te.getResult() == null
				|| te.getResult().getContent() == null) {
			// An exception, a missing result and null content are all treated as no match.
			clearTargets(root);
		} else {
			DataSet dest = te.getResult();
			// Any content that is not a single item is cast to an array of items in the else
			// branch.
			if (dest.getContent() instanceof DocumentRead_Item) {
				DocumentRead_Item item = (DocumentRead_Item) dest.getContent();
				if (item.getType() == DocumentRead_Item.ERROR) {
					clearTargets(root);
					setError(d, item.getMessage(), e);
				} else if (item.getType() == DocumentRead_Item.WARNING) {
					clearTargets(root);
					setWarning(d, item.getMessage(), e);
				} else if (item.getType() == DocumentRead_Item.DOCUMENT) {
					DataSet set = item.getDataSet();
					for (int i = 0; i < targets.length; i++) {
						root.de(targets[i]).tryToSetContent(
								set.de(targets[i]).getContent());
					}
				}

				// Runs after every item type. NO_DOCUMENT leaves the targets unchanged and only
				// leads to the dialog, which is shown only when Global.isClient() is true.
				if ((dlgMode || item.getType() == DocumentRead_Item.NO_DOCUMENT)
						&& isShowMessageInDialog(e) && Global.isClient()) {
					invoke(mShowMessageDialog, null, new Object[] {
							invoke(mSharedInstance, null, new Object[0]),
							item.getMessage() });
				}
			} else {
				DocumentRead_Item[] items = (DocumentRead_Item[]) dest
						.getContent();
				// If prepareResult vetoes, that target keeps its previous content, the veto is
				// logged, and the loop continues with the next target.
				for (int i = 0; i < targets.length; i++) {
					try {
						root.de(targets[i]).tryToSetContent(prepareResult(items, targets[i]));
					} catch (PropertyVetoException ex) {
						Logger.getLogger(KR_DocumentRead.class.getName()).log(
								Level.SEVERE, null, ex);
					}
				}
			}
		}
	}
}
