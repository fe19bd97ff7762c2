/*
 * Calls the uncaught-exception handler directly while a MainActivity is running. It checks for a
 * toast, a crash.log entry in the files directory, the activity finishing, a restart alarm aimed
 * at WelcomeActivity and the process being killed. A second crash straight after the first must
 * schedule no restart. The handler ends by exiting, so crash turns that exit into an exception it
 * can catch and check.
 */
package com.zalrania.btxthermal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.activity.MainActivity;
import com.zalrania.btxthermal.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

/** What an uncaught exception leads to. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashToastsLogsFinishesScreensAndSchedulesRestartUnlessTheLastWasUnderTenSecondsAgo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        crash(new IllegalStateException("first failure"));
        // Polls in 10 ms steps for up to five seconds. If no toast appears by then, the next
        // assertion fails.
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10); // the toast is shown from a thread of its own
        }
        assertEquals("Sorry, the app crashed and will restart", ShadowToast.getTextOfLatestToast());
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("IllegalStateException: first failure"));
        assertTrue(main.isFinishing());
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(restart.operation);
        // The first alarm was cancelled, so a null next alarm can only mean that this second
        // crash, well under ten seconds after the first, scheduled none.
        crash(new IllegalStateException("second failure"));
        assertNull(alarms.getNextScheduledAlarm());
    }

    /**
     * Runs the handler as the failing thread would. It ends by exiting the process, which is
     * refused here so that the test JVM lives on.
     */
    private static void crash(Throwable failure) {
        // Both checkPermission overrides allow everything, so the only thing refused is exit. This
        // includes the call in finally that removes this manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), failure);
            // Reached only if the handler returned without trying to exit.
            throw new AssertionError("the process was not ended");
        } catch (SecurityException exit) {
            // The handler must have tried to exit with status 1.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            // Runs even when an assertion fails, so nothing after this test runs under the
            // exit-refusing manager.
            System.setSecurityManager(null);
        }
    }
}
