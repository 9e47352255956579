// Stand-in for the Appnext SDK (not served): only remembers the application context.
package com.appnext.base;

import android.content.Context;

public final class Appnext {
    private static Context context;

    private Appnext() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
