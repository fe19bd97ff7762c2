package com.zalrania.btxthermal.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.util.AppPreferences;
import com.zalrania.btxthermal.util.LocaleUtils;

import java.util.Arrays;

/**
 * Lets the user follow the system language or pick English or Chinese. The choice is saved and
 * the screen is recreated in it.
 */
public class LanguagePickerDialog extends DialogFragment {

    /**
     * Saved codes, in the order of R.array.language_names.
     */
    private static final String[] LANGUAGES = {"", "en", "zh"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int checked = Arrays.asList(LANGUAGES).indexOf(AppPreferences.getString(LocaleUtils.KEY_LANGUAGE, ""));
        return new AlertDialog.Builder(getActivity(), R.style.base_alert_dialog)
                .setTitle(R.string.language_switch)
                .setSingleChoiceItems(R.array.language_names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.putString(LocaleUtils.KEY_LANGUAGE, LANGUAGES[which]);
                        FragmentActivity activity = getActivity();
                        // Texts taken from the application context (toasts) follow the choice too.
                        Context app = activity.getApplicationContext();
                        Resources resources = app.getResources();
                        resources.updateConfiguration(LocaleUtils.wrapContext(app).getResources().getConfiguration(),
                                resources.getDisplayMetrics());
                        // Removed now, so the recreated screen does not restore the dialog.
                        dismiss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                        activity.recreate();
                    }
                })
                .create();
    }
}
