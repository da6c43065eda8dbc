package so.kernel.core.search;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import so.kernel.core.BinderShortcut;
import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Operation;

/**
 * The ResultSet is the result set of the search from a CDO. A ResultSet
 * consists of a collection of items. this class represents the items.
 */
public class ResultItem implements Serializable {
	private static final long serialVersionUID = -8785691941772492599L;
	/**
	 * Null detail info.
	 */
	public static final DetailInfo NULL = new DetailInfo();

	/**
	 * Qua danh sach cac thao tac ma nguoi su dung duoc quyen truy cap.
	 */
	private final List<Integer> accessedOperation = new ArrayList<Integer>();

	private DataSet keys = new DataSet("keys");

	/**
	 * The viewable data of this item, by name.
	 */
	private final Map<Object, Value> viewable = new HashMap<Object, Value>();
	private DetailInfo info = null;
	private boolean haveDetailInfo = false;
	private String status = null;

	/**
	 * Hidden cell. It contains the flags that hide the value. There is 3 values
	 * are possible: TRUE, FALSE and null. Only TRUE hides the cell.
	 */
	private final Map<Object, Boolean> hiddenCell = new HashMap<Object, Boolean>();

	/**
	 * See comment at {@link #hiddenCell}.
	 */
	private final Map<Object, Boolean> useInModel = new HashMap<Object, Boolean>();

	/**
	 * Show or not the shortcut?
	 */
	private boolean show = true;

	private transient Color background;
	private transient Color foreground;
	private transient Color selectionBackground;
	private transient Color selectionForeground;

	/**
	 * Set the status.
	 * @param status the status.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Return the status that has set.
	 * @return the status that has set.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Add a key or set its value, and make it viewable too.
	 * @param keyName name of the key.
	 * @param value the value should be added or replaced.
	 */
	public void addKey(Object keyName, Object value) {
		// An existing key only has its content replaced; a new dotted name such as "a.b.c" creates
		// a field named "c" stored under the full path.
		Data data = keys.getData(keyName);
		if (data == null) {
			if (keyName instanceof String && ((String) keyName).indexOf('.') != -1) {
				String fullName = (String) keyName;
				int index = fullName.lastIndexOf('.');
				data = new DataField(fullName.substring(index + 1), value);
				keys.addData(fullName, data);
			} else {
				data = new DataField(keyName, value);
				keys.addData(data);
			}
		} else {
			data.tryToSetContent(value);
		}

		// The key is always mirrored into the viewable map, so getData finds it under the same
		// name.
		addViewableData(keyName, value);
	}

	/**
	 * Put some more viewable.
	 * @param name name of data in viewable data set.
	 * @param value value that think can be viewable.
	 */
	public void addViewableData(Object name, Object value) {
		// Each value is wrapped so a null value still counts as present in the map.
		viewable.put(name, new Value(value));
	}

	/**
	 * Hide a cell in this <code>ResultItem</code>.
	 * @param name name of a key or result cell that will be hidden.
	 */
	public void hideCell(Object name) {
		hiddenCell.put(name, Boolean.TRUE);
	} // of hideCell

	/**
	 * Show a cell in this <code>ResultItem</code>.
	 * @param name name of a key or result cell that will be shown.
	 */
	public void showCell(Object name) {
		hiddenCell.put(name, Boolean.FALSE);
		// Showing a cell also drops any model-only flag, so it no longer needs one.
		useInModel.remove(name);
	} // of showCell

	/**
	 * Use a cell in the model but will not be shown.
	 * @param name name of the key or result cell.
	 * @param useInModel if true, the information is used in model.
	 */
	public void useCellInModel(Object name, boolean useInModel) {
		// A model-only cell is always hidden; the flag only decides whether the model still reads
		// it.
		hiddenCell.put(name, Boolean.TRUE);
		this.useInModel.put(name, (useInModel ? Boolean.TRUE : Boolean.FALSE));
	} // of useCellInModel

	/**
	 * Return true if a cell display information should be show.
	 * @param name name of the key or result cell.
	 * @return if a cell display information should be show.
	 */
	public boolean isShow(Object name) {
		Object flag = hiddenCell.get(name);
		return !Boolean.TRUE.equals(flag);
	} // of isShow

	/**
	 * Return true if a cell is used in model. If not, return false;
	 * @param name name of the key or result cell.
	 * @return true if the cell is used in model.
	 */
	public boolean isUseCellInModel(Object name) {
		// A visible cell is always used in the model, whatever the model-only flag says.
		if (isShow(name)) {
			return true;
		}
		Object flag = useInModel.get(name);
		return Boolean.TRUE.equals(flag);
	} // of isUseCellInModel

	/**
	 * Show or not the shortcut?
	 * @param show show or not the shortcut?
	 */
	public void show(boolean show) {
		this.show = show;
	} // of show

	/**
	 * Show or not the shortcut?
	 */
	public boolean isShow() {
		return show;
	} // of isShow

	/**
	 * Check that if the operation has access.
	 * @param oid the operation that will be checked.
	 * @return if operation has access. Otherwise, return false.
	 */
	public boolean hasAccess(Operation oid) {
		return hasAccess(oid.getID());
	}

	/**
	 * Check that if the operation id has access.
	 * @param operationID the operation id that will be checked.
	 * @return if operation id has access. Otherwise, return false.
	 */
	public boolean hasAccess(int operationID) {
		return accessedOperation.contains(operationID);
	}

	/**
	 * Copy the accessed operations of another item.
	 * @param that the item whose accessed operations are copied.
	 */
	public void refreshAccessedOperation(ResultItem that) {
		// The list is cleared and refilled under one lock so other locked callers never see it
		// half copied.
		synchronized (accessedOperation) {
			accessedOperation.clear();
			accessedOperation.addAll(that.accessedOperation);
		}
	} // refreshAccessedOperation

	/**
	 * Mark an operation as accessed.
	 * @param op the operation.
	 */
	public void setAccessedOperation(Operation op) {
		synchronized (accessedOperation) {
			Integer opId = op.getID();
			if (!accessedOperation.contains(opId)) {
				accessedOperation.add(opId);
			}
		}
	}

	/**
	 * Set the accessed operations.
	 * @param op the operations.
	 */
	public void setAccessedOperation(Operation[] op) {
		synchronized (accessedOperation) {
			for (int i = 0; i < op.length; i++) {
				Integer opId = op[i].getID();
				if (!accessedOperation.contains(opId)) {
					accessedOperation.add(opId);
				}
			}
		}
	}

	/**
	 * Clear the accessed operations.
	 */
	public void clearAccessedOperations() {
		// This and the delete below do not take the list lock that the other writers use.
		accessedOperation.clear();
	} // of clearAccessedOperations

	/**
	 * Remove the operation mark out of the accessed operation list.
	 * @param oid the operation that will be removed.
	 */
	public void deleteAccessedOperation(Operation oid) {
		// The cast to Object selects remove(Object), removing the id value rather than the element
		// at that index.
		accessedOperation.remove((Object) oid.getID());
	} // deleteAccessedOperation

	/**
	 * Generate a shortcut that relate with this result item.
	 * @param client the client shortcut information.
	 * @return a new <code>BinderShortcut</code>.
	 */
	public BinderShortcut getBinderShortcut(BinderShortcut client) {
		// The keys are cloned so later changes to this item do not reach the shortcut.
		return new BinderShortcut((String) client.getName(), client.getBinderName(),
				client.getBinderClassName(), client.getClientBinderClassName(),
				client.getVisualBinderClassName(), (DataSet) keys.clone(), (String) client.getValue("icon"),
				client.getDescription(), client.getShortcutId(), client.getParentFolderId());
	} // getBinderShortcut

	/**
	 * Get data is viewable.
	 * @param name name of the key or result cell.
	 * @return the valud of data.
	 */
	public Object getData(Object name) {
		// Lookup order is the exact name, then "normal." plus the name, then "keys." plus the
		// name; for example "x" also matches "normal.x".
		Object result = viewable.get(name);
		if (result instanceof Value) {
			return ((Value) result).getValue();
		}
		// Try the name inside the normal and keys groups.
		if (name instanceof String) {
			result = viewable.get("normal." + name);
			if (result instanceof Value) {
				return ((Value) result).getValue();
			}
			result = viewable.get("keys." + name);
			if (result instanceof Value) {
				return ((Value) result).getValue();
			}
		}
		return null;
	} // of getData

	/**
	 * @return a clone instance of the key list that used for make the shortcut.
	 */
	public DataSet getKeys() {
		return (DataSet) keys.clone();
	} // getKeys

	/**
	 * Build a document from the keys and the viewable data.
	 * @return a document that has the key set and the normal set.
	 */
	public DataSet getDocument() {
		// The document holds a "keys" set followed by a "normal" set; DataSetImpl searches both.
		DataSet doc = new DataSetImpl();

		// Get structure of key list.
		DataSet keys = getKeys();

		// Create real structure of viewable list.
		DataSet normal = new DataSet("normal");

		// Names of viewable entries that are also keys; they are linked into the normal set after
		// it is built.
		List<Object> open = new ArrayList<Object>();

		// STEP 1: Consider datas as in the key list.
		for (Iterator<Map.Entry<Object, Value>> iter = viewable.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<Object, Value> entry = iter.next();
			Object name = entry.getKey();

			// Check that the viewable data name is in keys?
			Data data = keys.getData(name);
			// A viewable entry not found among the keys becomes a new field in the normal set,
			// named by the part after the last dot.
			if (data == null) {
				// Create a new viewable data and put it into normal list.
				Value value = entry.getValue();
				if (name instanceof String && ((String) name).indexOf('.') != -1) {
					String fullName = (String) name;
					int index = fullName.lastIndexOf('.');
					if (value != null) {
						data = new DataField(fullName.substring(index + 1), value.getValue());
					} else {
						data = new DataField(fullName.substring(index + 1));
					}
					normal.addData(fullName, data);
				} else {
					if (value != null) {
						data = new DataField(name, value.getValue());
					} else {
						data = new DataField(name);
					}
					normal.addData(data);
				}
			} else {
				// Keys are linked into the normal set in step 2.
				open.add(name);
			}
		}

		// STEP 2: Link the keys into the matching data sets of the normal list.
		for (Iterator<Object> iter = open.iterator(); iter.hasNext();) {
			Object name = iter.next();

			// Only dotted key names are linked; a plain key name stays only in the keys set.
			if (name instanceof String && ((String) name).indexOf('.') != -1) {
				String fullName = (String) name;
				DataSet thead = keys;
				DataSet tget = normal;
				String last = null;

				// Walks the path while each token names a data set in the normal tree, keeping the
				// key tree in step; the first other token is the field name.
				for (StringTokenizer st = new StringTokenizer(fullName, "."); st.hasMoreTokens();) {
					String token = st.nextToken();
					Data data = tget.getData(token);
					if (data instanceof DataSet) {
						tget = (DataSet) data;
						thead = thead.getDataSet(token);
						continue;
					}
					last = token;
					break;
				}

				// When no data set on the path matched, nothing is linked.
				if (thead != keys) {
					Data data = thead.getData(last);
					tget.addLink(data);
				}
			}
		}

		// STEP 3: Final. Keys is put at before normal.
		doc.addData(keys);
		doc.addData(normal);
		return doc;
	} // getDocument

	/**
	 * Remove the stored information.
	 */
	public void clearInfo() {
		// Uses the same lock as setInfo and getInfo.
		synchronized (this) {
			this.info = null;
		}
	} // clearInfo

	/**
	 * Store more some information in this result item.
	 * @param info the detail information; null stores {@link #NULL}.
	 */
	public void setInfo(DetailInfo info) {
		synchronized (this) {
			// Null is stored as the NULL marker, so after setInfo, getInfo never returns null;
			// only clearInfo leaves it null.
			if (info == null) {
				info = NULL;
			}
			this.info = info;
		}
	} // setInfo

	/**
	 * Return the stored detail information.
	 * @return the detail information of the result item.
	 */
	public DetailInfo getInfo() {
		synchronized (this) {
			return info;
		}
	} // getInfo

	/**
	 * Return string representing this result item.
	 * @return string representing this result item.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("ResultItem[");
		sb.append(" keys = ").append(keys);
		sb.append(" | viewable = ").append(viewable);
		sb.append(" | accessedOperation = ").append(accessedOperation);
		sb.append(" ] ");
		return sb.toString();
	}

	/**
	 * Check if the item has a <code>DetailInfo</code>.
	 * @return if the item has a <code>DetailInfo</code>.
	 */
	public boolean isHaveDetailInfo() {
		return haveDetailInfo;
	}

	/**
	 * Change the state of the <code>DetailInfo</code>.
	 * @param haveDetailInfo need more detail information too?
	 */
	public void setHaveDetailInfo(boolean haveDetailInfo) {
		this.haveDetailInfo = haveDetailInfo;
	}

	/**
	 * Set the background color.
	 * @param c the color.
	 */
	public void setBackgroundColor(Color c) {
		this.background = c;
	}

	/**
	 * Get the background color.
	 * @return the background color.
	 */
	public Color getBackgroundColor() {
		return background;
	}

	/**
	 * Set the foreground color.
	 * @param c the color.
	 */
	public void setForegroundColor(Color c) {
		this.foreground = c;
	}

	/**
	 * Get the foreground color.
	 * @return the foreground color.
	 */
	public Color getForegroundColor() {
		return foreground;
	}

	/**
	 * Set the background selection color.
	 * @param c the color.
	 */
	public void setSelectionBackgroundColor(Color c) {
		this.selectionBackground = c;
	}

	/**
	 * Get the background selection color.
	 * @return the background selection color.
	 */
	public Color getSelectionBackgroundColor() {
		return selectionBackground;
	}

	/**
	 * Set the foreground selection color.
	 * @param c the color.
	 */
	public void setSelectionForegroundColor(Color c) {
		this.selectionForeground = c;
	}

	/**
	 * Get the foreground selection color.
	 * @return the foreground selection color.
	 */
	public Color getSelectionForegroundColor() {
		return selectionForeground;
	}

	/**
	 * A wrapping container for data.
	 */
	private static class Value implements Externalizable {
		final static long serialVersionUID = -8336714833886271752L;

		private Object value;

		/**
		 * The default constructor without parameter use for de-serialze.
		 */
		public Value() {
		}

		/**
		 * The constructor with parameter initializes the value.
		 * @param value the value of data field.
		 */
		private Value(Object value) {
			this.value = value;
		}

		/**
		 * Writes only the wrapped object, so readExternal must read exactly one object back.
		 */
		public void writeExternal(ObjectOutput oout) throws IOException {
			oout.writeObject(value);
		}

		public void readExternal(ObjectInput oin) throws IOException,
			ClassNotFoundException {
			value = oin.readObject();
		}

		/**
		 * Return value in the container.
		 * @return value in the container.
		 */
		public Object getValue() {
			return value;
		}

		/**
		 * @see Object#toString()
		 */
		public String toString() {
			// Concatenation prints "null" for a null value instead of throwing.
			return value + "";
		}
	}

	/**
	 * Adapt a data set for dealing with all data both <code>key</code> and
	 * <code>normal</code> sets.
	 */
	private class DataSetImpl extends DataSet {
		private static final long serialVersionUID = -2990049587425443309L;

		/**
		 * Constructor.
		 */
		public DataSetImpl() {
		} // of DataSetImpl

		public DataSet ds(String name) {
			return (DataSet) findData(name);
		} // of ds

		public DataField de(String name) {
			return (DataField) findData(name);
		} // of de

		/**
		 * Find data in this set, then in the normal list and then in the key
		 * list.
		 * @param name data name.
		 * @return data identified by the name, or null if nothing is found.
		 */
		public Data findData(Object name) {
			// Searches this set first, then "normal", then "keys"; a name found in several places
			// returns the first match.
			Data data = super.getData(name);
			if (data != null) {
				return data;
			}
			// Find in the normal set.
			data = getDataSet("normal").getData(name);
			if (data != null) {
				return data;
			}
			// Find in the key set.
			data = getDataSet("keys").getData(name);
			return data;
		} // of findData
	} // end of DataSetImpl
} // of ResultItem
