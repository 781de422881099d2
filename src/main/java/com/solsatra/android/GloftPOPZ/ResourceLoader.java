/*
 * Keeps the app Context in a static field and opens game data through it, trying a packaged
 * drawable resource first and then an asset. getResourceAsStream dereferences that field, so
 * setContext must run before it.
 */
package com.solsatra.android.GloftPOPZ;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {
    private static Context mContext = null;

    public static Context getContext() {
        return mContext;
    }

    public static final InputStream getResourceAsStream(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }

        // Keeps the lower-cased file name up to its first dot: "/img/Title.Big.png" becomes path
        // "img/Title.Big.png" and base name "title".
        String nameOnly = name.substring(name.lastIndexOf('/') + 1).toLowerCase();
        int idx = nameOnly.indexOf('.');
        if (idx != -1) {
            nameOnly = nameOnly.substring(0, idx);
        }

        // packaged resources are named "res_" plus the lower-case base name
        String newName = name.substring(0, name.lastIndexOf('/') + 1) + "res_" + nameOnly;

        // A zero id means no drawable matched. Lookup then falls back to the assets folder with
        // the original path and returns null if that open fails too.
        int resId = mContext.getResources().getIdentifier(newName, "drawable", mContext.getPackageName());
        if (resId != 0) {
            InputStream ret = mContext.getResources().openRawResource(resId);
            if (ret != null) {
                return ret;
            }
        }

        try {
            return mContext.getAssets().open(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static void setContext(Context context) {
        mContext = context;
    }
}
