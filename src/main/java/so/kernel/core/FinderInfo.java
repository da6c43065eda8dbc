/*
 * Holds the definition of a search window: keyed search criteria, result columns with their sort
 * and order-by settings, per-status colors, and display options such as sizes, grid lines and a
 * row limit. Subclasses fill it by overriding define_FinderModel and initializeRules, which the
 * no-argument constructor calls in that order, with the class's module loader published through
 * tlClassLoader while the model is defined. Criteria and columns sit in hash maps, and each entry
 * carries a 1-based insertion position that the getters sort by to return them in declaration
 * order. A copy constructor builds a working copy, and custom writeObject/readObject stream the
 * fields in a fixed order because nearly all of them are transient. setFindOperation binds the
 * instance to one operation and hides criteria that already hold a value.
 */
package so.kernel.core;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import so.i18n.IntlObj;
import so.kernel.Util;
import so.kernel.core.events.FinderEvent;
import so.kernel.core.modules.ModuleProvider;
import so.kernel.core.search.GCFOrderFindItemStructure;

public class FinderInfo implements Serializable {
	/**
	 * Initial value of resultRowsLimit; setResultRowsLimit replaces it, and both the copy
	 * constructor and serialization carry the current value over.
	 */
	public static final int DEFAULT_RESULT_ROWS_LIMIT = 500;
	
	//----- INNER CLASSES
	private static class SortableList implements Serializable {
		static final long serialVersionUID = 6440968116229798683L;
		
		/**
		 * Grouping-sort chain for one column: base is the head column, and list holds the columns
		 * that follow it, in the order given to setSort.
		 */
		private final Deque<SortableItem> list = new LinkedList<SortableItem>();
		private ViewableInfo base;
		
		private SortableList(ViewableInfo base) {
			this.base = base;
		}
		
		/**
		 * Rebuilds a chain for another FinderInfo by looking up each column by name in
		 * fi.viewableFlds, so the copy points at fi's objects and not the source's. A name not yet
		 * registered in fi resolves to null, which is why the FinderInfo copy constructor rebuilds
		 * every chain a second time once all columns exist.
		 */
		SortableList(SortableList src, FinderInfo fi) {
			if (src.base != null) {
				// listFields and GCF must use the same ViewablInfo objects !!!!!!!!!!!!!!
				this.base = fi.viewableFlds.get(src.base.getName());
			}
			for (SortableItem item : src.list) {
				add(new SortableItem(item, fi));
			}
		}

		private void add(SortableItem item) {
			list.add(item);
		}
	}
	
	/**
	 * One follower in a grouping-sort chain; type is -1 when created by setSort and is otherwise
	 * only copied.
	 */
	private static class SortableItem implements Serializable {
		private final int type;
		private ViewableInfo item;
		
		static final long serialVersionUID = 4855602959633167152L;
		
		private SortableItem(ViewableInfo item) {
			this.item = item;
			this.type = -1;
		}
		
		/**
		 * Resolves the column by name in fi, like the SortableList copy does, so an unregistered
		 * name leaves item null.
		 */
		SortableItem(SortableItem src, FinderInfo fi) {
			this.type = src.type;
			if (src.item != null) {
				// listFields and GCF must use the same ViewablInfo objects !!!!!!!!!!!!!!
				this.item = fi.viewableFlds.get(src.item.getName());
			}
		}
	}
	
	/**
	 * Information about criteria segment of the finder window.
	 */
	public static class SearchableInfo implements Serializable, Comparable<SearchableInfo> {
		private static final long serialVersionUID = -5588919025171193950L;
		
		//----- DATA MEMBERS
		private final FindItemStructure baseInfo;
		/**
		 * 1-based insertion position assigned by addFinder_SearchFld; it is the only key compareTo
		 * uses, so getSearchFldsInfo returns criteria in the order they were added.
		 */
		private final int pos;
		
		private SearchableInfo(FindItemStructure baseInfo, int pos) { 
			this.baseInfo = baseInfo;
			this.pos = pos;
		}
		
		public FindItemStructure getFindItemStructure() {
			return baseInfo;
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(SearchableInfo another) {
			// Uses an explicit three-way comparison of pos rather than subtraction, so no int
			// overflow can flip the result.
			int thisVal = pos;
			int anotherVal = another.pos;
			return (thisVal < anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
		}
	}
	
	/**
	 * Information about the viewable segment of the finder window.
	 */
	public class ViewableInfo implements Serializable, Comparable<ViewableInfo> {
		
		//----- DATA MEMBERS
		private static final long serialVersionUID = 8321236505767915534L;
		
		private final String name;
		private final Object description;
		/**
		 * Sort type set by setSort or setDefaultSort; it stays 0 until one of them is called.
		 */
		private int sort;
		/**
		 * Grouping chain when this column heads a multi-column setSort; null otherwise, which
		 * makes supportsGropingSort return false.
		 */
		private SortableList sList;
		/**
		 * 1-based position set by addFinder_ViewFld; compareTo orders by it alone, while equals
		 * and hashCode use only name.
		 */
		private int pos;
		/**
		 * -1 when the chosen constructor takes no width.
		 */
		private final int width;
		/**
		 * min and max stay -1 unless the min/max constructors supply values.
		 */
		private int min = -1;
		private int max = -1;
		private final String resultPattern;
		/**
		 * Three-state: null means no order-by, TRUE means ascending and FALSE means descending.
		 */
		private Boolean orderBy;
		/**
		 * Index taken from FinderInfo.orderedByCount when setOrderBy was called; -1 means the
		 * column was never ordered.
		 */
		private int orderedByIndex = -1;

		
		//----- CONSTRUCTORS
		private ViewableInfo(String name, Object description) {
			// Chains to the width constructor with -1 and a null pattern.
			this(name, description, -1);
		}
		
		private ViewableInfo(String name, Object description, String resultPattern) {
			this(name, description, resultPattern, -1);
		}
		
		private ViewableInfo(String name, Object description, int width) {
			this(name, description, null, width);
		}
		
		private ViewableInfo(String name, Object description, String resultPattern, int width) {
			this.name = name;
			this.description = description;
			this.width = width;
			this.resultPattern = resultPattern;
		}
		
		private ViewableInfo(String name, Object description, int width, int min, int max) {
			this(name, description, null, width, min, max);
		}
		
		private ViewableInfo(String name, Object description, String resultPattern, int width, int min, int max) {
			this.name = name;
			this.description = description;
			this.width = width;
			this.min = min;
			this.max = max;
			this.resultPattern = resultPattern;
		}
		
		/**
		 * orderedByIndex is copied, so an order-by set on the source keeps both its direction and
		 * its index.
		 */
		ViewableInfo(ViewableInfo src) {
			this.name = src.name;
			this.description = src.description;
			this.sort = src.sort;
			// The chain is rebuilt against the enclosing FinderInfo's viewableFlds, so only
			// columns already registered there resolve; the others stay null until the copy
			// constructor's second pass.
			if (src.sList != null) {
				this.sList = new SortableList(src.sList, FinderInfo.this);
			} else {
				this.sList = null;
			}
			this.pos = src.pos;
			this.width = src.width;
			this.min = src.min;
			this.max = src.max;
			this.resultPattern = src.resultPattern;
			this.orderBy = src.orderBy;
			this.orderedByIndex = src.orderedByIndex;
		}
		
		/**
		 * Reached only through FinderInfo.setOrderBy, which supplies the running index.
		 */
		private void setOrderBy(boolean asc, int pos) {
			orderBy = (asc ? Boolean.TRUE : Boolean.FALSE);
			orderedByIndex = pos;
		}
		
		public boolean isOrderBy() {
			return orderBy != null;
		}
		
		public boolean isAscendingOrderBy() {
			return Boolean.TRUE.equals(orderBy);
		}
		
		public boolean isDescendingOrderBy() {
			return Boolean.FALSE.equals(orderBy);
		}
		
		public int getOrderedByIndex() {
			return orderedByIndex;
		}
		
		private void setSort(int type) {
			this.sort = type;
		}
		
		private void setSort(SortableList list, int type) {
			this.sList = list;
			this.sort = type;
		}

		/**
		 * True only after setSort with a list of names has made this column the head of a chain.
		 */
		public boolean supportsGropingSort() {
			return sList != null;
		}

		/**
		 * Returns the followers only, not this column itself. Example: after setSort on names [a,
		 * b, c], column a returns [b, c], while b and c return an empty array. An entry is null
		 * where a copy could not resolve its name.
		 */
		public ViewableInfo[] getGroupingSortList() {
			if (sList == null) {
				return new ViewableInfo[0];
			}
			List<ViewableInfo> v = new ArrayList<ViewableInfo>();
			for (SortableItem item : sList.list) {
				v.add(item.item);
			}
			return v.toArray(new ViewableInfo[v.size()]);
		}

		public int getSortType() {
			return sort;
		}

		public String getName() {
			return name;
		}

		public Object getDescription() {
			return description;
		}

		public int getWidth() {
			return width;
		}
		
		public int getMin() {
			return min;
		}
		
		public String getFormatPattern() {
			return resultPattern;
		}

		public int getMax() {
			return max;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Hashes by name only, matching equals, so a copied ViewableInfo with the same name
			// lands in the same map slot.
			return name.hashCode();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Two columns are equal when their names match, whatever their position or sort
			// settings; null or any other type falls through to Object.equals and is unequal.
			if (obj instanceof ViewableInfo) {
				ViewableInfo other = (ViewableInfo)obj;
				return this.name.equals(other.name);
			} else {
				return super.equals(obj);
			}
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(ViewableInfo another) {
			// Same overflow-free three-way comparison on pos as SearchableInfo; getViewFlds relies
			// on it to return columns in insertion order.
			int thisVal = pos;
			int anotherVal = another.pos;
			return (thisVal < anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
		}
	}
	
	/**
	 * Ordered list of column names built by the getList factories and consumed by setSort and
	 * setDefaultSort; its first name is the head column.
	 */
	public static final class ListViewableFields {
		private final Deque<String> list = new LinkedList<String>();
		
		private ListViewableFields() {
		}
		
		private void add(String item) {
			list.add(item);
		}
		
		/**
		 * Appends every name from the other list; the other list itself is not changed.
		 */
		private void add(ListViewableFields _list) {
			list.addAll(_list.list);
		}
		
		private void addFirst(String item) {
			list.addFirst(item);
		}
	}
	
	//----- INNERT CLASSES END
	
	private static final long serialVersionUID = -1741700391031193631L;
	/**
	 * Four distinct powers of two, so each occupies its own bit.
	 */
	public static final int
		NO = 1,
		UP = 2,
		DOWN = 4,
		INVERT = 8;
	
	//----- FIELDS
	public static final String STATUS = "Status";
	
	/**
	 * Carries the module class loader to code that runs during define_FinderModel and while the
	 * copy constructor copies search fields. It is reset to null in a finally block, so outside
	 * those windows it reads null on this thread.
	 */
	static final ThreadLocal<ClassLoader> tlClassLoader = new ThreadLocal<>();
	
	/**
	 * Criteria keyed by FindItemStructure nickname; adding the same nickname again replaces the
	 * entry and gives it a new position.
	 */
	private transient Map<Object, SearchableInfo> criterionFlds = new HashMap<Object, SearchableInfo>();
	/**
	 * Columns keyed by name; like the other transient maps, it is recreated by readObject.
	 */
	private transient Map<String, ViewableInfo> viewableFlds = new HashMap<String, ViewableInfo>();
	/**
	 * Records are created lazily per status by the color setters, and a non-empty map turns
	 * supportsDifferentStatusColor on.
	 */
	private transient Map<String, ColorRecord> statusMap = new HashMap<String, ColorRecord>();
	/**
	 * When set by setDefaultSort, this is the map entry itself, so later sort changes made through
	 * the map are seen here too.
	 */
	private transient ViewableInfo defaultSort;
	/**
	 * Holds rules registered by addRule; writeObject does not write it, so after readObject it
	 * starts with only what initializeRules adds.
	 */
	private transient MetaRule rules = new MetaRule();
	private transient Dimension defaultSize = null;
	private transient int resultRowsLimit = DEFAULT_RESULT_ROWS_LIMIT;
	private transient Dimension defaultCriteriaSize = null;
	private transient Color resultBackground = null;
	private transient Color resultGridColor = null;
	private transient boolean showGrid = true;
	private transient boolean showHorizontalLines = true;
	private transient boolean showVerticalLines = true;
	private transient boolean showStatusColumn = false;
	private transient boolean maximizable = false;
	private transient int rowMargin = 0;
	private transient int rowHeight = 0;
	private transient boolean statusSearching = false;
	private transient FindOperation findOperation;
	private transient String[] defaultStatus;
	private transient String titleProp;
	private transient String titleLngBase;
	private transient String finderPrintDocumentIdentifier;
	
	/**
	 * Non-null only for a subclass whose class loader is a ModuleProvider; the copy constructor
	 * shares it.
	 */
	private transient ClassLoader loader;
	
	//----- CONSTRUCTORS
	public FinderInfo() {
		// A plain FinderInfo never records a loader; only subclasses loaded by a ModuleProvider
		// do.
		Class<? extends FinderInfo> clazz = this.getClass();
		if (!clazz.equals(FinderInfo.class)) {
			ClassLoader loader = clazz.getClassLoader();
			if (loader instanceof ModuleProvider) {
				this.loader = loader;
			}
		}
		try {
			// loader here is the field, since the local declared above is scoped to the if block.
			// The finally clears the thread-local even if definition throws. Subclass field
			// initializers have not run yet at this point, because they execute only after this
			// superclass constructor returns.
			tlClassLoader.set(loader);
			define_FinderModel();
		} finally {
			tlClassLoader.set(null);
		}		
		// Runs after the model is defined, once the thread-local has been cleared.
		initializeRules();
	}
  
	@SuppressWarnings("deprecation")
	public FinderInfo(FinderInfo src) { 
		// The loader is shared, and it is published again while the search structures are copied.
		loader = src.loader;
		try {
			tlClassLoader.set(loader);

			FindItemStructure fis[] = src.getSearchFldsInfo();
			for (int i=0; i<fis.length; i++) {
				// as FindOperation can set hidden to them
				// we need to keep all the info about hidden flag
				// source is source, finder background is a workplace
				FindItemStructure f = new FindItemStructure(fis[i]); 
				f.setHidden(fis[i].isHidden());
				// Re-registering in the source's sorted order assigns positions 1..n again, so the
				// copy keeps the criteria order.
				addFinder_SearchFld(f);
			}
		} finally {
			tlClassLoader.set(null);
		}
		
		// viwable
		ViewableInfo vi[] = src.getViewFlds();
		// The first pass registers copies in source order, which numbers positions 1..n; a copy's
		// sort chain can only resolve columns registered before it.
		for (int i=0; i<vi.length; i++) {
			addFinder_ViewFld(new ViewableInfo(vi[i]));
		}
		// The second pass rebuilds every chain once all columns exist. Example: column a with
		// chain [b] is copied before b is registered, so its chain first holds null; here it is
		// rebuilt and points at this instance's b.
		for (int i=0; i<vi.length; i++) {
			if (vi[i].sList != null) {
				viewableFlds.get(vi[i].name).sList = new SortableList(vi[i].sList, this);
			}
		}
		ViewableInfo defSort = src.getDefaultSort();
		if (defSort != null) {
			// This is a separate copy rather than the map entry; equals and hashCode by name still
			// match it to the column of the same name.
			defaultSort = new ViewableInfo(defSort);
		}

		// status
		for (Map.Entry<String, ColorRecord> entry : src.statusMap.entrySet()) {
			String status = entry.getKey();
			ColorRecord rec = entry.getValue();
			// Null records are skipped; the others are copied, so a color change on one instance
			// does not affect the other.
			if (rec != null) {
				statusMap.put(status, new ColorRecord(rec));
			}
		}
		
		// rules
		rules.addAll(src.rules);
		
		// sizes
		this.defaultSize = src.defaultSize;
		// Both Dimension references are shared with the source rather than copied, so mutating one
		// object changes both instances.
		this.defaultCriteriaSize = src.defaultCriteriaSize;

		// result colors
		this.resultBackground = src.resultBackground;
		this.resultGridColor = src.resultGridColor;
		this.showGrid = src.showGrid;
		this.showHorizontalLines = src.showHorizontalLines;
		this.showVerticalLines = src.showVerticalLines;
		
		this.rowMargin = src.rowMargin;
		this.rowHeight = src.rowHeight;

		this.statusSearching = src.statusSearching;
		// getDefaultStatus returns a clone, so the two instances do not share the array.
		this.defaultStatus = src.getDefaultStatus();
		this.maximizable = src.maximizable;
		this.finderPrintDocumentIdentifier = src.finderPrintDocumentIdentifier;
		// Copied so that later setOrderBy calls on the copy continue the source's numbering.
		this.orderedByCount = src.orderedByCount;
		
		// title
		this.titleLngBase = src.titleLngBase;
		this.titleProp = src.titleProp;

		// initializeRules is not called here; the copy's rules come only from the source through
		// addAll.
		this.resultRowsLimit = src.resultRowsLimit; 
	}

	/**
	 * Hook for subclasses to add rules; it runs after define_FinderModel and again at the end of
	 * readObject.
	 */
	protected void initializeRules() {
	}

	/**
	 * Hook for subclasses to declare criteria, columns, sorts and colors; only the no-argument
	 * constructor calls it, once.
	 */
	protected void define_FinderModel() {
	}

	public void setTitle(String titleProp, String lngBase) {
		this.titleProp = titleProp;
		this.titleLngBase = lngBase;
	}
	
	public void setTitle(IntlObj title) {
		this.titleLngBase = title.getBase();
		this.titleProp = title.getKey();
	}
	
	public String getTitleProp() {
		return titleProp;
	}

	public String getTitleLngBase() {
		return titleLngBase;
	}

	public void setStatusSearching(boolean value) {
		this.statusSearching = value;
	}
	
	public boolean isStatusSearching() {
		return statusSearching;
	}
	
	protected void addFinder_SearchFld(FindItemStructure info) {
		// The position is size+1 at insertion. Example: a, b and c get 1, 2 and 3; re-adding b
		// replaces it with position 4, so the getters then list a, c, b.
		SearchableInfo si = new SearchableInfo(info, criterionFlds.size() + 1);
		criterionFlds.put(info.getNickName(), si);
	}
	
	public void addFinder_SearchFld(String name, Object description, String type) {
		addFinder_SearchFld(new FindItemStructure(name, description, type));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, String format) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, format));
	}

	public void addFinder_SearchFld(String name, Object description, String type, int allowed[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, allowed));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, String format, int allowed[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, format, allowed));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, int defaultOperation) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, defaultOperation));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, String format, int defaultOperation) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, format, defaultOperation));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, int defaultOperation, int allowed[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, defaultOperation, allowed));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, String format, int defaultOperation, int allowed[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, format, defaultOperation, allowed));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, Object initargs[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, initargs));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, String format, Object initargs[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, format, initargs));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, Object initargs[], int allowed[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, initargs, allowed));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, String format, Object initargs[], int allowed[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, format, initargs, allowed));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, Object initargs[], int defaultOperation) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, initargs, defaultOperation));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, String format, Object initargs[], int defaultOperation) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, format, initargs, defaultOperation));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, Object initargs[], int defaultOperation, int allowed[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, initargs, defaultOperation, allowed));
	}
	
	public void addFinder_SearchFld(String name, Object description, String type, String format, Object initargs[], int defaultOperation, int allowed[]) {
		addFinder_SearchFld(new FindItemStructure(name, description, type, format, initargs, defaultOperation, allowed));
	}
	
	/**
	 * The order structure is stored as an ordinary criterion under its nickname.
	 */
	public void setGCFOrder(GCFOrderFindItemStructure order) {
		addFinder_SearchFld(order);
	}

	public int getSearchFldSize() {
		return criterionFlds.size();
	}
	
	public FindItemStructure[] getSearchFldsInfo() { 
		// HashMap values have no order, so they are sorted by pos. The array holds the stored
		// FindItemStructure objects themselves, so changes made to them persist.
		List<SearchableInfo> v = new ArrayList<FinderInfo.SearchableInfo>(criterionFlds.values());
		Collections.sort(v);
		List<FindItemStructure> rval = new ArrayList<FindItemStructure>();
		for (SearchableInfo si : v) {
			rval.add(si.baseInfo);
		}
		
		return rval.toArray(new FindItemStructure[rval.size()]);
	}
	
	public SearchableInfo getSearchFldInfo(String name) {
		return criterionFlds.get(name);
	}

	public boolean containsSearchFldInfo(String name) {
		return criterionFlds.containsKey(name);
	}

	private void addFinder_ViewFld(ViewableInfo info) {
		// The position is reassigned on every add, overwriting any pos the object already carried;
		// a repeated name replaces the old column and gets a later position.
		info.pos = viewableFlds.size()+1;
		
		viewableFlds.put(info.name, info);
	}
	
	public void addFinder_ViewFld(String name, Object description) {
		addFinder_ViewFld(new ViewableInfo(name, description));
	}

	public void addFinder_ViewFld(String name, Object description, String resultPattern) {
		addFinder_ViewFld(new ViewableInfo(name, description, resultPattern));
	}

	public void addFinder_ViewFld(String name, Object description, int width) {
		addFinder_ViewFld(new ViewableInfo(name, description, width));
	}

	public void addFinder_ViewFld(String name, Object description, String resultPattern, int width) {
		addFinder_ViewFld(new ViewableInfo(name, description, resultPattern, width));
	}

	public void addFinder_ViewFld(String name, Object description, int width, int min, int max) {
		addFinder_ViewFld(new ViewableInfo(name, description, width, min, max));
	}

	public void addFinder_ViewFld(String name, Object description, String resultPattern, int width, int min, int max) {
		addFinder_ViewFld(new ViewableInfo(name, description, resultPattern, width, min, max));
	}

	/**
	 * Uses STATUS as both the name and the description.
	 */
	public void addStatus_ViewFld() {
		addFinder_ViewFld(STATUS, STATUS);
	}

	public int getViewFldSize() {
		return viewableFlds.size();
	}
	
	public ViewableInfo[] getViewFlds() {
		List<ViewableInfo> v = new ArrayList<FinderInfo.ViewableInfo>(viewableFlds.values());
		Collections.sort(v);
		return v.toArray(new ViewableInfo[v.size()]);
	}

	public boolean containsViewFldInfo(String name) {
		return viewableFlds.containsKey(name);
	}
	
	public void setDefaultSort(String name, int type) {
		ViewableInfo info = viewableFlds.get(name);
		// The column must already be registered, which Util._assert checks. Its own sort type is
		// changed, and that same object becomes the default.
		Util._assert(info != null, " There is no added item with \"" + name + "\" into the finder info.");
		
		info.setSort(type);
		defaultSort = info;
	}

	public void setDefaultSort(ListViewableFields list, int type) {
		setSort(list, type);
		// The default is the list's head column, which setSort has just given the chain.
		String name = list.list.getFirst();
		ViewableInfo info = viewableFlds.get(name);
		defaultSort = info;
	}
	
	public ViewableInfo getDefaultSort() {
		return defaultSort;
	}
	
	public void setSort(String name, int type) {
		ViewableInfo info = viewableFlds.get(name);
		Util._assert(info != null, " There is no added item with \"" + name + "\" into the finder info.");
		
		info.setSort(type);
	}
	
	public void setSort(ListViewableFields list, int type) {
		// An empty list would make next() throw NoSuchElementException; the getList factories
		// always produce at least two names.
		Iterator<String> iterator = list.list.iterator();
		String name = iterator.next();
		ViewableInfo info = viewableFlds.get(name);
		Util._assert(info != null, " There is no added item with \"" + name + "\" into the finder info.");
		
		// Only the head column receives the chain, and each follower must also be registered.
		// Example: names [a, b, c] give a the chain [b, c] with the given sort type, while b and c
		// themselves are unchanged.
		SortableList sList = new SortableList(info);
		while (iterator.hasNext()) {
			name = iterator.next();
			ViewableInfo item = viewableFlds.get(name);
			Util._assert(item != null, " There is no added item with \"" + name + "\" into the finder info.");
			
			sList.add(new SortableItem(item));
		}
		info.setSort(sList, type);
	}
	
	//Hack
	private int orderedByCount = 0;
	/**
	 * Each call takes the next index, even for a column that is already ordered. Example: a
	 * ascending, then b descending, gives a index 0, b index 1 and a count of 2; ordering a again
	 * gives it index 2.
	 */
	public void setOrderBy(String name, boolean asc) {
		ViewableInfo info = viewableFlds.get(name);
		Util._assert(info != null, " There is no added item with \"" + name + "\" into the finder info.");
		
		info.setOrderBy(asc, orderedByCount++);
	}
	
	public int getOrderedByCount() {
		return orderedByCount;
	}
	
	/**
	 * Unknown names report false here and in the two direction checks, and getOrderedByIndex
	 * returns -1 for them.
	 */
	public boolean isOrderBy(String name) {
		ViewableInfo info = viewableFlds.get(name);
		return info != null && info.isOrderBy();
	}
	
	public boolean isAscendingOrderBy(String name) {
		ViewableInfo info = viewableFlds.get(name);
		return info != null && info.isAscendingOrderBy();
	}

	public boolean isDescendingOrderBy(String name) {
		ViewableInfo info = viewableFlds.get(name);
		return info != null && info.isDescendingOrderBy();
	}
	
	public int getOrderedByIndex(String name) {
		ViewableInfo info = viewableFlds.get(name);
		return info != null ? info.getOrderedByIndex() : -1;
	}
	
	//END Hack
	
	public synchronized Set<String> getFinderResultStatusSet() {
		// Returns the map's live key view; the lock covers only obtaining it, not later iteration.
		return statusMap.keySet();
	}
	
	/**
	 * Null when the status has no record, and also for a color that was never set in an existing
	 * record.
	 */
	public synchronized Color getFinderResultStatusForeground(String status, boolean selected) {
		ColorRecord rec = statusMap.get(status);
		if (rec == null) {
			return null;
		} else if (selected) {
			return rec.selectedForeground;
		} else {
			return rec.foreground;
		}
	}
	
	public synchronized Color getFinderResultStatusBackground(String status, boolean selected) {
		ColorRecord rec = statusMap.get(status);
		if (rec == null) {
			return null;
		} else if (selected) {
			return rec.selectedBackground;
		} else {
			return rec.background;
		}			
	}
	
	/**
	 * Creates the record on first use; only background changes, so the other colors of a new
	 * record stay null.
	 */
	public synchronized void finderResultSetColor(String status, Color background) {
		ColorRecord rec = statusMap.get(status);
		if (rec == null) {
			rec = new ColorRecord();
			statusMap.put(status, rec);
		}
		rec.background = background;
	}
	
	public synchronized void finderResultSetColor(String status, Color background, Color foreground) {
		ColorRecord rec = statusMap.get(status);
		if (rec == null) {
			rec = new ColorRecord();
			statusMap.put(status, rec);
		}
		rec.background = background;
		rec.foreground = foreground;
	}
	
	public synchronized void finderResultSelectedSetColor(String status, Color background) {
		ColorRecord rec = statusMap.get(status);
		if (rec == null) {
			rec = new ColorRecord();
			statusMap.put(status, rec);
		}
		rec.selectedBackground = background;
	}
	
	public synchronized void finderResultSelectedSetColor(String status, Color background, Color foreground) {
		ColorRecord rec = statusMap.get(status);
		if (rec == null) {
			rec = new ColorRecord();
			statusMap.put(status, rec);
		}
		rec.selectedBackground = background;
		rec.selectedForeground = foreground;
	}
	
	/**
	 * Becomes true once any color setter has run for any status; no method removes records.
	 */
	public boolean supportsDifferentStatusColor() {
		return !statusMap.isEmpty();
	}
	
	/**
	 * Unsynchronized lookup of the unselected background; null for an unknown status.
	 */
	public Color getBackgroundColor(String status) {
		ColorRecord rec = statusMap.get(status);
		if (rec != null) {
			return rec.background;
		} else {
			return null;
		}
	}

	public Color getForegroundColor(String status) {
		ColorRecord rec = statusMap.get(status);
		if (rec != null) {
			return rec.foreground;
		} else {
			return null;
		}
	}
	
	public Color getSelectionBackgroundColor(String status) {
		ColorRecord rec = statusMap.get(status);
		if (rec != null) {
			return rec.selectedBackground;
		} else {
			return null;
		}
	}

	public Color getSelectionForegroundColor(String status) {
		ColorRecord rec = statusMap.get(status);
		if (rec != null) {
			return rec.selectedForeground;
		} else {
			return null;
		}
	}
	
	public void setDefaultSize(int width, int height) {
		// Each call allocates a fresh Dimension, whereas the Dimension overload below stores the
		// caller's object as given.
		this.defaultSize = new Dimension(width, height);
	}

	public void setDefaultSize(Dimension size) {
		this.defaultSize = size;
	}

	public Dimension getDefaultSize() {
		return defaultSize;
	}

	public void setDefaultCriteriaSize(int width, int height) {
		this.defaultCriteriaSize = new Dimension(width, height);
	}

	public void setDefaultCriteriaSize(Dimension size) {
		this.defaultCriteriaSize = size;
	}

	public Dimension getDefaultCriteriaSize() {
		return defaultCriteriaSize;
	}
	
	public void setResultBackground(Color resultBackground) {
		this.resultBackground = resultBackground;
	}
	
	public Color getResultBackground() {
		return resultBackground;
	}

	public void setResultGridColor(Color resultGridColor) {
		this.resultGridColor = resultGridColor;
	}

	public Color getResultGridColor() {
		return resultGridColor;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public boolean getShowGrid() {
		return showGrid;
	}

	public void setShowHorizontalLines(boolean showHorizontalLines) {
		this.showHorizontalLines = showHorizontalLines;
	}

	public boolean getShowHorizontalLines() {
		return showHorizontalLines;
	}

	public void setShowVerticalLines(boolean showVerticalLines) {
		this.showVerticalLines = showVerticalLines;
	}

	public boolean getShowVerticalLines() {
		return showVerticalLines;
	}

	public void setRowMargin(int rowMargin) {
		this.rowMargin = rowMargin;
	}
	
	public int getRowMargin() {
		return rowMargin;
	}

	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}
	
	public int getRowHeight() {
		return rowHeight;
	}
	
	/**
	 * Stored as given, with no range check here.
	 */
	public void setResultRowsLimit(int limit) {
		this.resultRowsLimit = limit;
	}
	
	public int getResultRowsLimit() {
		return resultRowsLimit;
	}
	
	public void setMaximizable(boolean maximizable) {
		this.maximizable = maximizable;
	}

	public boolean isMaximizable() {
		return maximizable;
	}

	public void setDefaultStatus(String defaultStatus) {
		// Wraps the single value; a null argument becomes a one-element array holding null rather
		// than clearing the status.
		setDefaultStatusOr(new String[] {defaultStatus});
	}
	
	public void setDefaultStatusOr(String defaultStatus[]) {
		// Null or empty clears the default; otherwise the array is cloned, so later changes by the
		// caller do not reach it.
		if (defaultStatus != null && defaultStatus.length > 0) {
			this.defaultStatus = defaultStatus.clone();
		} else {
			this.defaultStatus = null;
		}
	}

	public String[] getDefaultStatus() {
		// Returns a fresh clone on each call, or null.
		return this.defaultStatus != null ? this.defaultStatus.clone() : null;
	}
	
	void setFindOperation(FindOperation findOperation) {
		// Binding the same operation again is allowed and reruns the hiding below; binding a
		// different one throws Error.
		if (this.findOperation != null && this.findOperation != findOperation) {
			throw new Error("The finder info can be used only by one finder operation. " + findOperation + " " + this.findOperation);
		}
		this.findOperation = findOperation;
		
		// fields that already carry a value are hidden
		FindItemStructure searchFields[] = this.getSearchFldsInfo();
		for (int i=0; i<searchFields.length; i++) {
			if (searchFields[i].getFirstValue() != null) {
				searchFields[i].setHidden(true);
			}
		}
	}
	
	public FindOperation getFindOperation() {
		return findOperation;
	}
	
	public void addRule(RuleInterface rule) {
		rules.add(rule);
	}
	
	public void fire(FinderEvent event) {
		// Events reach only the rules held at this moment.
		rules.applyEvent(event);
	}
	
	public void setCustomPrintDocumentIdentifier(String identifier) {
		this.finderPrintDocumentIdentifier = identifier;
	}
	
	public String getCustomPrintDocumentIdentifier() {
		return this.finderPrintDocumentIdentifier;
	}

	/**
	 * Writes each element, then a null terminator that readObject loops until, so no element may
	 * itself be null.
	 */
	private void writeObject(ObjectOutputStream out, Iterator<?> iterator) throws IOException {
		while (iterator.hasNext()) {
			out.writeObject(iterator.next());
		}
		out.writeObject(null);
	}
	
	/**
	 * The sequence must match readObject exactly: criteria, columns and status pairs, each ended
	 * by null, then the scalars in this order, including resultRowsLimit between titleLngBase and
	 * titleProp.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		writeObject(out, criterionFlds.values().iterator());
		writeObject(out, viewableFlds.values().iterator());
		// Each status is written as its key followed by its record, and one null ends the map; a
		// null key would end the map early on read.
		for (Map.Entry<String, ColorRecord> entry : statusMap.entrySet()) {
			out.writeObject(entry.getKey());
			out.writeObject(entry.getValue());
		}
		out.writeObject(null);
		// Java serialization keeps object identity within one stream, so a defaultSort that was a
		// map entry reads back as that same column object.
		out.writeObject(defaultSort);
		out.writeObject(defaultSize);
		out.writeObject(defaultCriteriaSize);
		out.writeObject(resultBackground);
		out.writeObject(resultGridColor);
		out.writeBoolean(showGrid);
		out.writeBoolean(showHorizontalLines);
		out.writeBoolean(showVerticalLines);
		out.writeInt(rowMargin);
		out.writeInt(rowHeight);
		out.writeBoolean(statusSearching);
		out.writeObject(findOperation);
		out.writeObject(defaultStatus);
		out.writeObject(titleLngBase);
		out.writeInt(resultRowsLimit);
		out.writeObject(titleProp);
		out.writeBoolean(maximizable);
		out.writeObject(finderPrintDocumentIdentifier);
		out.writeInt(orderedByCount);
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Declaration initializers of transient fields do not run on deserialization, so every map
		// is recreated here before it is filled.
		criterionFlds = new HashMap<Object, SearchableInfo>();
		Object o = in.readObject();
		while (o != null) {
			SearchableInfo si = (SearchableInfo)o;
			// Keys are rebuilt from the nickname or name each entry carries, since only values
			// were written.
			criterionFlds.put(si.baseInfo.getNickName(), si);
			o = in.readObject();
		}
		
		viewableFlds = new HashMap<String, ViewableInfo>();
		o = in.readObject();
		while (o != null) {
			ViewableInfo vi = (ViewableInfo)o;
			viewableFlds.put(vi.name, vi);
			o = in.readObject();
		}
		
		statusMap = new HashMap<String, FinderInfo.ColorRecord>();
		o = in.readObject();
		while (o != null) {
			// Reads a key and then its record, until the null terminator.
			String key = (String)o;
			ColorRecord val = (ColorRecord)in.readObject();
			statusMap.put(key, val);
			o = in.readObject();
		}
		
		defaultSort = (ViewableInfo)in.readObject();
		defaultSize = (Dimension)in.readObject();
		defaultCriteriaSize = (Dimension)in.readObject();
		resultBackground = (Color)in.readObject();
		resultGridColor = (Color)in.readObject();
		showGrid = in.readBoolean() ;
		showHorizontalLines = in.readBoolean();
		showVerticalLines = in.readBoolean();
		rowMargin = in.readInt();
		rowHeight = in.readInt();
		statusSearching = in.readBoolean();
		findOperation = (FindOperation)in.readObject();
		defaultStatus = (String[])in.readObject();
		titleLngBase = (String)in.readObject();
		resultRowsLimit = in.readInt();
		titleProp = (String)in.readObject();
		maximizable = in.readBoolean();
		finderPrintDocumentIdentifier = (String)in.readObject();
		orderedByCount = in.readInt();
		// Rules were not serialized; a fresh MetaRule is filled by initializeRules alone.
		rules = new MetaRule();
		initializeRules();
	}

	/**
	 * Four colors per status, for normal and selected rows; any of them may be null.
	 */
	private static class ColorRecord implements Serializable {
		private Color background;
		private Color foreground;
		private Color selectedBackground;
		private Color selectedForeground;

		static final long serialVersionUID = -4781210834680183935L;
		
		ColorRecord() {
		}
		
		/**
		 * Shallow copy; the Color instances are shared.
		 */
		ColorRecord(ColorRecord src) {
			this.background = src.background;
			this.foreground = src.foreground;
			this.selectedBackground = src.selectedBackground;
			this.selectedForeground = src.selectedForeground;
		}
	}
	
	/**
	 * Factories that build a list of names for setSort. All but this one mutate and return a list
	 * passed in, so reusing a list across calls shares its contents. Example: getList(getList("a",
	 * "b"), "c") yields [a, b, c].
	 */
	public static ListViewableFields getList(String first, String next) {
		ListViewableFields list = new ListViewableFields();
		list.add(first);
		list.add(next);
		return list;
	}
	
	public static ListViewableFields getList(ListViewableFields first, String next) {
		ListViewableFields list = first;
		list.add(next);
		return list;
	}
	
	/**
	 * Prepends first to next and returns next itself.
	 */
	public static ListViewableFields getList(String first, ListViewableFields next) {
		ListViewableFields list = next;
		list.addFirst(first);
		return list;
	}
	
	/**
	 * Appends next's names to first and returns first; next is left as it was.
	 */
	public static ListViewableFields getList(ListViewableFields first, ListViewableFields next) {
		ListViewableFields list = first;
		list.add(next);
		return list;
	}

	/**
	 * Returns the name unchanged.
	 */
	public static String de(String name) {
		return name;
	}
	
	/**
	 * Starts a dotted path. Example: ds("order").ds("line").de("qty") gives "order.line.qty": the
	 * first segment holds "order.", the second holds "order.line.", and de appends "qty".
	 */
	public static DataSegment ds(String name) {
		return new DataSegment(name);
	}
	
	public static class DataSegment {
		private final String str;
		public DataSegment(String str) {
			// The trailing dot is added once here, so ds and de only concatenate.
			this.str = str+".";
		}
		
		public DataSegment ds(String dsName) {
			return new DataSegment(str+dsName);
		}

		public String de(String deName) {
			return str+deName;
		}
	}
}
