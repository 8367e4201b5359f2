/*
 * Stand-in for Baidu Mobile Statistics' StatService, an analytics service that no package registry
 * serves and that is not rebuilt here: it records nothing and sends nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
