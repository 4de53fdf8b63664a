/*
 * Each getter resolves a resource id by name and type against the running app's package, returning
 * 0 when no such resource exists, as Resources.getIdentifier does.
 */
package com.wellelor.parameter.util;

import android.content.Context;

/**
 * 按名称查找应用包中的资源，库本身不带R
 */
public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getDimens(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Looks in the host app's package, where merged library resources live.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
