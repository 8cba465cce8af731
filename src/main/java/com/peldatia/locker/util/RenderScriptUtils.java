/*
 * Reports whether Build.CPU_ABI is exactly "armeabi-v7a", "x86" or "mips", as a case-sensitive
 * string match.
 */
package com.peldatia.locker.util;

import android.os.Build;
import android.text.TextUtils;

public class RenderScriptUtils {

    public static boolean isRenderScriptSupportable() {
        return (TextUtils.equals(Build.CPU_ABI, "armeabi-v7a")
                || TextUtils.equals(Build.CPU_ABI, "x86")
                || TextUtils.equals(Build.CPU_ABI, "mips"));
    }

}
