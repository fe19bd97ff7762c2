/*
 * Stand-in for an obfuscated outside SDK (package com.b.a) that no registry serves. Only the members
 * the app calls: N(Context) tells whether this process is another one than the app's own, a(Context)
 * hands out the SDK handle.
 */
package com.b.a;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class a {

    /** True only when the calling process is not the app's main process. */
    public static boolean N(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return !context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }

    public static b a(Context context) {
        return new b();
    }
}
