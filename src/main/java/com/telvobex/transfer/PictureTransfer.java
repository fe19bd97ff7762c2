/*
 * Fetches one image from the device and stores it. runTransfer, on the task's own thread, sends a
 * type-91 request, then waits on this object's monitor until receiveData signals that expectedSize
 * bytes arrived, onFrame signals an unexpected frame, or wakeup is called. Incoming bytes first go
 * through receiveBuffer until a type-91 frame creates imageBuffer; from then on raw chunks are
 * appended directly, with progress and remaining time broadcast every 30 chunks. After waking,
 * runTransfer pads short data with zeros, writes the raw bytes and a BMP built from them, and
 * broadcasts the file path. setImageSize must run before runTransfer, as expectedSize is 0 until
 * then.
 */
package com.telvobex.transfer;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.blankj.utilcode.util.ConvertUtils;
import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.UserUpComputerPage2Activity;
import com.zalrania.btxthermal.base.BaseTpsOptActivity;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.protocol.SendCommand;
import com.zalrania.btxthermal.util.AppKeys;
import com.zalrania.btxthermal.util.BmpUtils;
import com.zalrania.btxthermal.util.CommonUtils;
import com.zalrania.btxthermal.util.Logger;
import com.zalrania.btxthermal.util.ProgressNotifier;
import com.zalrania.btxthermal.util.ValueWatchHandler;
import com.telvobex.comm.ComConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureTransfer extends TransferTask implements ValueWatchHandler.ValueSource {
    /**
     * Set under this object's monitor just before notify; runTransfer reads it once woken to
     * choose between the saving and failure paths.
     */
    boolean receiveComplete = false;
    private int imageWidth;
    private int imageHeight;
    /**
     * Counts only bytes appended to imageBuffer, not bytes parsed by receiveBuffer before the
     * start frame.
     */
    public int receivedBytes = 0;
    /**
     * Image size in bytes, width times height, so one byte per pixel; zero until setImageSize
     * runs.
     */
    private int expectedSize;
    /**
     * Counts each receiveData call, recursive ones included; handed to timeoutHandler through
     * getValue.
     */
    private int packetCount;
    /**
     * Null until a type-91 frame arrives; receiveData uses that null check to tell frame parsing
     * from image data.
     */
    public ByteArrayOutputStream imageBuffer;

    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ValueWatchHandler timeoutHandler;

    ProgressNotifier progressNotifier;

    NumberFormat percentFormat = NumberFormat.getPercentInstance();

    /**
     * Chunk counter that triggers a progress update every 30 chunks.
     */
    private int count;

    private long lastSampleTime;
    private long lastSampleBytes;
    private float remainingSeconds;

    public PictureTransfer(ComConnection com, Class<? extends BaseTpsOptActivity> activityClz) {
        super(com, activityClz);
    }

    public void setImageSize(int w, int h) {
        imageWidth = w;
        imageHeight = h;
        // Example: setImageSize(256, 192) makes expectedSize 49152.
        expectedSize = imageWidth * imageHeight;
    }

    @Override
    public void runTransfer() {
        // 创建发送命令
        SendCommand cmd = new SendCommand();
        cmd.type = 91;
        cmd.flag = 0x00;
        cmd.payload = new byte[]{0x02, 0x00, 0x00, 0x00};
        // 设置进度条最大值
        Intent intent = new Intent(AppKeys.takePictureKey);
        // The progress maximum is in bytes, matching the PROGRESS extra receiveData broadcasts
        // later.
        intent.putExtra(AppKeys.progressMaxKey, expectedSize);
        LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent);
        // 发送命令
        byte[] commandData = SendCommand.encode(cmd);
        Logger.c(TAG, ConvertUtils.bytes2HexString(commandData));
        // Reset before the request goes out so progress for this run starts at 0.
        receivedBytes = 0;
        // Built with packetCount as its starting value and this object as its ValueSource, so
        // getValue hands it packetCount.
        timeoutHandler = new ValueWatchHandler(packetCount, App.instance.getMainLooper(), this, 5, 1000);
        write(commandData);
        // 等待接收完成
        timeoutHandler.sendEmptyMessageDelayed(0, 15000);
        try {
            synchronized (PictureTransfer.this) {
                // Blocks until receiveData, onFrame or wakeup calls notify; an interrupt returns
                // at once, before the cleanup at the end.
                PictureTransfer.this.wait();
            }
        } catch (InterruptedException e) {
            Logger.c(TAG, "work thread interrupt end");
            return;
        }
        // Read once so the checks below and the notification check near the end agree.
        boolean complete = receiveComplete;
        saveImage:
        {
            if (!complete) {
                // No type-91 frame arrived, so there is nothing to save.
                if (imageBuffer == null) {
                    intent = new Intent(AppKeys.takePictureKey);
                    intent.putExtra(AppKeys.hintKey, App.instance.getString(R.string.fail_transmission));
                    LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent);
                    Logger.e(TAG, "fail transmission");
                    if (progressNotifier != null)
                        progressNotifier.cancelNotification();
                    break saveImage;
                } else {
                    intent = new Intent(AppKeys.takePictureKey);
                    intent.putExtra(AppKeys.hintKey, App.instance.getString(R.string.incomplete_transmission));
                    intent.putExtra(AppKeys.progressOptKey, false);
                    LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent);
                    Logger.e(TAG, "imcomplete transmission");
                    if (progressNotifier != null) {
                        progressNotifier.updateProgress(100, -1, App.instance.getString(R.string.incomplete_transmission));
                    }
                    // For this screen an incomplete image is dropped; any other caller falls
                    // through and saves the zero-padded data.
                    if (activityClass == UserUpComputerPage2Activity.class) {
                        break saveImage;
                    }
                }
            } else if (imageBuffer.size() > expectedSize) {
                Logger.e(TAG, "data is more");
                if (progressNotifier != null)
                    progressNotifier.updateProgress(100, -1, "data is more!");
                break saveImage;
            }
            // 数据不足时补零
            if (imageBuffer.size() < expectedSize) {
                byte[] empty = new byte[expectedSize - imageBuffer.size()];
                Logger.e(TAG, "write empty byte length:" + empty.length);
                try {
                    imageBuffer.write(empty);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            byte[] img = imageBuffer.toByteArray();
            Logger.e(TAG, "img length:" + img.length);
            // 保存图片
            File file, dir;
            dir = App.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Named by the current time to the second, so two captures in the same second share
            // one file.
            String timestamp = timestampFormat.format(new Date());
            file = new File(dir, timestamp + ".bmp");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Logger.c(TAG, "pic path:" + file.getAbsolutePath());
            // 保存原始图像数据
            File rawFile = App.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // The raw copy always uses the same name and FileOutputStream truncates it, so only
            // the latest image's raw bytes remain.
            rawFile = new File(rawFile, AppKeys.mmDataFile);
            if (!rawFile.exists()) {
                try {
                    rawFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try (FileOutputStream outputStream = new FileOutputStream(rawFile)) {
                outputStream.write(img);
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 将数据生成BMP图像
            BmpUtils bmpUtils = new BmpUtils();
            // Built from the padded bytes, so the data matches imageWidth times imageHeight.
            bmpUtils.generateBmpImg3(img, imageWidth, imageHeight, 8, file.getAbsolutePath());
            // 通知页面
            intent = new Intent(AppKeys.takePictureKey);
            intent.putExtra(AppKeys.PHOTO, file.getAbsolutePath());
            LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent);
            // Cleared only for a complete image; an incomplete one keeps the message set above.
            if (progressNotifier != null && complete) {
                progressNotifier.cancelNotification();
                // Comparing classes tells whether the user is already on the screen that asked for
                // the picture; if not, a notification opening activityClass is shown.
                if (App.lifecycleCallbacks.currentActivity != null && App.lifecycleCallbacks.currentActivity.getClass() == activityClass) {
                    Logger.c(TAG, "user is in takepicture ui!");
                } else {
                    progressNotifier.showActivityNotification(App.instance.getString(R.string.download_complete), App.instance.getString(R.string.click_to_show), activityClass);
                }
            }
            CommonUtils.scanFiles(App.instance, new String[]{file.getParentFile().getAbsolutePath()}, null, null);
        }
        if (timeoutHandler != null) {
            // Drops the pending 15 s message and any others so the handler does nothing further
            // for this run.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        receivedBytes = 0;
    }

    @Override
    protected void onFrame(ResponseCommand frame) {
        // A type-91 frame, the same type as the request, marks the image start; creating
        // imageBuffer switches receiveData to raw appending.
        if (frame.type == 91) {
            imageBuffer = new ByteArrayOutputStream();
            String receivingText = App.instance.getString(R.string.receiving_picture);
            progressNotifier = new ProgressNotifier(App.instance, receivingText, receivingText, 11653);
        } else if (frame.type == 250) {
            // Logged as a heartbeat and ignored; it neither starts nor ends the wait.
            Logger.c(TAG, "receive a heart,discard");
            return;
        } else {
            String hex = ConvertUtils.bytes2HexString(frame.data);
            Logger.c(TAG, "received:" + hex);
            Logger.e(TAG, "type:" + frame.type + ",error!");
            // Any other frame type ends the wait with receiveComplete false, so runTransfer takes
            // the failure or incomplete path.
            synchronized (PictureTransfer.this) {
                receiveComplete = false;
                PictureTransfer.this.notify();
            }
        }
    }

    @Override
    public void receiveData(byte[] data) {
        // The recursive call below increments it too, so one delivery can count twice.
        packetCount++;
        if (imageBuffer == null) {
            // Before the image starts, bytes are parsed as frames, and onFrame may create
            // imageBuffer during this call.
            receiveBuffer.writeBytes(data);
            if (imageBuffer != null) {
                // Bytes left in receiveBuffer after the start frame are already image data, so
                // they are re-fed through the else branch and counted.
                byte[] remaining = receiveBuffer.takeBytes();
                if (remaining.length == 0)
                    Logger.c(TAG, "no remaining data when find a function head");
                else {
                    Logger.c(TAG, "remaining:" + ConvertUtils.bytes2HexString(remaining));
                    receiveData(remaining);
                }
            }
        } else {
            try {
                imageBuffer.write(data);

                receivedBytes += data.length;

                count++;
                // 计算剩余时间
                if (lastSampleTime == 0) {
                    lastSampleTime = System.currentTimeMillis();
                }
                if (count % 30 == 0) {
                    long intervalMillis = System.currentTimeMillis() - lastSampleTime;
                    // Speed in bytes per millisecond over the last window; e.g. 3000 bytes in 500
                    // ms gives 6.
                    float speed = (receivedBytes - lastSampleBytes) * 1.0f / intervalMillis;
                    lastSampleBytes = receivedBytes;
                    lastSampleTime = System.currentTimeMillis();
                    // Times 1000 gives bytes per second; with expectedSize 49152 and 12000
                    // received, 37152 / 6000 is about 6.19, shown as "6s".
                    remainingSeconds = (expectedSize - receivedBytes) / (speed * 1000);
                    // Fraction of the image so far, e.g. 12000 / 49152 is about 0.244, formatted
                    // as "24%" and passed to the notification as 24.
                    float percent = receivedBytes * 1.0f / expectedSize;

                    StringBuilder builder = new StringBuilder(percentFormat.format(percent));
                    builder.append(",remaining time:").append(((int) remainingSeconds)).append("s");
                    Intent intent = new Intent(AppKeys.takePictureKey);
                    intent.putExtra(AppKeys.PROGRESS, receivedBytes);
                    intent.putExtra(AppKeys.progressRemainingKey, builder.toString());
                    if (progressNotifier != null) {
                        progressNotifier.updateProgress(100, (int) (percent * 100), builder.toString());
                    }
                    LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent);
                }
                // Can pass expectedSize if the final chunk runs past it; runTransfer then finds
                // the surplus and skips saving.
                if (receivedBytes >= expectedSize) {
                    // 接收完成
                    Logger.c(TAG, "datSize:" + expectedSize);
                    synchronized (PictureTransfer.this) {
                        receiveComplete = true;
                        PictureTransfer.this.notify();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void wakeup() {
        receiveComplete = false;
        notify();
    }

    @Override
    public int getValue() {
        return packetCount;
    }

    public int getExpectedSize() {
        return expectedSize;
    }

    public int getReceivedBytes() {
        return receivedBytes;
    }
}
