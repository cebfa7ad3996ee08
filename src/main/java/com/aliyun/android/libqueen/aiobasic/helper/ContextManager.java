package com.aliyun.android.libqueen.aiobasic.helper;

import android.content.Context;

/**
 * Holds the context that the library's caller hands in; helpers read it from here.
 */
public class ContextManager {

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
