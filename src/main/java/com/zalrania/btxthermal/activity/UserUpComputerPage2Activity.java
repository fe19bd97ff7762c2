/*
 * Lets the user load a thermal image, either fetched from the connected device through a
 * PictureTransfer or taken as the newest file in the app's pictures folder, then pick pixels on it
 * and send the chosen coordinates to the device. A fetched picture arrives through
 * TransferReceiver broadcasts; a picture from either source goes through showPicture, which wires
 * the rectangle-selection listener and list adapter and then calls loadPixelData to build the
 * raw-value table shown by the grid panel. A rectangle selection sets pixelX/pixelY, which the add
 * button and the grid share. downloadBadPixels writes one command per listed pixel and counts
 * replies in downloadPixel_count until the device callback drives it to zero.
 */
package com.zalrania.btxthermal.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.ConvertUtils;
import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.model.ThermalLayoutConfig;
import com.zalrania.btxthermal.base.BaseTpsOptActivity;
import com.zalrania.btxthermal.base.DeviceConfig;
import com.zalrania.btxthermal.protocol.ResponseCommand;
import com.zalrania.btxthermal.protocol.SendCommand;
import com.zalrania.btxthermal.util.AppKeys;
import com.zalrania.btxthermal.util.CommonUtils;
import com.zalrania.btxthermal.util.Logger;
import com.zalrania.btxthermal.view.FourDirectView;
import com.zalrania.btxthermal.view.SelectedImageView;
import com.zalrania.btxthermal.view.ThermalGridLayout;
import com.telvobex.comm.ComCallback;
import com.telvobex.transfer.DataSink;
import com.telvobex.transfer.PictureTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserUpComputerPage2Activity extends BaseTpsOptActivity {
    @BindView(R.id.look_panel)
    FrameLayout look_panel;
    @BindView(R.id.look_panel_pic)
    FrameLayout look_panel_pic;
    @BindView(R.id.origin_value)
    TextView origin_value;

    /**
     * Each source pixel of the selection becomes a zoom-by-zoom block in the magnified detail
     * image, so a 5x5 selection gives a 50x50 bitmap.
     */
    int zoom = 10;
    /**
     * Created in onResume and unregistered in onPause, so broadcasts are only handled while the
     * activity is in the foreground.
     */
    TransferReceiver receiver;
    /**
     * Current picture; while it is null every button except the picture button is ignored by
     * onViewClicked.
     */
    Bitmap bitmap;
    /**
     * Created lazily by the first download and reused afterwards; checkDownloadDone dismisses it.
     */
    ProgressDialog progressDialog;
    @BindView(R.id.blind_pixel_pic)
    SelectedImageView blindPixelPic;
    @BindView(R.id.blind_pixel_pic_detail)
    ImageView blindPixelPicDetail;
    @BindView(R.id.blind_pixel_coordinate)
    TextView blindPixelCoordinate;
    @BindView(R.id.blind_pixel_add)
    Button blindPixelAdd;
    @BindView(R.id.blind_pixel_cancel)
    Button blindPixelCancel;
    @BindView(R.id.blind_pixel_save)
    Button blindPixelSave;
    @BindView(R.id.blind_pixel_clear)
    Button blindPixelClear;
    @BindView(R.id.blind_pixel_download)
    Button blind_pixel_download;
    @BindView(R.id.blind_pixel_coordinate_text)
    TextView blindPixelCoordinateText;
    @BindView(R.id.picture)
    Button picture;
    @BindView(R.id.data)
    Button data;
    @BindView(R.id.adjust)
    Button adjust;
    @BindView(R.id.save)
    Button save;
    @BindView(R.id.fourDirectView)
    FourDirectView fourDirectView;
    /**
     * Pixels picked by the user, in insertion order; the cancel button removes the last one and
     * the list view reads this list directly.
     */
    ArrayList<BadPixel> badPixels = new ArrayList<>();
    @BindView(R.id.blind_pixel_text_listview)
    ListView blind_pixel_text_listview;

    /**
     * Centre of the last rectangle selection, in bitmap coordinates; used as the grid's selected
     * cell and as the coordinate a new BadPixel gets.
     */
    private int pixelX;
    private int pixelY;

    @Override
    protected ComCallback createCallback() {
        // Device packets and connection events are routed to the listener field declared further
        // down.
        return listener;
    }

    @Override
    protected void onDestroy() {
        // Stops the pulsing scale animation started by refreshDeviceState before the view is torn
        // down.
        if (picture != null)
            picture.clearAnimation();
        super.onDestroy();
    }

    /**
     * Called from onServiceConnected, so connection.service is expected to be set here; it prompts
     * for a picture, resumes progress display for a running transfer and hooks up the direction
     * pad.
     */
    protected void refreshDeviceState() {
        // Only when the link is open, nothing is transferring and no picture is loaded does the
        // picture button pulse between 1.0x and 1.5x scale around its centre, repeating in reverse
        // indefinitely.
        if (connection.service.isComOpened() && !isTransferRunning() && bitmap == null) {
            CommonUtils.showTipDialogNeverShow(this, getString(R.string.please_get_pitcture), AppKeys.getPictureTipKey);
            ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(500);
            scaleAnim.setRepeatCount(Animation.INFINITE);
            scaleAnim.setRepeatMode(Animation.REVERSE);
            picture.startAnimation(scaleAnim);
        }
        PictureTransfer pictureTransfer = null;
        boolean isDeviceTransferPicture = false;
        // The service's current function may be any DataSink; progress is only restored when it is
        // a PictureTransfer, which covers reconnecting while a picture is still downloading.
        DataSink dataSink = connection.service.getComFunction();
        if (dataSink != null && dataSink instanceof PictureTransfer) {
            pictureTransfer = (PictureTransfer) dataSink;
            isDeviceTransferPicture = true;
        }
        if (connection.service.isComOpened() && isDeviceTransferPicture) {
            // Max is set before the current value so the bar is scaled to the expected size, e.g.
            // 30000 expected and 12000 received shows 40%.
            setProgressMax(pictureTransfer.getExpectedSize());
            setProgress(pictureTransfer.getReceivedBytes(), "");
            setProgressVisible(true);
        }
        fourDirectView.setOnClick(new FourDirectView.DirectionListener() {
            @Override
            public void onClickListener(int direction, boolean longPressed) {
                moveSelection(direction, longPressed);
            }
        });
    }

    /**
     * Stores the picture as the current bitmap, installs the selection handler and list adapter,
     * then builds the value table; the direction pad is hidden until the adjust button toggles it.
     */
    protected void showPicture(Bitmap bitmap) {
        fourDirectView.setVisibility(View.INVISIBLE);
        Logger.log(TAG, "initData");
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        int screenHeight = outMetrics.heightPixels;

        // The outer field is assigned explicitly because the parameter shadows it and the
        // selection listener later crops from the field.
        UserUpComputerPage2Activity.this.bitmap = bitmap;
        blindPixelPic.setImageBitmap(UserUpComputerPage2Activity.this.bitmap);
        blindPixelPic.requestLayout();
        try {
            blindPixelPic.setRectSelectListener(new SelectedImageView.OnRectSelectListener() {
                @Override
                public void onRectSelected(int x, int y, int width, int height) {
                    Logger.log(TAG, "x=" + x + ",y=" + y + ",width=" + width + ",height=" + height);
                    // A zero-sized rectangle produces no crop and leaves the previous detail image
                    // and coordinates unchanged.
                    if (width > 0 && height > 0) {
                        Bitmap pixelBitmap = Bitmap.createBitmap(UserUpComputerPage2Activity.this.bitmap, x, y,
                                width, height
                        );
                        // getPixels with stride width fills this array row by row, so the pixel at
                        // column w, row h is at index h * width + w.
                        int[] pixels = new int[width * height];
                        pixelBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                        pixelBitmap.recycle();
                        int zoomWidth = zoom * width;
                        int zoomHeight = zoom * height;
                        int[] pixelDetailBitmapPixels = new int[zoomWidth * zoomHeight];
                        // Magnify the selection; the middle row and column are left as a cross,
                        // except the centre pixel which keeps its colour
                        for (int w = 0; w < width; w++) {
                            for (int h = 0; h < height; h++) {
                                int pixel = pixels[h * width + w];
                                boolean isMiddle = false;
                                // For an odd size the middle is exact, e.g. width 5 gives column
                                // 2; for width 4 it is column 2, right of centre.
                                if (w == width / 2) {
                                    pixel = Color.MAGENTA;
                                    isMiddle = true;
                                } else if (h == height / 2) {
                                    pixel = Color.MAGENTA;
                                    isMiddle = true;
                                }
                                if (w == width / 2 && h == height / 2) {
                                    pixel = pixels[h * width + w];
                                    isMiddle = false;
                                }
                                if (!isMiddle) {
                                    // Each source pixel fills columns w*zoom to (w+1)*zoom-1 and
                                    // rows h*zoom to (h+1)*zoom-1; the index multiplies the row by
                                    // width*zoom, which is zoomWidth, the row length of the
                                    // output.
                                    for (int i = w * zoom; i < (w + 1) * zoom; i++) {
                                        for (int j = h * zoom; j < (h + 1) * zoom; j++) {
                                            pixelDetailBitmapPixels[j * width * zoom + i] = pixel;
                                        }
                                    }
                                }
                            }
                        }
                        // With x=100, y=50 and a 5x5 rectangle the centre is column 102, row 52;
                        // that pair is what the add button records.
                        pixelX = x + width / 2;
                        pixelY = y + height / 2;
                        pixelData.selectedColumn = pixelX;
                        pixelData.selectedRow = pixelY;
                        if (panoramaView != null) {
                            // Keeps an already created grid in step with the picture selection;
                            // the grid takes row first, then column.
                            panoramaView.scrollToCell(pixelY, pixelX);
                        }
                        // labels is indexed row then column, matching the valueTable built by
                        // loadPixelData.
                        origin_value.setText(getString(R.string.origin_value) + ":" + pixelData.labels.get(pixelY).get(pixelX));
                        blindPixelCoordinateText.setText(getString(R.string.row_column) + "(" + pixelY +
                                "," + pixelX + ")");
                        blindPixelPicDetail.setImageBitmap(
                                Bitmap.createBitmap(pixelDetailBitmapPixels, zoomWidth, zoomHeight, Bitmap.Config.ARGB_8888));
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The adapter reads badPixels live, so callers must call notifyPixelListChanged after
        // changing that list.
        blind_pixel_text_listview.setAdapter(new BaseAdapter() {
            @Override
            public Object getItem(int position) {
                return getBadPixel(position);
            }

            @Override
            public int getCount() {
                return badPixels.size();
            }

            public BadPixel getBadPixel(int position) {
                return badPixels.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PixelViewHolder pixelViewHolder;
                // Reuses the TextView held in the tag when the list recycles a row instead of
                // creating a new one.
                if (convertView == null) {
                    pixelViewHolder = new PixelViewHolder();
                    convertView = pixelViewHolder.textView = new TextView(UserUpComputerPage2Activity.this);
                    convertView.setTag(pixelViewHolder);
                } else {
                    pixelViewHolder = (PixelViewHolder) convertView.getTag();
                }
                // Rows show BadPixel.toString, i.e. row first, then column.
                pixelViewHolder.textView.setText(getBadPixel(position).toString());
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            class PixelViewHolder {
                TextView textView;
            }
        });
        // Runs last, after the bitmap field is set, because it sizes the table from the bitmap's
        // width and height.
        loadPixelData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log(TAG, "onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.log(TAG, "landscape");
        } else {
            Logger.log(TAG, "portrait");
        }
        super.onConfigurationChanged(newConfig);
    }

    @OnClick({R.id.blind_pixel_add, R.id.blind_pixel_cancel, R.id.blind_pixel_save, R.id.blind_pixel_clear, R.id.blind_pixel_download, R.id.adjust, R.id.picture, R.id.data, R.id.save})
    public void onViewClicked(View view) {
        // Before any picture exists the picture button is the only one that does anything, since
        // the other actions need bitmap, pixelData or the selection.
        if (bitmap == null && view.getId() != R.id.picture) {
            return;
        }
        switch (view.getId()) {
            case R.id.adjust:
                // Toggles the direction pad that nudges the selection rectangle one pixel at a
                // time.
                if (fourDirectView.getVisibility() == View.VISIBLE) {
                    fourDirectView.setVisibility(View.INVISIBLE);
                } else {
                    fourDirectView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.picture:
                onPictureClick();
                break;
            case R.id.data:
                showLookPanel();
                break;
            case R.id.blind_pixel_add:
                // The new entry takes the current selection centre; BadPixel.equals compares x and
                // y, so selecting the same pixel twice adds it only once.
                BadPixel badPixel = new BadPixel();
                badPixel.x = pixelX;
                badPixel.y = pixelY;
                if (!badPixels.contains(badPixel)) {
                    badPixels.add(badPixel);
                    notifyPixelListChanged();
                }
                break;
            case R.id.blind_pixel_save:
                confirmSavePixels();
                break;
            case R.id.blind_pixel_clear:
                badPixels.clear();
                notifyPixelListChanged();
                break;
            case R.id.blind_pixel_cancel:
                // Removes only the most recently added pixel and does nothing on an empty list.
                if (badPixels.size() > 0) {
                    badPixels.remove(badPixels.size() - 1);
                    notifyPixelListChanged();
                }
                break;
            case R.id.blind_pixel_download:
                downloadBadPixels();
                break;
        }
    }

    /**
     * The cast relies on showPicture having installed a BaseAdapter on this list.
     */
    private void notifyPixelListChanged() {
        ((BaseAdapter) blind_pixel_text_listview.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Builds the table the grid shows: one title "0", "1", ... and a 30dp width per column, and
     * one row of text values per bitmap row, taken from the raw data file.
     */
    private void loadPixelData() {
        int columns = bitmap.getWidth();
        int rows = bitmap.getHeight();

        for (int i = 0; i < bitmap.getWidth(); i++) {
            columnTitles.add(i + "");
            columnWidths.add(ConvertUtils.dp2px(30));
        }

        // One byte per pixel, laid out row by row; if the data file is absent the array stays all
        // zeros and every cell shows 0.
        rawBytes = new byte[columns * rows];

        File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File rawDataFile = new File(downloadDir, AppKeys.mmDataFile);
        if (rawDataFile.exists()) {
            try {
                try (FileInputStream inputStream = new FileInputStream(rawDataFile)) {
                    inputStream.read(rawBytes, 0, rawBytes.length);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        for (int i = 0; i < bitmap.getHeight(); i++) {
            List<String> rowData = new ArrayList<>();
            for (int j = 0; j < bitmap.getWidth(); j++) {
                // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 is shown as
                // 255.
                int value = (rawBytes[i * columns + j] & 0xff);
                rowData.add(value + "");
            }
            valueTable.add(rowData);
        }
        pixelData.labels = valueTable;
        pixelData.columns = columns;
        pixelData.rows = rows;
        // Seeds the grid's selection with the current selection centre, which is 0,0 until a
        // rectangle has been chosen.
        pixelData.selectedColumn = pixelX;
        pixelData.selectedRow = pixelY;
    }

    private ComCallback listener = new ComCallback.ComCallbackAdapter() {
        @Override
        public void onPacket(ResponseCommand packet) {
            // Only two reply types are handled; others are ignored. Byte 4 of the reply is
            // compared with 0x01 in both cases.
            switch (packet.type) {
                case 144:
                    if (packet.data[4] == 0x01) {
                        // Each accepted reply to a pixel command lowers the outstanding count that
                        // downloadBadPixels set; checkDownloadDone acts once it reaches zero.
                        downloadPixel_count--;
                    }
                    checkDownloadDone();
                    break;
                case 145:
                    if (packet.data[4] == 0x01) {
                        CommonUtils.showTipDialog(UserUpComputerPage2Activity.this, getString(R.string.save_success));
                    } else {
                        CommonUtils.showTipDialog(UserUpComputerPage2Activity.this, getString(R.string.save_fail));
                    }
                    break;
            }
        }

        @Override
        public void onSendResult(boolean usable) {
        }

        @Override
        public void onServiceConnected() {
            // Device state and the prompt are refreshed once the service is bound, since
            // connection.service is needed for them.
            refreshDeviceState();
        }
    };
    /**
     * Shared by loadPixelData, the selection listener and the grid view, which gets this same
     * object as its config.
     */
    ThermalLayoutConfig pixelData = new ThermalLayoutConfig();
    private List<List<String>> valueTable = new ArrayList<>();
    private List<Integer> columnWidths = new ArrayList<>();
    private List<String> columnTitles = new ArrayList<>();
    private byte[] rawBytes;

    /**
     * Creates the grid on first use and then only toggles visibility between it and the picture
     * panel.
     */
    private void showLookPanel() {
        if (panoramaView == null) {
            panoramaView = new ThermalGridLayout(this);
            panoramaView.config = pixelData;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            look_panel.addView(panoramaView, params);
            // Scrolling waits for the first pre-draw, when the grid has been laid out; the
            // listener removes itself so it runs once, and returning false skips that one frame.
            panoramaView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    panoramaView.scrollToCell(pixelY, pixelX);
                    panoramaView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }
        panoramaView.setVisibility(View.VISIBLE);
        look_panel_pic.setVisibility(View.INVISIBLE);
    }

    ThermalGridLayout panoramaView;

    /**
     * Stops the pulse prompt and hides the grid before choosing where the picture comes from.
     */
    private void onPictureClick() {
        picture.clearAnimation();
        if (panoramaView != null) {
            panoramaView.setVisibility(View.INVISIBLE);
        }
        showPictureSourceDialog();
    }

    private void showPictureSourceDialog() {
        // While the service has any function set, a second request is ignored.
        if (isTransferRunning()) {
            return;
        }
        if (bitmap == null) {
            // Offered only when no picture is loaded: choice 0 fetches from the device, choice 1
            // opens the newest saved picture, anything else just closes the dialog.
            CommonUtils.showMultiChoiceDialog(this, new String[]{getString(R.string.take_picture), getString(R.string.recent_picture), getString(R.string.cancel2)}, new CommonUtils.ItemSelectListener() {
                @Override
                public void onItemSelected(AlertDialog dialog, int which) {
                    if (which == 0) {
                        // With the link closed the dialog stays open and nothing happens.
                        if (!connection.service.isComOpened()) {
                            return;
                        }
                        if (!isTransferRunning()) {
                            DeviceConfig deviceConfigs = connection.service.getDevice();
                            // A missing device description or a negative width or height aborts
                            // the fetch with the dialog still open.
                            if (deviceConfigs == null || deviceConfigs.width < 0 || deviceConfigs.height < 0) {
                                return;
                            }
                            PictureTransfer pictureTransfer = new PictureTransfer(connection.service.facade, UserUpComputerPage2Activity.this.getClass());
                            pictureTransfer.setImageSize(deviceConfigs.width, deviceConfigs.height);
                            // Installing the transfer as the service function starts the fetch;
                            // from then isTransferRunning is true, and progress and the finished
                            // path come back as broadcasts to TransferReceiver.
                            connection.service.setComFunction(pictureTransfer);
                        }
                        dialog.dismiss();
                        return;
                    }
                    if (which == 1) {
                        File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        File[] pictures = picturesDir.listFiles();
                        File latestPic = null;
                        long latestModifiedTime = 0;
                        // Picks the regular file with the greatest modification time; with no
                        // files latestPic stays null and a toast is shown instead.
                        for (File pic : pictures) {
                            if (pic.isFile()) {
                                long modifiedTime = pic.lastModified();
                                if (modifiedTime > latestModifiedTime) {
                                    latestModifiedTime = modifiedTime;
                                    latestPic = pic;
                                }
                            }
                        }
                        if (latestPic != null) {
                            showPicture(BitmapFactory.decodeFile(latestPic.getAbsolutePath()));
                            dialog.dismiss();
                        } else {
                            Toast.makeText(App.instance, R.string.no_picture, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    dialog.dismiss();
                    return;

                }
            });
        } else {
            // With a picture already loaded the button just brings the picture panel back in front
            // of the grid.
            if (panoramaView != null) {
                panoramaView.setVisibility(View.INVISIBLE);
            }
            look_panel_pic.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        //监听后台发送来的进度数据
        receiver = new TransferReceiver();
        // The receiver is registered before super.onResume and rebuilt on each resume, since
        // onPause drops it.
        IntentFilter filter = new IntentFilter(AppKeys.takePictureKey);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        receiver = null;
        super.onPause();
    }

    /**
     * Maps pad directions to one-pixel moves of the selection: 1 is (+1, 0), 3 is (-1, 0), 4 is
     * (0, -1), 2 is (0, +1); other values do nothing.
     */
    private void moveSelection(int direction, boolean longPressed) {
        switch (direction) {
            case 1:
                blindPixelPic.moveSelection(1, 0);
                break;
            case 3:
                blindPixelPic.moveSelection(-1, 0);
                break;
            case 4:
                blindPixelPic.moveSelection(0, -1);
                break;
            case 2:
                blindPixelPic.moveSelection(0, 1);
                break;
        }
    }

    /**
     * Needs an open link; after the user confirms, one command of type 145 with flag 2 and no
     * payload is written, and the reply is shown by the listener.
     */
    private void confirmSavePixels() {
        if (!connection.service.isComOpened()) {
            Toast.makeText(getApplicationContext(), getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        CommonUtils.showChooseDialog(this, getString(R.string.bad_pixel_save_warnning), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SendCommand command = new SendCommand();
                command.type = 145;
                command.flag = 2;
                connection.service.facade.write(SendCommand.encode(command));
                dialog.cancel();
            }
        }, null, getString(R.string.save));
    }

    /**
     * Does nothing for an empty list; otherwise shows the progress dialog and runs the send loop
     * while it is showing.
     */
    private void downloadBadPixels() {
        if (badPixels.size() > 0) {
            if (progressDialog == null) {
                progressDialog = CommonUtils.createProgressDialog(this, getString(R.string.downloading_bad_pixels));
            } else {
                progressDialog.show();
            }
            CommonUtils.runWhileDialogShowing(new Runnable() {
                @Override
                public void run() {
                    // The counter is reset to the list size before sending, so replies from this
                    // batch count down from that size.
                    downloadPixel_count = badPixels.size();
                    Logger.log(TAG, "start ...downloadPixel_count:" + downloadPixel_count);
                    for (BadPixel badPixel : badPixels) {
                        SendCommand command = new SendCommand();
                        try {
                            // A 100 pause before each write spaces the commands out.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (connection.service.isComOpened()) {
                            command.type = 144;
                            command.flag = 2;
                            // 21, then row and column as little-endian 16-bit values
                            byte[] sendData = {21, (byte) (badPixel.y & 0Xff), (byte) ((badPixel.y >>> 8) & 0Xff),
                                    (byte) (badPixel.x & 0Xff), (byte) ((badPixel.x >>> 8) & 0Xff)};
                            command.payload = sendData;
                            connection.service.facade.write(SendCommand.encode(command));
                        } else {
                            // If the link drops mid-loop the remaining pixels are skipped with a
                            // toast each, and the stop condition ends the wait.
                            Toast.makeText(getApplicationContext(), getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, badPixels.size() * 500 + 2000, progressDialog, new CommonUtils.StopCondition() {
                @Override
                public boolean shouldStop() {
                    // Keeps waiting only while replies are outstanding and the link is open;
                    // either all replies arriving or a disconnect ends it.
                    if (downloadPixel_count > 0 && connection.service.isComOpened()) {
                        return false;
                    } else {
                        if (!connection.service.isComOpened()) {
                            Logger.log(TAG, "duan kai ?");
                        }
                        return true;
                    }
                }
            });
        }
    }

    /**
     * Outstanding pixel replies: set by downloadBadPixels and lowered on the device callback.
     */
    int downloadPixel_count = 0;

    private void checkDownloadDone() {
        Logger.log(TAG, "checkDownloadPixel downloadPixel_count:" + downloadPixel_count);
        // Success is reported only once every pixel command has had an accepted reply; a partial
        // batch leaves the dialog to the stop condition.
        if (progressDialog != null && downloadPixel_count <= 0) {
            CommonUtils.dismissDialog(progressDialog);
            Toast.makeText(getApplicationContext(), getText(R.string.download_bad_pixel_success),
                    Toast.LENGTH_SHORT).show();
            Logger.log(TAG, "end...downloadPixel_count:" + downloadPixel_count);
        }
    }

    private boolean isTransferRunning() {
        // True for any function installed on the service, not only a picture transfer.
        return connection.service.getComFunction() != null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_up_computer_mangyuan_correct2;
    }

    /**
     * Handles progress broadcasts from the transfer; each extra is checked on its own, so a single
     * intent can carry a hint, a finished picture path, a progress value and a new maximum.
     */
    public class TransferReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String hint = intent.getStringExtra(AppKeys.hintKey);
            // A hint hides the progress bar after its toast is shown.
            if (hint != null) {
                Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_SHORT).show();
                setProgressVisible(false);
            }
            String picturePath = intent.getStringExtra(AppKeys.PHOTO);
            // A path means the transfer finished: progress is reset and hidden, and the decoded
            // file goes through showPicture like a picture picked from disk.
            if (picturePath != null) {
                setProgress(0, "");
                setProgressVisible(false);
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                showPicture(bitmap);

            }
            int progress = intent.getIntExtra(AppKeys.PROGRESS, -1);
            // -1 is the "absent" default, so a real progress of -1 would be ignored.
            if (progress != -1) {
                String remainingSeconds = intent.getStringExtra(AppKeys.progressRemainingKey);
                setProgress(progress, remainingSeconds);
            }
            int progressMax = intent.getIntExtra(AppKeys.progressMaxKey, -1);
            if (progressMax != -1) {
                setProgressMax(progressMax);
                setProgressVisible(true);
            }
        }
    }

    /**
     * A pixel chosen by the user, x being the column and y the row, as taken from pixelX and
     * pixelY.
     */
    class BadPixel {
        int x;
        int y;

        @Override
        public boolean equals(Object obj) {
            // Two entries are equal when both coordinates match; this is what keeps
            // badPixels.contains from adding duplicates.
            BadPixel second = (BadPixel) obj;
            if (this.x == second.x && this.y == second.y) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            // Printed row first, e.g. column 102 and row 52 appear as "y,x=(52,102)".
            return "y,x=(" + y + "," + x + ")";
        }
    }
}
