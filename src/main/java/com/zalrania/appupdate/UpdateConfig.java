/*
 * Holds static settings shared across the update package; enabled starts true and DEBUG starts
 * false.
 */
package com.zalrania.appupdate;

import android.content.Context;

/**
 * =================================
 * <p>
 * 更新配置类
 * <p>
 * =================================
 */
class UpdateConfig {
    static Context appContext;
    static boolean DEBUG;
    static boolean enabled = true;
}
