/*
 * Stores and reads a single privacy-agreement flag in a private SharedPreferences file, with save
 * and load each acting only on that one key.
 */
package com.peldatia.locker.agreement;

import android.content.Context;
import android.content.SharedPreferences;

public class AgreementPref {

    public static final String KEY_PREF = "pref_agreement";
    public static final String KEY_BOOL_AGREEMENT = "pref_bool_agreement";

    /**
     * Returns the stored flag, or false when it was never saved.
     */
    public static boolean isNeedToAgreementPrivacy(Context context){
        return (Boolean) AgreementPref.load(context, AgreementPref.KEY_BOOL_AGREEMENT);
    }

    public static void setAgreementPrivacy(Context context, boolean bSet) {
        save(context, KEY_BOOL_AGREEMENT, bSet);
    }

    /**
     * Writes only when key is the agreement key, casting value to Boolean; any other key commits
     * an empty edit synchronously.
     */
    public static void save(Context context, String key, Object value) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = pref.edit();
        if(key.equals(KEY_BOOL_AGREEMENT))           pe.putBoolean(key, (Boolean) value);
        pe.commit();
    }

    /**
     * Returns false for an unsaved flag and null for any other key, so callers that unbox the
     * result must pass the agreement key.
     */
    public static Object load(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
        if(key.equals(KEY_BOOL_AGREEMENT))        return pref.getBoolean(key, false);

        return null;
    }
}
