/*
 * Callback pair telling a caller that a setting was changed or cancelled.
 */
package com.peldatia.locker.setting;

public interface OnSettingChangeListener {
    void onChanged();
    void onCancel();
}
