/*
 * Caches the screen density from the context's display metrics in a static field; it stays 1.0
 * until init runs.
 */
package com.talmevio.common;

import android.content.Context;

public class DensityUtil {
    private static float density = 1.0f;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }
}
