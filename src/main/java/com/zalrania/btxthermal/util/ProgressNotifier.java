/*
 * Posts and updates one notification, identified by the id given at construction, that shows a
 * progress bar and can later turn into a notification that opens an activity. The constructor
 * builds one reusable builder and, on API 26+, its channel; updateProgress,
 * showActivityNotification and cancelNotification all act on that builder and id, so each post
 * replaces the previous one.
 */
package com.zalrania.btxthermal.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.blankj.utilcode.util.AppUtils;
import com.zalrania.btxthermal.R;
import com.zalrania.btxthermal.base.BaseTpsOptActivity;

public class ProgressNotifier {
	Context mContext;
	NotificationCompat.Builder notificationBuilder;
	NotificationManager notificationManager;
	String TAG;
	int notificationId;
	public int progress;

	public ProgressNotifier(Context context, String title, String text,
			int notificationId) {
		mContext = context;
		TAG = AppUtils.getAppName();
		String channelId = AppUtils.getAppPackageName();
		String channelName = TAG;
                notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// setChannelId replaces the id passed to the builder, so the notification uses the
		// package-name channel created below.
		notificationBuilder = new NotificationCompat.Builder(mContext, TAG)
				.setSmallIcon(R.mipmap.bluetooth)
				.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.bluetooth))
				.setContentTitle(title).setContentText(text).setChannelId(channelId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(notificationChannel);
		}else{
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            }
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                
		this.notificationId = notificationId;
	}

	public void updateProgress(int max, int progress, String text) {
		// A progress equal to the last one is skipped, and -1 keeps the last value while still
		// updating the text: after 40, a call with 40 does nothing, and -1 with "Done" keeps the
		// bar at 40 with the new text. progress starts at 0, so a first call with 0 is skipped.
		if (progress == this.progress && progress != -1)
			return;
		if (progress == -1) {
			progress = this.progress;
		}
		notificationBuilder.setProgress(max, progress, false);
		notificationBuilder.setContentText(text);
		this.progress = progress;
		notificationManager.notify(notificationId, notificationBuilder.build());
	}
	
	public void cancelNotification() {
		notificationManager.cancel(notificationId);
	}
	
	/**
	 * Reuses the same id, so it replaces the progress notification; the parent stack gives the
	 * opened activity its back navigation, and the notification clears itself when tapped.
	 */
	public void showActivityNotification(String title, String text, Class<? extends BaseTpsOptActivity> activityClass) {
		Intent notifyIntent = new Intent();
		notifyIntent.setClass(mContext, activityClass);

		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(text);
		notificationBuilder.setAutoCancel(true);
		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(mContext);
		taskStackBuilder.addParentStack(activityClass);
		taskStackBuilder.addNextIntent(notifyIntent);
		PendingIntent notifyPendingIntent = taskStackBuilder.getPendingIntent(
				0, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setFullScreenIntent(notifyPendingIntent, true);
		notificationManager.notify(notificationId, notificationBuilder.build());
	}
	
}
