/*
 * Indexes widget groups by their key; adding a group whose key is already present replaces the
 * earlier one.
 */
package com.peldatia.locker.widget;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WidgetContainer {

	private Map<String, WidgetGroup> widgetGroupMap;

	public WidgetContainer() {
		widgetGroupMap = new HashMap<String, WidgetGroup>();
	}

	/**
	 * Both views are backed by the map, so they reflect later additions.
	 */
	public Collection<WidgetGroup> getWidgetGroupList() {
		return widgetGroupMap.values();
	}

	public Set<String> getWidgetGroupKeys() {
		return widgetGroupMap.keySet();
	}

	public boolean containsKey(String tag) {
		return widgetGroupMap.containsKey(tag);
	}

	public WidgetGroup get(String tag) {
		return widgetGroupMap.get(tag);
	}

	public void addWidgetGroup(WidgetGroup widgetGroup) {
		widgetGroupMap.put(widgetGroup.getKey(), widgetGroup);
	}

}
