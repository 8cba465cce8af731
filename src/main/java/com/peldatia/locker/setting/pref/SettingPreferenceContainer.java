/*
 * Holds parsed preferences keyed by their key, in insertion order, which sets the order in which
 * rows are inflated. A second preference with the same key replaces the first but keeps its
 * original position.
 */
package com.peldatia.locker.setting.pref;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SettingPreferenceContainer {
    private Map<String, SettingTextPreference> container = new LinkedHashMap<String, SettingTextPreference>();

    public Collection<SettingTextPreference> getSettingPreferenceList() {
        return container.values();
    }

    public SettingTextPreference get(String key) {
        return container.get(key);
    }

    public void addSettingPreference(SettingTextPreference settingTextPreference) {
        container.put(settingTextPreference.getKey(), settingTextPreference);
    }

    public void clear() {
        container.clear();
    }
}
