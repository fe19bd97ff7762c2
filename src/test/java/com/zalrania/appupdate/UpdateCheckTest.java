/*
 * Runs the left menu's update check against an UpdateServer on port 443 that serves a temporary
 * folder, and follows what the app starts from its work thread: the offer dialog activity, then
 * the install intent. The server and folder live for the whole class, and each test sets the
 * release the server announces. checkFromMenu builds MainActivity once per test instance before
 * clicking the menu entry. An equal version must start nothing, and a closed server must show up
 * as an error toast.
 */
package com.zalrania.appupdate;

import static com.zalrania.btxthermal.Poll.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrania.btxthermal.AppHost;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.update.UpdateServer;

/** Left menu "check update" against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in and the app alike
public class UpdateCheckTest {

    private static Path folder;
    private static UpdateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        folder = Files.createTempDirectory("update");
        // Five bytes, so that the saved download's length can be checked exactly.
        Files.write(folder.resolve("app-2.apk"), new byte[]{'P', 'K', 3, 4, 42});
        server = new UpdateServer(folder, 443);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private Application app;
    private MainActivity main;

    /**
     * JUnit makes a new instance for each test, so the first call in a test prepares the host and
     * builds MainActivity, and later calls in that test reuse it.
     */
    private void checkFromMenu() {
        if (main == null) {
            app = RuntimeEnvironment.getApplication();
            AppHost.prepare();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
        }
        ListView menu = main.findViewById(R.id.id_lv_left_menu);
        // The entry two places past the list's header views; the toast it shows at once confirms
        // the check began.
        shadowOf(menu).performItemClick(menu.getHeaderViewsCount() + 2);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.check_update_now), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the next activity the app starts from a work thread. */
    private Intent nextStarted() throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local; polling is needed because
        // the start happens off the main thread.
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private AlertDialog showOffer(Intent offer) {
        // The release notes passed to setRelease appear as the dialog's message.
        assertEquals(UpdateDefaultDisplayDialogUI.class.getName(), offer.getComponent().getClassName());
        Robolectric.buildActivity(UpdateDefaultDisplayDialogUI.class, offer).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster pictures", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private void assertInstallIntent(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.zalrania.btxthermal.provider/external_files/Download/app-2.apk",
                install.getData().toString());
        // A content URI under the app's provider, with the read grant, so the installer can open
        // the file in the Download folder.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void newerVersionDownloadsVerifiesAndInstalls() throws Exception {
        server.setRelease(2, "2.0", "app-2.apk", "Faster pictures", false);
        checkFromMenu();
        AlertDialog dialog = showOffer(nextStarted());
        assertEquals(app.getString(R.string.update_now), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstallIntent(nextStarted());
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-2.apk");
        // Length 5 matches the served file, so the whole APK was saved before the install intent
        // was sent.
        assertEquals(5, apk.length());

        // A second check of the same release with the file now on disk: the button reads
        // R.string.intall_now and the click leads straight to the install intent.
        checkFromMenu();
        dialog = showOffer(nextStarted());
        assertEquals(app.getString(R.string.intall_now), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstallIntent(nextStarted());
    }

    @Test
    public void equalVersionOffersNothingAndNoServerShowsTheError() throws Exception {
        server.setRelease(1, "1.0", "app-2.apk", "Faster pictures", false);
        checkFromMenu();
        // An equal version gives no event to wait on, so the test waits until no update-check
        // thread remains.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("update-check")));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The latest toast is still the one from the click, so no other message was shown.
        assertEquals(app.getString(R.string.check_update_now), ShadowToast.getTextOfLatestToast());

        // Closing the server makes the check fail; the finally block starts a new server on the
        // same folder and port, so later tests and stopServer find it running.
        server.close();
        try {
            checkFromMenu();
            until(() -> ShadowToast.getTextOfLatestToast().startsWith("check update failed"));
        } finally {
            server = new UpdateServer(folder, 443);
        }
    }
}
