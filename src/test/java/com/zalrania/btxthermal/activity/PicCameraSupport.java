package com.zalrania.btxthermal.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Test helper for the picture screens: time on the main looper and the app's dialogs. */
public final class PicCameraSupport {
    private PicCameraSupport() {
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
