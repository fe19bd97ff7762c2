/*
 * Turns button clicks, radio-group changes and direction-pad presses into SendCommand packets
 * written through the host's connection, and handleResponse updates the UI from device replies. A
 * FirmwareWriter thread uploads the picked file in 192-byte chunks, waiting on itself for each
 * type 141 ack, which handleResponse delivers by setting a flag on the writer and notifying it.
 * writerThread and pendingPacket are shared by the writer and handleResponse, while
 * pendingClearRequest ties a clear request to its reply. A file must be picked before a download
 * button starts an upload.
 */
package com.zalrania.btxthermal.fragment.upcomputer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.activity.UserUpComputerPage2Activity;
import com.zalrania.btxthermal.base.DeviceConfig;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.protocol.SendCommand;
import com.zalrania.btxthermal.util.CommonUtils;
import com.zalrania.btxthermal.util.Logger;
import com.zalrania.btxthermal.util.ValueWatchHandler;
import com.zalrania.btxthermal.view.FourDirectView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class UpComputerFragmentPageMain extends UpComputerFragmentBasePage{

    @BindView(R.id.laser_save)
    Button laser_save;
    @BindView(R.id.fourDirectView)
    FourDirectView fourDirectView;
    @BindView(R.id.fourDirectViewBlind)
    FourDirectView fourDirectViewBlind;
    @BindView(R.id.firmware_select)
    Button firmware_select;
    @BindView(R.id.firmware_download)
    Button firmware_download;
    @BindView(R.id.selectPathText)
    TextView selectPathText;
    @BindView(R.id.logo_select)
    Button logoSelect;
    @BindView(R.id.logo_download)
    Button logoDownload;
    @BindView(R.id.ui_select)
    Button ui_select;
    @BindView(R.id.ui_download)
    Button ui_download;
    @BindView(R.id.blind_pixel_clear)
    Button blindPixelClear;
    @BindView(R.id.blind_pixel_scan)
    Button blindPixelScan;
    @BindView(R.id.blind_pixel_add)
    Button blindPixelAdd;
    @BindView(R.id.blind_pixel_save)
    Button blindPixelSave;
    @BindView(R.id.blind_pixel_cancel)
    Button blindPixelCancel;
    @BindView(R.id.blind_pixel_pic_upload)
    Button blindPixelPicUpload;

    @BindView(R.id.laserCalibration)
    RadioGroup laserCalibration;
    @BindView(R.id.blind_pixel_calibration)
    RadioGroup blind_pixel_calibration;
    @BindView(R.id.radioGroup_reticle)
    RadioGroup radioGroup_reticle;

    @BindView(R.id.reticle_with_laser)
    LinearLayout reticle_with_laser;
    @BindView(R.id.laser_bar)
    View laser_bar;
    @BindView(R.id.blind_pixel_bar)
    LinearLayout blind_pixel_bar;
    @BindView(R.id.reticle_bar)
    View reticle_bar;
    @BindView(R.id.pn_text)
    TextView pn_text;
    @BindView(R.id.sn_text)
    TextView sn_text;

    /**
     * Non-null only while an upload runs. The thread clears it itself when it ends, and
     * handleResponse uses it as the monitor for waking the thread.
     */
    private FirmwareWriter writerThread;
    /**
     * Path of the last picked file, set in onActivityResult. It is null until a file is picked,
     * which blocks uploads, and it is kept when a select button of another kind is used later.
     */
    private String filePath;
    /**
     * Packet the writer is sending; during the chunk loop its payload is the one array refilled
     * for every chunk.
     */
    private SendCommand pendingPacket;
    /** 等待清除错点反馈的标记，-1表示没有等待 */
    int pendingClearRequest = -1;

    /**
     * The three select buttons open the same picker and share one filePath, and the three download
     * buttons start the same upload. The bytes sent therefore depend only on the file picked.
     */
    @OnClick({R.id.laser_save, R.id.firmware_select, R.id.firmware_download, R.id.logo_select, R.id.logo_download, R.id.ui_select, R.id.ui_download, R.id.blind_pixel_clear, R.id.blind_pixel_scan, R.id.blind_pixel_add, R.id.blind_pixel_save, R.id.blind_pixel_cancel, R.id.blind_pixel_pic_upload})
    public void onViewClicked(View view) {
        switch(view.getId()){
            case R.id.laser_save:
                //激光保存
                sendLaserSave();
                break;
            case R.id.firmware_select:
            case R.id.logo_select:
            case R.id.ui_select:
                //选择升级文件
                openFilePicker();
                // Only the download button of the chosen kind stays enabled.
                disableDownloadButtons(view);
                break;
            case R.id.firmware_download:
            case R.id.logo_download:
            case R.id.ui_download:

                // Ignored while an upload is running or before a file is picked.
                startFirmwareUpload();
                break;
            case R.id.blind_pixel_clear:
                //清除错点
                sendBlindClear();
                break;
            case R.id.blind_pixel_scan:
                //执行扫点
                sendBlindScan();
                break;
            case R.id.blind_pixel_add:
                //添加备份
                sendBlindAdd();
                break;
            case R.id.blind_pixel_save:
                //保存错点
                sendBlindSave();
                break;
            case R.id.blind_pixel_cancel:
                //取消备份
                sendBlindCancel();
                break;
            case R.id.blind_pixel_pic_upload:
                //图像错点补丁。需要跳转至相关界面
                Intent intent = new Intent();
                intent.setClass(activity,UserUpComputerPage2Activity.class);
                startActivity(intent);
                // The current activity is finished after the image patch page starts, so back does
                // not return here.
                activity.finish();
                break;
        }
    }

    /**
     * 请求PN信息
     */
    private void requestPnInfo(){
        // Sent with no payload; the type 248 reply fills pn_text in handleResponse.
        SendCommand pnCmd = new SendCommand();
        pnCmd.flag = 0;
        pnCmd.type = 248;
        activity.connection.write(SendCommand.encode(pnCmd));
    }

    private void requestSnInfo(){
        // Sent with no payload; the type 249 reply fills sn_text in handleResponse.
        SendCommand snCmd = new SendCommand();
        snCmd.flag = 0;
        snCmd.type = 249;
        activity.connection.write(SendCommand.encode(snCmd));
    }

    @Override
    protected void initPage() {
        // The device config may be null. Only an Xclip device hides the patch upload button and
        // the reticle-with-laser row, and the layout decides their state otherwise.
        DeviceConfig deviceConfig = activity.connection.service.getDevice();
        if (deviceConfig != null && "Xclip".equals(deviceConfig.deviceType)) {
            //Xclip不显示上传图像补丁功能
            blindPixelPicUpload.setVisibility(View.INVISIBLE);
            reticle_with_laser.setVisibility(View.GONE);
        }

        // 激光校准，radiogroup回调
        laserCalibration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Show sends type 245 with flag 0, and hidden sends the same type with flag -1.
                // The laser direction pad also uses type 245 with other flags.
                if (checkedId == R.id.laserCalibration_show) {
                    SendCommand cmd = new SendCommand();
                    cmd.flag = 0;
                    cmd.type = 245;
                    activity.connection.write(SendCommand.encode(cmd));
                } else if (checkedId == R.id.laserCalibration_hidden) {
                    SendCommand cmd = new SendCommand();
                    cmd.flag = -1;
                    cmd.type = 245;
                    activity.connection.write(SendCommand.encode(cmd));
                }
            }
        });
        // 准星开关
        radioGroup_reticle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.reticle_open) {
                    sendReticleMode(true);

                } else if (checkedId == R.id.reticle_hidden) {
                    sendReticleMode(false);
                }

            }
        });
        //激光校准，方向控制
        fourDirectView.setOnClick((dir, on) -> onLaserDirectChanged(dir, on));

        // App.clearPixelEnabled is read once, when the page is set up; later changes to it do not
        // reach this button.
        if (App.clearPixelEnabled){
            blindPixelClear.setVisibility(View.VISIBLE);
        }else {
            //二次开发模式才需要使能
            blindPixelClear.setVisibility(View.INVISIBLE);
        }

        activity.setBackPressExit(false);
        // 热成像盲元，校正提示，回调
        blind_pixel_calibration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Both choices send type 67 with flag 2 and a one-byte payload: 0xc1 to show, 0x40
                // to hide.
                if (checkedId == R.id.blind_pixel_show) {
                    SendCommand cmd = new SendCommand();
                    cmd.flag = 2;
                    cmd.type = 67;
                    cmd.payload = new byte[1];
                    cmd.payload[0] = (byte) 0xc1;
                    activity.connection.write(SendCommand.encode(cmd));
                } else if (checkedId == R.id.blind_pixel_hidden) {
                    SendCommand cmd = new SendCommand();
                    cmd.flag = 2;
                    cmd.type = 67;
                    cmd.payload = new byte[1];
                    cmd.payload[0] = (byte) 0x40;
                    activity.connection.write(SendCommand.encode(cmd));
                }
            }
        });

        //错点校准，方向控制
        fourDirectViewBlind.setOnClick((dir, on) -> onBlindDirectChanged(dir, on));

        // The PN and SN requests go out last, after every listener is in place.
        requestPnInfo();
        requestSnInfo();
    }





    /**
     * Both pad callbacks pass the direction and press state through unchanged.
     */
    private void onLaserDirectChanged(int dir, boolean on) {
        sendLaserCalibration(dir, on);
    }

    private void onBlindDirectChanged(int dir, boolean on) {
        sendBlindCalibration(dir, on);
    }

    /**
     * Upload thread. It is also the monitor that handleResponse notifies, and the value source
     * that exposes packetIndex through getValue.
     */
    class FirmwareWriter extends Thread implements ValueWatchHandler.ValueSource {

        ValueWatchHandler ackWatchdog;
        /**
         * Set by handleResponse under the writer's lock before notify. It is reset to false before
         * each chunk, so a missing ack reads as false.
         */
        boolean ackReceived = false;
        /**
         * Index of the chunk being sent. Only its low 16 bits go into the chunk header, and it
         * also drives the progress value.
         */
        int packetIndex = 0;

        @Override
        public void run() {
            // The thread waits until handleResponse gets a type 112 reply and calls notify, or at
            // most 3 s; the first chunk's ack then tells whether the device answers.
            pendingPacket = new SendCommand();
            pendingPacket.type = 112;
            pendingPacket.flag = 0;
            activity.connection.write(SendCommand.encode(pendingPacket));

            // If the thread is interrupted here, it clears the shared fields and hides progress
            // before any file is opened.
            try {
                synchronized (writerThread) {
                    writerThread.wait(3000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                pendingPacket = null;
                writerThread = null;
                activity.setProgressVisible(false);
                return;
            }

            // A missing file ends the upload the same way, with only the first request sent.
            File file = new File(filePath);
            InputStream fileR;
            try {
                fileR = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                pendingPacket = null;
                writerThread = null;
                activity.setProgressVisible(false);
                return;
            }

            // Chunk layout: byte 0 is 0x01, bytes 1 and 2 hold packetIndex low byte first, and
            // bytes 3 to 194 hold 192 file bytes. This array is the payload of pendingPacket, so
            // refilling it changes what the next encode sends.
            byte[] boxPayload = new byte[192 + 3];
            boxPayload[0] = 0x01;

            pendingPacket = new SendCommand();
            pendingPacket.type = 141;
            pendingPacket.flag = 1;
            pendingPacket.payload = boxPayload;

            // The progress maximum is the file length in bytes, the same unit as the values passed
            // to setProgress.
            activity.setProgressMax((int) file.length());
            activity.setProgressVisible(true);

            // Created once for the whole upload; each chunk then posts a message on it after being
            // written.
            ackWatchdog = new ValueWatchHandler(packetIndex, activity.getMainLooper(), this, 3, 1000);

            try {

                while (true) {
                    // Every chunk carries 192 bytes: a short read is topped up from the file, and
                    // the file's last chunk is padded with zeros. End of file ends the loop.
                    int readBytes = fileR.read(boxPayload, 3, 192);
                    // read returns -1 only at end of file. A file whose length is a multiple of
                    // 192 therefore ends after its last full chunk, with no padded chunk.
                    if (readBytes == -1) {
                        break;
                    }
                    else if(readBytes!=192){
                        Logger.c(TAG, "not 192");
                        int more;
                        while (readBytes < 192 && (more = fileR.read(boxPayload, 3 + readBytes, 192 - readBytes)) != -1) {
                            readBytes += more;
                        }
                        // Example: a 500-byte file gives full chunks 0 and 1, then chunk 2 with
                        // 116 file bytes at 3..118 and zeros from 119 to 194. When a top-up
                        // reaches 192 bytes the fill range is empty.
                        Arrays.fill(boxPayload, 3 + readBytes, 195, (byte) 0);
                    }

                    // 第2、3位填的是packetIndex，占2位
                    boxPayload[1] = (byte) packetIndex;
                    // Example: packetIndex 300 gives byte 1 = 44 (300 & 0xFF) and byte 2 = 1.
                    boxPayload[2] = (byte) (packetIndex >> 8);

                    ackReceived = false;
                    // Encoded after the header and data are filled, so each packet carries the
                    // current index and bytes.
                    byte[] toWrite = SendCommand.encode(pendingPacket);
                    Logger.c(TAG, "toWrite len = " + toWrite.length);
                    // The chunk goes out under the lock, so an ack that comes back at once can't
                    // notify before the wait starts.
                    synchronized (writerThread) {
                        activity.connection.write(toWrite);
                        // The watchdog message is posted 1000 ms ahead before waiting. If wakeup
                        // is called before an ack arrives, the thread resumes with ackReceived
                        // still false.
                        ackWatchdog.sendEmptyMessageDelayed(0, 1000);
                        writerThread.wait();
                    }

                    // This is false after a non-ack reply or after wakeup. The user then gets the
                    // no-response toast, the loop stops, and later chunks are not sent.
                    if (!ackReceived) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity.getApplicationContext(), getString(R.string.remote_no_responding), Toast.LENGTH_SHORT).show();
                            }
                        });

                        break;
                    }

                    // Progress is recorded before the increment. After chunk 2 of the 500-byte
                    // example it shows 384, not 500, and the bar is hidden right after the loop.
                    activity.setProgress(packetIndex * 192, (packetIndex * 192) + "");
                    packetIndex++;
                }

            } catch (Exception e) {
                // Any read or wait failure ends the loop here; the close and cleanup below still
                // run.
                e.printStackTrace();
            }

            try {
                fileR.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Clearing writerThread lets the next download click start a new upload.
            // handleResponse ignores acks once it is null.
            pendingPacket = null;
            writerThread = null;
            activity.setProgressVisible(false);

        }

        @Override
        public int getValue() {
            return packetIndex;
        }

        @Override
        public synchronized void wakeup() {
            Logger.c(TAG, "not receive any datas");
            notify();
        }
    }


    @Override
    public void handleResponse(ResponseCommand resp) {
        switch (resp.type) {
            //升级包，通知
            case 141: {
                Logger.c(TAG, "IR_FEATURE_NS_FLASH_LOGO receive");
                // Read once: the writer clears the field when it finishes.
                FirmwareWriter writer = writerThread;
                // The lock and the notify use this one object, which is the monitor the writer
                // waits on, so the notify reaches it.
                if (writer != null) {
                    synchronized (writer) {
                        // A status byte at index 4 equal to -4 (0xFC as a signed byte) counts as
                        // an ack; any other value makes the writer stop.
                        if (resp.data[4] == -4) {
                            writer.ackReceived = true;
                        } else {
                            writer.ackReceived = false;
                        }
                        writer.notify();
                    }
                }
                break;
            }
            //清除错点
            case 144: {
                // Only a reply to sendBlindClear is reported. Add and cancel send the same type
                // 144 but leave the marker at -1, so their replies show nothing.
                if (pendingClearRequest == 0) {
                    //只处理消键错点，过滤其他错点操作返回
                    if (resp.data[4] == 0x1) {//成功
                        CommonUtils.showTipDialog(getActivity(), getString(R.string.clear_bad_pixel_success));
                    } else {
                        CommonUtils.showTipDialog(getActivity(), getString(R.string.clear_bad_pixel_fail));
                    }
                }
                // The marker is reset after any 144 reply, so a clear is reported at most once.
                pendingClearRequest = -1;
                break;
            }

            //保存错点
            case 145: {
                if (resp.data[4] == 0x1) {//成功
                    //显示保存错点成功
                    CommonUtils.showTipDialog(getActivity(), getString(R.string.save_success));
                } else {
                    CommonUtils.showTipDialog(getActivity(), getString(R.string.save_fail));
                }
                // 同时处理等待中的清除错点反馈
                if (pendingClearRequest == 0) {
                    // A pending clear is reported with the same status byte as the save.
                    if (resp.data[4] == 0x1) {
                        CommonUtils.showTipDialog(getActivity(), getString(R.string.clear_bad_pixel_success));
                    } else {
                        CommonUtils.showTipDialog(getActivity(), getString(R.string.clear_bad_pixel_fail));
                    }
                }
                pendingClearRequest = -1;
                break;
            }
            // Reply to sendLaserSave, which is sent as type 127.
            case 127: {
                if (resp.data[4] == 0x1) {//成功
                    CommonUtils.showTipDialog(getActivity(), getString(R.string.save_success));
                } else {
                    CommonUtils.showTipDialog(getActivity(), getString(R.string.save_fail));
                }
                break;
            }
            case 112:
                //解析显示
                pn_text.setText("PN:" + new String(resp.data, 4, 20));
                // A type 112 reply is shown as PN text and also releases the writer from its first
                // wait of up to 3 s.
                FirmwareWriter writer = writerThread;
                if (writer != null) {
                    synchronized (writer) {
                        writer.notify();
                    }
                }
                break;
            case 113:
                //解析显示
                sn_text.setText("SN:" + new String(resp.data, 4, 9));
                break;

            // Text lengths differ by reply type, all read from offset 4 and decoded with the
            // platform charset: 248 takes 13 bytes, 249 takes 6, 112 takes 20 and 113 takes 9.
            case 248:
                //解析显示
                pn_text.setText("PN:" + new String(resp.data,4,13));
                break;
            case 249:
                //解析显示
                sn_text.setText("SN:" + new String(resp.data,4,6));
                break;

        }
    }

    /**
     * 激光校准，发送命令
     *
     * @param dir 方向
     * @param on  使能
     */
    private void sendLaserCalibration(int dir, boolean on) {
        SendCommand cmd = new SendCommand();
        cmd.type = 245;
        // Directions 1 to 4 keep their low nibble whether pressed or not (1→4, 2→2, 3→3, 4→1), and
        // the high nibble becomes F when on; dir 5 always sends 0xFE. Example: dir 1 pressed sends
        // 0xF4, released sends 0x04.
        switch (dir) {
            case 5:
                cmd.flag = (byte) 0xFE;
                break;
            case 1:
                cmd.flag = on ? (byte) 0xf4 : 0x04;
                break;
            case 2:
                cmd.flag = on ? (byte) 0xf2 : 0x02;
                break;
            case 3:
                cmd.flag = on ? (byte) 0xf3 : 0x03;
                break;
            case 4:
                cmd.flag = on ? (byte) 0xf1 : 0x01;
                break;
        }
        activity.connection.write(SendCommand.encode(cmd));
    }


    /**
     * 激光码值，保存到flash中
     */
    private void sendLaserSave() {
        SendCommand cmd = new SendCommand();
        // Its type 127 reply shows the save result dialog.
        cmd.type = 127;
        cmd.flag = 2;
        activity.connection.write(SendCommand.encode(cmd));
    }

    /**
     * 激光准星开关
     *
     * @param on 使能
     */
    private void sendReticleMode(boolean on) {
        SendCommand cmd = new SendCommand();
        cmd.type = 244;
        cmd.flag = 2;

        cmd.payload = new byte[1];
        if (on) {
            // 0xA1 turns the reticle on and 0xA2 turns it off, both as the single payload byte.
            cmd.payload[0] = (byte) 0xA1;
        } else {
            cmd.payload[0] = (byte) 0xA2;
        }

        activity.connection.write(SendCommand.encode(cmd));

    }
    /**
     * 升级设备
     */
    private void startFirmwareUpload() {
        // One upload at a time: a click during an upload does nothing, and nothing starts until a
        // file is picked.
        if (writerThread != null || filePath == null) {
            return;
        }
        writerThread = new FirmwareWriter();
        writerThread.start();
    }

    /**
     * 只启用所选类型的升级按钮
     */
    private void disableDownloadButtons(View selectButton) {
        // All three are disabled first so that only one stays enabled. This runs as soon as the
        // picker opens, whether or not a file is then picked.
        logoDownload.setEnabled(false);
        firmware_download.setEnabled(false);
        ui_download.setEnabled(false);

        switch (selectButton.getId()) {
            case R.id.firmware_select:
                firmware_download.setEnabled(true);
                break;
            case R.id.logo_select:
                logoDownload.setEnabled(true);
                break;
            case R.id.ui_select:
                ui_download.setEnabled(true);
                break;
        }
    }

    /**
     * 选择升级文件
     */
    private void openFilePicker() {
        // Any openable file type is offered; request code 1 is matched in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(intent, 1);
    }

    /**
     * Fragment响应Activity回调。回调新的activity响应结果，并传递
     * @param requestCode 请求码
     * @param resultCode 响应码
     * @param data 响应结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK updates the path; a cancelled pick keeps the previous
        // filePath and text.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK){
            Uri uri = data.getData();
            // The path is derived from the content Uri by CommonUtils and shown on screen.
            this.filePath = CommonUtils.getFilePathFromUri(activity, uri);
            selectPathText.setText(this.filePath);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 错点扫盲
     */
    private void sendBlindScan() {
        SendCommand cmd = new SendCommand();
        // Scan is type 147 with flag 2 and no payload.
        cmd.type = 147;
        cmd.flag = 2;
        activity.connection.write(SendCommand.encode(cmd));

    }

    /**
     * 错点 清除,现在按钮对应的是手动调节的消键错点
     */
    private void sendBlindClear() {
        SendCommand cmd = new SendCommand();
        // Clear, add and cancel share type 144 with flag 1 and differ only in the one-byte
        // payload: 0x00, 0x01 and 0x02.
        cmd.type = 144;
        cmd.flag = 1;
        cmd.payload = new byte[]{0x00};
        // Set before the write, so the coming reply is matched to this request.
        pendingClearRequest = 0;
        activity.connection.write(SendCommand.encode(cmd));
    }

    /**
     * 错点 手动调节，新增
     */
    private void sendBlindAdd() {
        SendCommand cmd = new SendCommand();
        cmd.type = 144;
        cmd.flag = 1;
        cmd.payload = new byte[]{0x01};
        activity.connection.write(SendCommand.encode(cmd));
    }

    /**
     * 错点 取消备份
     */
    private void sendBlindCancel() {
        SendCommand cmd = new SendCommand();
        cmd.type = 144;
        cmd.flag = 1;
        cmd.payload = new byte[]{0x02};
        activity.connection.write(SendCommand.encode(cmd));
    }

    /**
     * 错点 保存
     */
    private void sendBlindSave() {
        SendCommand cmd = new SendCommand();
        // Save is type 145; its reply also reports a clear that is still pending.
        cmd.type = 145;
        cmd.flag = 2;
        activity.connection.write(SendCommand.encode(cmd));
    }

    /**
     * 错点 调整方向，界面的转向键
     *
     * @param dir 方向
     * @param on  使能
     */
    private void sendBlindCalibration(int dir, boolean on) {
        SendCommand cmd = new SendCommand();
        cmd.type = 68;
        cmd.flag = 2;
        cmd.payload = new byte[1];
        // Uses the same direction-to-low-bits mapping as sendLaserCalibration, with bit 0x80
        // marking pressed. Dir 5 sends 0x80 pressed and 0x00 released; example: dir 4 pressed
        // sends 0x81.
        switch (dir) {
            case 5:
                cmd.payload[0] = on ? (byte) 0x80 : 0x00;
                break;
            case 1:
                cmd.payload[0] = on ? (byte) 0x84 : 0x04;
                break;
            case 2:
                cmd.payload[0] = on ? (byte) 0x82 : 0x02;
                break;
            case 3:
                cmd.payload[0] = on ? (byte) 0x83 : 0x03;
                break;
            case 4:
                cmd.payload[0] = on ? (byte) 0x81 : 0x01;
                break;
        }
        activity.connection.write(SendCommand.encode(cmd));
    }

    @Override
    public void setPageEnabled(boolean enabled) {
    }

    @Override
    protected int getLayoutId() {
        // Inflated by the base class in onCreateView.
        return R.layout.fragment_up_computer_main;
    }
}
