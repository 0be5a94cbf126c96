/*
 * Looks up resource ids by name at run time in the app's own package.
 */
package com.renvozo.net;

import android.content.Context;

/**
 * Resources looked up by name in the app's package.
 */
public class ResourceUtil {

    /**
     * getIdentifier returns 0 when no resource of that name and type exists.
     */
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
