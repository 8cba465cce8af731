package com.almemex.clientinterface;

import android.content.Context;

/**
 * Stand-in for the crash-report SDK's entry point, which no registry serves. A session is only
 * noted: no report is collected or sent.
 */
public final class URQAController {
    private static String apiKey;

    private URQAController() {
    }

    public static void InitializeAndStartSession(Context context, String key) {
        apiKey = key;
    }
}
