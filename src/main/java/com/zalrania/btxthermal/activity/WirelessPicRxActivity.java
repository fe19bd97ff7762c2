/*
 * Receives pictures sent over a device link, shows the newest one in a zoomable view, and lists
 * the stored pictures in a grid. Local broadcasts carry hints, a saved photo path, progress and an
 * expected size, and PhotoReceiver turns them into view changes; it is registered only between
 * onResume and onPause. A capture counts as running whenever the connection's current DataSink is
 * a PictureTransfer. prepareCapture installs that sink, and isTakingPicture, showPhotoView and the
 * connect callback all read it. pictureFiles backs the grid adapter, so after the adapter is set,
 * each add, remove or clear on it is followed by a matching adapter notification.
 */
package com.zalrania.btxthermal.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.chrisbanes.photoview.PhotoView;
import com.zalrania.btxthermal.App;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.adapter.PictureAdapter;
import com.zalrania.btxthermal.base.BaseTpsOptActivity;
import com.zalrania.btxthermal.base.DeviceConfig;
import com.zalrania.btxthermal.util.AppKeys;
import com.zalrania.btxthermal.util.ClickUtils;
import com.zalrania.btxthermal.util.CommonUtils;
import com.telvobex.comm.ComCallback;
import com.telvobex.transfer.DataSink;
import com.telvobex.transfer.PictureTransfer;

import java.io.File;
import java.util.ArrayList;

public class WirelessPicRxActivity extends BaseTpsOptActivity {
	@BindView(R.id.photo_view) PhotoView photoView;
	@BindView(R.id.fl_content) RelativeLayout flContent;
	@BindView(R.id.takePic) Button takePic;
	@BindView(R.id.localPic) Button localPic;
	@BindView(R.id.recyclerView) RecyclerView recyclerView;
	@BindView(R.id.photo_title) TextView photo_title;

	PhotoReceiver receiver;
	/**
	 * Filled from the pictures directory at creation and appended on each received photo, so list
	 * indices equal adapter positions.
	 */
	ArrayList<File> pictureFiles = new ArrayList<>();
	/**
	 * Lets the long-press sharing tip show at most once per activity instance; a recreated
	 * activity shows it again.
	 */
	boolean shareTipPending = true;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_wireless_pic_rx;
	}

	/**
	 * One intent may carry several extras, and each is checked on its own, so a single broadcast
	 * can both deliver a photo and update progress.
	 */
	public class PhotoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra(AppKeys.hintKey);
			if (text != null) {
				Toast.makeText(WirelessPicRxActivity.this.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				// A hint ends the visible progress, whether or not other extras follow.
				setProgressVisible(false);
			}

			//图片更新
			text = intent.getStringExtra(AppKeys.PHOTO);
			if (text != null) {
				// The extra is a file path, and the bitmap is decoded on the main thread.
				photoView.setImageBitmap(BitmapFactory.decodeFile(text));
				pictureFiles.add(new File(text));
				// The new file is last, so its position is size minus one; for example, 5 files
				// give position 4.
				recyclerView.getAdapter().notifyItemInserted(pictureFiles.size() - 1);
				setProgress(0, "");
				setProgressVisible(false);
			}

			// -1 marks an absent extra, so a sent progress value of -1 would be ignored.
			int progress = intent.getIntExtra(AppKeys.PROGRESS, -1);
			if (progress != -1) {
				String formattedRemaining = intent.getStringExtra(AppKeys.progressRemainingKey);
				setProgress(progress, formattedRemaining);
			}
			int size = intent.getIntExtra(AppKeys.progressMaxKey, -1);
			// An expected size both sets the bar's maximum and shows it, so this extra is what
			// makes a transfer visible.
			if (size != -1) {
				setProgressMax(size);
				setProgressVisible(true);
			}
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackPressExit(true);

		setupPictureList();
	}

	@Override
	protected void onResume() {
		// A new receiver on each resume, paired with the unregister in onPause, so no broadcasts
		// are handled while paused.
		receiver = new PhotoReceiver();
		IntentFilter filter = new IntentFilter(AppKeys.takePictureKey);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Progress is still showing but no PictureTransfer is installed, so the capture ended
		// while the screen was away; recreating rebuilds the views and the list from disk.
		if (isProgressShowing() && !isTakingPicture()) {
			recreate();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Runs before receiver is nulled; onResume always sets it, so it is non-null here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		receiver = null;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void setupPictureList() {
		int currentOrientation = this.getResources().getConfiguration().orientation;
		// Landscape gets 4 columns and portrait 2; any other orientation leaves no layout manager
		// set.
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			recyclerView.setLayoutManager(new GridLayoutManager(this,4));
		} else {
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				recyclerView.setLayoutManager(new GridLayoutManager(this,2));
			}
		}

		DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
		defaultItemAnimator.setAddDuration(300L);
		defaultItemAnimator.setRemoveDuration(300L);
		recyclerView.setItemAnimator(defaultItemAnimator);

		File latestFile = null;
		long latestTimestamp = 0;
		File pictureDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Only regular files are listed; the newest by modification time becomes the preview, and
		// because the comparison is strict, a tie keeps the file seen first.
		for (File file : pictureDir.listFiles()) {
			if (file.isFile()) {
				pictureFiles.add(file);
				long lastModified = file.lastModified();
				if (lastModified > latestTimestamp) {
					latestTimestamp = lastModified;
					latestFile = file;
				}
			}
		}
		PictureAdapter adapter = new PictureAdapter(pictureFiles, this);
		adapter.setListener(new PictureAdapter.OnPictureClickListener() {
			@Override
			public void onItemClick(int position) {
				// While a capture runs, thumbnail taps are ignored so the transfer view stays in
				// front.
				if (isTakingPicture())
					return;
				File pictureFile = pictureFiles.get(position);
				photoView.setImageURI(Uri.fromFile(pictureFile));
				photo_title.setText(pictureFile.getName());
				recyclerView.setVisibility(View.INVISIBLE);
				photoView.setVisibility(View.VISIBLE);
				photo_title.setVisibility(View.VISIBLE);
			}

			@Override
			public void onItemLongClick(final int position) {
				final File selectedFile = pictureFiles.get(position);

				// The pos checks in onItemSelected rely on this order: 0 is share, 1 opens the
				// directory, 2 deletes, and 3 deletes all.
				final String[] listItems = new String[]{
						getString(R.string.share_to),
						getString(R.string.enter_directory),
						getString(R.string.delete),
						getString(R.string.delete_all)
				};
				CommonUtils.showMultiChoiceDialog(WirelessPicRxActivity.this, listItems, new CommonUtils.ItemSelectListener() {
					// Per-dialog time of the last delete-all tap; it starts at 0, so the first tap
					// always only warns.
					private long lastClickTime;

					@Override
					public void onItemSelected(AlertDialog dialog, int pos) {
						if (pos == 2) {

							selectedFile.delete();
							// Removed by object, then the adapter gets the old position, which
							// matches because both come from the same list index. The rows after it
							// are rebound so their position tags follow the shift.
							pictureFiles.remove(selectedFile);
							recyclerView.getAdapter().notifyItemRemoved(position);
							// For example, with 6 files, deleting position 2 leaves 5, so 3 rows
							// (positions 2 to 4) are rebound.
							recyclerView.getAdapter().notifyItemRangeChanged(position, pictureFiles.size() - position);
							dialog.cancel();
						}
						if (pos == 1) {
							File directory = pictureFiles.get(position).getParentFile();
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							// 注意设置intent的data和type属性,这里的directory是文件所在的目录
							intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
									? FileProvider.getUriForFile(WirelessPicRxActivity.this, getPackageName() + ".provider", directory)
									: Uri.fromFile(directory), "*/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							startActivity(intent);
							dialog.cancel();

						}
						if (pos == 0) {
							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
									? FileProvider.getUriForFile(WirelessPicRxActivity.this, getPackageName() + ".provider", pictureFiles.get(position))
									: Uri.fromFile(pictureFiles.get(position)));
							// The MIME type is always image/bmp, whatever the file's extension.
							shareIntent.setType("image/bmp");
							startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_to)));
							dialog.cancel();

						}
						if (pos==3){
							long clickTime = System.currentTimeMillis();
							// A second tap within 1500 ms deletes every listed file. Taps at t and
							// t+1000 delete; taps at t and t+2000 only warn again and restart the
							// window.
							if (clickTime - lastClickTime < 1500) {
								for (File file : pictureFiles) {
									file.delete();
								}
								pictureFiles.clear();
								recyclerView.getAdapter().notifyDataSetChanged();
								dialog.cancel();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.delete_all_confirm), Toast.LENGTH_SHORT).show();
								lastClickTime = clickTime;
							}

						}
					}
					});
			}
		});
		recyclerView.setAdapter(adapter);
		// The grid starts hidden, so the photo view with the newest picture is what appears first.
		recyclerView.setVisibility(View.INVISIBLE);
		if (latestFile != null) {
			photoView.setImageBitmap(BitmapFactory.decodeFile(latestFile.getAbsolutePath()));
			photo_title.setText(getString(R.string.recent_picture)+"\n"+latestFile.getName());
		}
	}

	@Override
	protected ComCallback createCallback() {
		return captureCallback;
	}

	/**
	 * Handed to the base class by createCallback; onServiceConnected runs once the service link is
	 * up.
	 */
	private ComCallback captureCallback = new ComCallback.ComCallbackAdapter() {
		@Override
		public void onSendResult(boolean start) {
		}

		@Override
		public void onServiceConnected() {
			DeviceConfig info = connection.service.getDevice();
			// Devices that report type "Xclip" are turned away and the activity closes.
			if (info != null && "Xclip".equals(info.deviceType)) {
				Toast.makeText(App.instance, getString(R.string.not_support), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// The tip text depends on the API level; both branches use the same key, so one
			// suppression covers either text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				CommonUtils.showTipDialogNeverShow(WirelessPicRxActivity.this, getString(R.string.take_picture_tip1), AppKeys.takePictureTipKey);
			else
				CommonUtils.showTipDialogNeverShow(WirelessPicRxActivity.this, getString(R.string.take_picture_tip2), AppKeys.takePictureTipKey);

			PictureTransfer pictureTransfer = null;
			boolean hasPictureTransfer = false;
			DataSink dataSink = connection.service.getComFunction();
			if (dataSink != null && dataSink instanceof PictureTransfer) {
				pictureTransfer = (PictureTransfer) dataSink;
				hasPictureTransfer = true;
			}
			// After a reconnect during a capture, the bar is restored from the transfer's expected
			// size and the bytes received so far.
			if (connection.service.isComOpened() && hasPictureTransfer) {
				photoView.setImageBitmap(null);
				photo_title.setText("");
				setProgressMax(pictureTransfer.getExpectedSize());
				setProgress(pictureTransfer.getReceivedBytes(), "");
				setProgressVisible(true);
			}
		}
	};


	@OnClick({R.id.takePic, R.id.localPic})
	public void onViewClicked(View view) {
        // Rapid repeat clicks are dropped here, on top of the binding's debouncing.
        if (ClickUtils.isFastClick()) {
            return;
        }
		switch (view.getId()) {
			case R.id.takePic:
				confirmTakePicture();
				break;
			case R.id.localPic:
				if (shareTipPending){
					CommonUtils.showTipDialogNeverShow(this, getString(R.string.long_press_pic_share), AppKeys.shareTipKey);
					shareTipPending = false;
				}
				setProgressVisible(false);
				photoView.setVisibility(View.INVISIBLE);
				photo_title.setVisibility(View.INVISIBLE);
				recyclerView.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Installs a PictureTransfer only when the link is open and no other DataSink is active. If a
	 * capture is already running, it just shows progress.
	 */
	private void prepareCapture() {
		if (!connection.service.isComOpened()) {
			return;
		}
		DataSink sink = connection.service.getComFunction();
		if (sink != null && sink instanceof PictureTransfer) {
			setProgressVisible(true);
			return;
		}
		if (sink != null)
			return;
		DeviceConfig deviceInfo = connection.service.getDevice();
		// Negative dimensions abort, but zero passes and is sent to setImageSize.
		if (deviceInfo == null || deviceInfo.width < 0 || deviceInfo.height < 0)
			return;
		PictureTransfer pictureTransfer = new PictureTransfer(connection.service.facade, getClass());
		pictureTransfer.setImageSize(deviceInfo.width, deviceInfo.height);
		connection.service.setComFunction(pictureTransfer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void confirmTakePicture() {
		// A running capture skips the confirmation and returns to the photo view.
		if (isTakingPicture()) {
			showPhotoView();
			return;
		}
		CommonUtils.showChooseDialog(this, getString(R.string.confirm_take_picture),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// prepareCapture may start nothing, yet the view is still cleared for a
						// new photo.
						prepareCapture();
						recyclerView.setVisibility(View.INVISIBLE);
						photoView.setImageBitmap(null);
						photoView.setVisibility(View.VISIBLE);
						photo_title.setVisibility(View.VISIBLE);
						photo_title.setText("");
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showPhotoView();
						dialog.dismiss();
					}
				});

	}


	/**
	 * Acts only when the grid is showing. The progress bar comes back only if the link is open and
	 * a capture is running.
	 */
	private void showPhotoView() {
		if (recyclerView.getVisibility()==View.VISIBLE){
			photoView.setVisibility(View.VISIBLE);
			photo_title.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.INVISIBLE);
			if (!connection.service.isComOpened()) {
				return;
			}
			if (isTakingPicture())
				setProgressVisible(true);
		}

	}

	/**
	 * The state is read from the connection each time, not stored here, so it reflects sinks
	 * installed or removed elsewhere.
	 */
	private boolean isTakingPicture() {
		DataSink dataSink = connection.service.getComFunction();
		return dataSink != null && dataSink instanceof PictureTransfer;
	}

}
