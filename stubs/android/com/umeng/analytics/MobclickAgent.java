/*
 * Stand-in for the Umeng analytics SDK, an analytics service that is not rebuilt here. It keeps
 * the one call the app makes and sends nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {
    }
}
