package com.zalrania.appupdate;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zalrania.btxthermal.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * =================================
 * <p>
 * 检查更新：下载 version.json，有新版本时打开 {@link UpdateDefaultDisplayDialogUI}
 * <p>
 * =================================
 */
public final class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    /** The server answered with a status other than 200. */
    private static final int STATE_HTTP = 1;
    /** No answer, a broken one, or version.json could not be read. */
    private static final int STATE_FAILED = 2;

    public static void init(Application application, boolean debug, boolean enabled) {
        UpdateConfig.appContext = application;
        UpdateConfig.DEBUG = debug;
        UpdateConfig.enabled = enabled;
    }

    /**
     * Fetches the version file at url off the main thread; every callback runs on the main thread.
     */
    public static void check(final String url, final UpdateCallback callback) {
        if (!UpdateConfig.enabled) {
            return;
        }
        UpdateUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final UpdateData data = fetch(url);
                    final boolean newer = data.getVersionCode() > getAppVersionCode();
                    if (UpdateConfig.DEBUG) Logger.d(TAG, data + ", newer: " + newer);
                    UpdateUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(data);
                            if (newer) {
                                Intent intent = new Intent(UpdateConfig.appContext, UpdateDefaultDisplayDialogUI.class);
                                intent.putExtra("data", data);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                UpdateConfig.appContext.startActivity(intent);
                            }
                        }
                    });
                } catch (final UpdateException e) {
                    fail(callback, e);
                } catch (Exception e) {
                    fail(callback, new UpdateException("check update failed: " + e.getMessage(), STATE_FAILED));
                }
            }
        }, "update-check").start();
    }

    private static void fail(final UpdateCallback callback, final UpdateException e) {
        if (UpdateConfig.DEBUG) Logger.e(TAG, e.toString());
        UpdateUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    private static UpdateData fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UpdateException("check update failed: HTTP " + code, STATE_HTTP);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            String downloadUrl = json.getString("download_url");
            String md5 = json.getString("file_md5");
            // A package already downloaded whole is offered for install instead of a new download.
            File apk = UpdateUtils.getApkFile(downloadUrl);
            return new UpdateData(json.getInt("version_code"), json.optString("version_name"), downloadUrl, md5,
                    json.optString("remark"), json.optInt("is_forced"),
                    UpdateUtils.checkMd5(apk, md5) ? apk.getAbsolutePath() : null);
        } finally {
            connection.disconnect();
        }
    }

    private static int getAppVersionCode() throws Exception {
        Context context = UpdateConfig.appContext;
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
