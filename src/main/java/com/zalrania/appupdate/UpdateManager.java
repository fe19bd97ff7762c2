package com.zalrania.appupdate;

import android.widget.Toast;

import com.zalrania.btxthermal.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * =================================
 * <p>
 * 下载更新包，校验 md5 后安装
 * <p>
 * =================================
 */
public final class UpdateManager {

    private static final String TAG = "UpdateManager";

    private static final UpdateManager instance = new UpdateManager();

    public static UpdateManager getInstance() {
        return instance;
    }

    /**
     * Downloads the package off the main thread and installs it when its MD5 matches; a failure is
     * shown as a toast.
     */
    public void startDownload(final UpdateData data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = UpdateUtils.getApkFile(data.getDownloadUrl());
                try {
                    download(data.getDownloadUrl(), apk);
                    if (!UpdateUtils.checkMd5(apk, data.getFileMd5())) {
                        apk.delete();
                        throw new IOException("md5 mismatch");
                    }
                    UpdateUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            UpdateUtils.installApk(apk.getAbsolutePath());
                        }
                    });
                } catch (final IOException e) {
                    if (UpdateConfig.DEBUG) Logger.e(TAG, "download failed: " + e);
                    UpdateUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UpdateConfig.appContext, "download failed: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, "update-download").start();
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
