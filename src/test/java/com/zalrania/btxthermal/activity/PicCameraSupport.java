package com.zalrania.btxthermal.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvobex.TransparentService;
import com.telvobex.facade.FacadeCom;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.camera.CameraResponder;
import standin.camera.TcpCamera;

/** Test helper for the picture screens: the camera stand-in linked over TCP, and waits. */
public final class PicCameraSupport {
    private PicCameraSupport() {
    }

    /** Connects the service to a TCP camera stand-in as TcpConnectActivity does; waits for its type and size. */
    public static TcpCamera connect(TransparentService service, CameraResponder responder) throws Exception {
        TcpCamera camera = new TcpCamera(0, responder);
        camera.start();
        service.connect(FacadeCom.StreamFactory.createTsStream("127.0.0.1:" + camera.getPort(), responder.model, service));
        waitFor(() -> service.getDevice() != null);
        return camera;
    }

    /** Polls (up to 5 s) while running the main looper, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the given time pass on the main looper. */
    public static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Taps item {@code position} of the list dialog shown last (CommonUtils.showMultiChoiceDialog). */
    public static void chooseItem(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(com.zalrania.btxthermal.R.id.listview);
        list.performItemClick(null, position, position);
        later(10);
    }

    /** The message of the dialog shown last (tip and choose dialogs). */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(com.zalrania.btxthermal.R.id.tip_content)).getText().toString();
    }

    /** Taps the confirm button of the choose dialog shown last (CommonUtils.showChooseDialog). */
    public static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog.findViewById(com.zalrania.btxthermal.R.id.btn_confirm);
        button.performClick();
        later(10);
    }
}
