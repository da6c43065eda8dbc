/*
 * Runs one kernel event through a set of child rules, so a group of rules can act as one rule.
 * Each rule is registered under an event ID and a layer. The inner container keeps one sorted list
 * per event ID and a flat list in registration order. Each registration gets an increasing
 * position that breaks ties within a layer. To execute, the lists for EVENT_ANY and for the
 * event's own ID are copied and merged, lowest layer first. Running stops at the first rule that
 * consumes the event, unless turnExecuteConsumedRules has been called.
 */
package so.kernel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import so.kernel.core.events.EventConstants;
import so.util.collections.EnumerationIter;

public class MetaRule implements RuleInterface {
	public static final int DEFAULT_LAYER = 100;

	/**
	 * Lowest possible layer; per-ID lists sort by ascending layer, so rules added with it run
	 * before every other layer.
	 */
	public static final int ALWAYS_TOP = Integer.MIN_VALUE;

	/**
	 * Highest possible layer, so rules added with it run after all others.
	 */
	public static final int ALWAYS_BOTTOM = Integer.MAX_VALUE;

	private static final Integer I_EVENT_ANY = Integer.valueOf(EventConstants.EVENT_ANY);

	/**
	 * Set to true only by turnExecuteConsumedRules, and nothing sets it back to false; while true,
	 * rules keep running after the event is consumed.
	 */
	private boolean executeConsumed;
	
	private final RuleContainer container;
	
	/**
	 * When true, rules that share a layer run newest registration first instead of oldest first;
	 * layers themselves still run in ascending order.
	 */
	private boolean reversiveOrder;
	
	
	public MetaRule() {
		this(false);
	}

	public MetaRule(boolean reversiveOrder) {
		this.executeConsumed=false;
		this.container = new RuleContainer();
		this.reversiveOrder = reversiveOrder;
	}
	
	/**
	 * Copies every registration of metaRule into this one with the same layer, and leaves the
	 * source unchanged. Each source item sits in exactly one per-ID list, so the search finds its
	 * ID; EVENT_ANY is used only if none is found. New positions are taken here in the source's
	 * registration order, so rules in the same layer keep their relative order.
	 */
	public void addAll(MetaRule metaRule) {
		if (metaRule.container.all.isEmpty()) {
			return;
		}

		Iterator<RuleItem> iter = metaRule.container.all.iterator();
		while (iter.hasNext()) {
			RuleItem ruleItem = iter.next();
			int id = EventConstants.EVENT_ANY;

			for (Map.Entry<Integer, List<RuleItem>> entry : metaRule.container.events.entrySet()) {
				List<RuleItem> v = entry.getValue();
				boolean isFound = false;
				for (RuleItem itm : v) {
					if (itm == ruleItem) {
						isFound = true;
						break;
					}
				}
				
				if (isFound) {
					id = entry.getKey().intValue();
					break;
				}
			}
			
			this.container.add(ruleItem.rule, id, ruleItem.layer);
		}
	}

	public void add(RuleInterface rule) {
		add(rule, I_EVENT_ANY.intValue(), DEFAULT_LAYER);
	}
	
	public void add(RuleInterface rule, KernelEvent event) {
		add(rule, event, DEFAULT_LAYER);
	}

	public void add(RuleInterface rule, int layer) {
		add(rule, I_EVENT_ANY.intValue(), layer);
	}

	/**
	 * Makes one registration for each ID returned by getAllEvents, all at the same layer, so size
	 * counts the rule once per ID and getRules lists it once per ID.
	 */
	public void add(RuleInterface rule, KernelEvent event, int layer) {
		KernelEvent[] ev=event.getAllEvents();
		for (int i=0; i < ev.length; i++) {
			add(rule, ev[i].getID(), layer);
		}
	}

	public void add(RuleInterface rule, int[] ids) {
		add(rule, ids, DEFAULT_LAYER);
	}

	public void add(RuleInterface rule, int[] ids, int layer) {
		for (int i=0; i < ids.length; ++i) {
			add(rule, ids[i], layer);
		}
	}
	
	/**
	 * Each call makes a separate registration even if the rule is already present, so adding one
	 * rule twice under the same ID runs it twice per event.
	 */
	public void add(RuleInterface rule, int id, int layer) {
		container.add(rule, id, layer);
	}
	
	public void remove(RuleInterface rule) {
		container.remove(rule);
	}

	/**
	 * The index counts registrations in the order getRuleAt uses, not distinct rules; an index out
	 * of range throws from the underlying list.
	 */
	public void removeAt(int index) {
		container.removeAt(index);
	}
	
	public void removeAll() {
		container.removeAll();
	}

	public int size() {
		return container.size();
	}

	public RuleInterface getRuleAt(int index) {
		return container.getRuleAt(index);
	}

	public Enumeration<RuleInterface> getRules() {
		return container.getRules();
	}

	public Enumeration<RuleInterface> getApplyRules(KernelEvent event) {
		return container.getApplyRules(event);
	}

	public boolean hasApplyRules(KernelEvent event) {
		return container.hasApplyRules(event);
	}

	public void execute(KernelEvent e) {
		applyEvent(e);
	}
	
	/**
	 * Returns false when a rule consumed the event and stopped the chain. Otherwise it returns
	 * true, which includes the case with no matching rules and the case where consumed events keep
	 * running.
	 */
	public boolean applyEvent(KernelEvent e) {
		if (e.getID() == EventConstants.EVENT_IMPOSSIBLE) {
			throw new Error("MetaRule error: attempting to apply the impossible event.");
		}
		return container.execute(e);
	}

	public void turnExecuteConsumedRules() {
		this.executeConsumed=true;
	}
	
	private class RuleContainer {
		private int pos;
		private final Map<Integer, List<RuleItem>> events;
		private final List<RuleItem> all;
		
		
		RuleContainer() {
			this.pos = 0;
			this.events = new HashMap<Integer, List<RuleItem>>();
			this.all = new ArrayList<RuleItem>(1);
		}

		/**
		 * Copies both lists while holding the lock and runs the rules after releasing it. A rule
		 * can therefore add or remove rules here during a run without changing the current pass;
		 * such changes take effect from the next event.
		 */
		boolean execute(KernelEvent e) {
			int id = e.getID();
			RuleItem[] anyItem = null;
			RuleItem[] evItem = null;
			
			synchronized (this) {
				List<RuleItem> any = events.get(I_EVENT_ANY);
				List<RuleItem> ev = events.get(id);

				// For an EVENT_ANY event both lookups return the same list, so that list is taken
				// only once, as ev, and its rules do not run twice.
				if (any != null && id != EventConstants.EVENT_ANY) {
					anyItem = any.toArray(new RuleItem[any.size()]);
				}
				
				if (ev != null) {
					evItem = ev.toArray(new RuleItem[ev.size()]);
				}
			}
			
			int anyIndex = 0;
			int evIndex = 0;
			int anyLen = anyItem != null ? anyItem.length : 0;
			int evLen = evItem != null ? evItem.length : 0;

			// merge the any-event rules with the event's own rules in sort order
			while (anyIndex < anyLen && evIndex < evLen) {
				RuleInterface rule;
				
				// Example: the any-list holds (layer 50, pos 0) and (layer 100, pos 2), and the
				// event list holds (layer 100, pos 1); rules run in the order pos 0, 1, 2, or pos
				// 0, 2, 1 with reversiveOrder. Positions are unique, so compareTo never returns 0
				// here.
				if (anyItem[anyIndex].compareTo(evItem[evIndex]) < 0) {
					rule = anyItem[anyIndex++].getRule();
				} else {
					rule = evItem[evIndex++].getRule();
				}
				
				Log.logRule(rule, e);
				rule.execute(e);
				
				if (!executeConsumed) {
					if (e.isConsumed()) {
						return false;
					}
				}
			}

			// Once the merge loop ends, at most one of these two tail loops has items left.
			while (anyIndex < anyLen) {
				RuleInterface rule = anyItem[anyIndex++].getRule();

				Log.logRule(rule, e);
				rule.execute(e);

				if (!executeConsumed) {
					if (e.isConsumed()) {
						return false;
					}
				}
			}
			
			while (evIndex < evLen) {
				RuleInterface rule = evItem[evIndex++].getRule();

				Log.logRule(rule, e);
				rule.execute(e);
				
				if (!executeConsumed) {
					if (e.isConsumed()) {
						return false;
					}
				}
			}

			return true;
		}

		synchronized void add(RuleInterface rule, int id, int layer) {
			List<RuleItem> rules = events.get(Integer.valueOf(id));
			RuleItem item = new RuleItem(rule, pos++, layer);

			if (rules == null) {
				rules = new ArrayList<RuleItem>(1);
				events.put(Integer.valueOf(id), rules);
				rules.add(item);
			} else {
				rules.add(item);
				// Keeps each per-ID list in compareTo order so that execute and getApplyRules can
				// merge the lists; a new list with one item needs no sort.
				Collections.sort(rules);
			}

			all.add(item);
		}

		synchronized void remove(RuleInterface rule) {
			int count = 0;
			Iterator<RuleItem> iterator = all.iterator();
			
			while (iterator.hasNext()) {
				// RuleItem.equals treats a RuleInterface argument as equal only when it is the
				// same wrapped rule object.
				if (iterator.next().equals(rule)) {
					iterator.remove();
					count++;
				}
			}
			
			if (count == 0) {
				return;
			}
			
			// Each removed entry of all has exactly one copy in some per-ID list, so the loop
			// stops once count copies are gone. Lists left empty stay in the map.
			for (List<RuleItem> rules : events.values()) {
				iterator = rules.iterator();

				while (iterator.hasNext()) {
					if (iterator.next().equals(rule)) {
						iterator.remove();
						if (--count == 0) {
							return;
						}
					}
				}
			}
		}

		synchronized void removeAt(int index) {
			RuleItem item = all.remove(index);

			for (List<RuleItem> rules : events.values()) {
				if (rules.remove(item)) {
					break;
				}
			}
		}

		synchronized void removeAll() {
			// Positions restart at zero because no old items are left to be ordered against.
			pos = 0;
			all.clear();
			events.clear();
		}

		int size() {
			return all.size();
		}

		RuleInterface getRuleAt(int index) {
			RuleItem item = all.get(index);
			return item.getRule();
		}

		Enumeration<RuleInterface> getRules() {
			List<RuleInterface> aux= new ArrayList<RuleInterface>(all.size() + 1);
			
			for (RuleItem item : all) {
				aux.add(item.getRule());
			}
			
			return new EnumerationIter(aux.iterator());
		}

		/**
		 * Per-ID lists can be left empty after removals, hence the isEmpty checks. Any EVENT_ANY
		 * rule makes this true for every event.
		 */
		boolean hasApplyRules(KernelEvent event) {
			int id = event.getID();
			List<RuleItem> any = events.get(I_EVENT_ANY.intValue());
			
			if (any != null && !any.isEmpty()) {
				return true;
			}

			any = events.get(id);
			
			return any != null && !any.isEmpty();
		}

		/**
		 * Uses the same copy and merge as execute but collects the rules instead of running them,
		 * giving the order in which execute would call them.
		 */
		Enumeration<RuleInterface> getApplyRules(KernelEvent event) {
			int id = event.getID();
			RuleItem[] anyItem = null;
			RuleItem[] evItem = null;
			
			synchronized (this) {
				List<RuleItem> any = events.get(I_EVENT_ANY);
				List<RuleItem> ev = events.get(id);

				if (any != null && id != EventConstants.EVENT_ANY) {
					anyItem = any.toArray(new RuleItem[any.size()]);
				}
				
				if (ev != null) {
					evItem = ev.toArray(new RuleItem[ev.size()]);
				}
			}
			
			int anyLen = anyItem != null ? anyItem.length : 0;
			int evLen = evItem != null ? evItem.length : 0;
			List<RuleInterface> rslt = new ArrayList<RuleInterface>(anyLen + evLen + 1);
			int anyIndex = 0;
			int evIndex = 0;

			while (anyIndex < anyLen && evIndex < evLen) {
				if (anyItem[anyIndex].compareTo(evItem[evIndex]) < 0) {
					rslt.add(anyItem[anyIndex++].getRule());
				} else {
					rslt.add(evItem[evIndex++].getRule());
				}
			}

			while (anyIndex < anyLen) {
				rslt.add(anyItem[anyIndex++].getRule());
			}

			while (evIndex < evLen) {
				rslt.add(evItem[evIndex++].getRule());
			}
			
			return new EnumerationIter(rslt.iterator());
		}
	}



	private class RuleItem implements Comparable<RuleItem>  {
		private final RuleInterface rule;
		private final int pos;
		private final int layer;


		RuleItem(RuleInterface rule, int pos, int layer) {
			this.rule = rule;
			this.pos = pos;
			this.layer = layer;
		}

		
		RuleInterface getRule() {
			return rule;
		}

		int getPos() {
			return pos;
		}


		/**
		 * Orders by ascending layer, then by position. It compares values instead of subtracting
		 * them, so ALWAYS_TOP against ALWAYS_BOTTOM cannot overflow. Example: two items in layer
		 * 100 with pos 3 and pos 5 give -1, or 1 under the owning MetaRule's reversiveOrder.
		 */
		public int compareTo(RuleItem anotherRuleItem) {
			int thisLayer = this.layer;   
			int thisPos = this.pos;
			int anotherPos = anotherRuleItem.pos;
			int anotherLayer = anotherRuleItem.layer;

			if (thisLayer == anotherLayer) {
				if (reversiveOrder) {
                    return (thisPos < anotherPos ? 1 : (thisPos == anotherPos ? 0 : -1));
				} else {
				    return (thisPos < anotherPos ? -1 : (thisPos == anotherPos ? 0 : 1));
				}
			} else {
				return (thisLayer < anotherLayer ? -1 : 1);
			}
		}


		@Override
		public boolean equals(Object o) {
			if (o instanceof RuleInterface) {
				return o == rule;
			}
			
			return super.equals(o);
		}
		
	}
}
