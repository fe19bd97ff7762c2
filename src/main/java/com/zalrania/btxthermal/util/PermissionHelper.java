/*
 * Requests fine and coarse location plus external storage read and write for one activity and
 * calls PermissionResultListener once every one is granted. The activity must forward its
 * callbacks here: requestPermissions uses request code 0, handled by onRequestPermissionsResult,
 * and app settings are opened with 12345, handled by onActivityResult. A missing permission shows
 * a dialog that either requests again or opens settings, and returning from settings checks again,
 * so the cycle repeats until all pass or the user declines, which finishes the activity.
 */
package com.zalrania.btxthermal.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zalrania.btxthermal.R;

@SuppressWarnings("unused")
public class PermissionHelper {
	/**
	 * name fills the go-to-settings dialog message and hint the rationale dialog, both looked up
	 * by permission string.
	 */
	private static class PermissionInfo{
		public String name;
		public String permission;
		public String hint;
		public int flag;
		
		public PermissionInfo(String name, String permission, String hint, int flag) {
			this.name = name;
			this.permission = permission;
			this.hint = hint;
			this.flag = flag;
		}
	}
	
	public interface PermissionResultListener{
		void onAllGranted();
	}
	
	private Activity activity;
	private PermissionInfo[] permissions;
	private PermissionResultListener listener;
	
	public PermissionHelper(Activity activity) {
		this.activity = activity;
		// Array order sets which missing permission is reported first; both location entries share
		// one name, both storage entries another, and all four share the same hint.
		permissions = new PermissionInfo[]{
				new PermissionInfo(getString(R.string.location), Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.permission_hint), 0),
				new PermissionInfo(getString(R.string.location), Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.permission_hint), 0),
				new PermissionInfo(getString(R.string.read_write_flash), Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_hint), 0),
				new PermissionInfo(getString(R.string.read_write_flash), Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_hint), 0),
		};
	}

	public void setListener(PermissionResultListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Asks for all four at once with request code 0; any exception is logged and swallowed, so no
	 * callback follows.
	 */
	public void requestPermissions() {
		try {
			String[] arr = new String[permissions.length];
			for (int i = 0; i < permissions.length; i++) {
				arr[i] = permissions[i].permission;
			}
			android.support.v4.app.ActivityCompat.requestPermissions(activity, arr, 0);
		} catch (Throwable e) {
			Log.e("PermissionHelper", "", e);
		}
	}

	/**
	 * Each permission of the helper's list is re-checked through hasPermission instead of the
	 * result arrays (empty when the request was interrupted), so location is also judged by app
	 * ops. It stops at the first missing one and shows one non-cancelable dialog for
	 * it. onAllGranted fires only when all pass.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 0) {
			for(PermissionInfo info : this.permissions){
				String permission = info.permission;
				if (!hasPermission(activity, permission)) {
					AlertDialog alertDialog;
					boolean showRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
					// With a rationale the dialog only offers to request again; otherwise it can
					// open app settings or finish the activity.
					if (showRationale) {
						alertDialog = new AlertDialog.Builder(activity)
								.setTitle(getString(R.string.hint))
								.setMessage(getPermissionHint(permission))
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												requestPermissions();
											}
										}).create();
						alertDialog.setCancelable(false);
						alertDialog.show();
					} else {
						alertDialog = new AlertDialog.Builder(activity)
									.setTitle(getString(R.string.hint))
									.setMessage(getString(R.string.permission_win_head) + getPermissionName(permission) + getString(R.string.permission_win_tail))
									.setPositiveButton(getString(R.string.to_set),
                                                new DialogInterface.OnClickListener() {
                                                    
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // 12345 is the request code onActivityResult waits
                                                        // for.
                                                        openAppSettings(12345);
                                                        }
                                                }).setNegativeButton(getString(R.string.cancel2), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										PermissionHelper.this.activity.finish();
									}
								}).create();
						alertDialog.setCancelable(false);
						alertDialog.show();
					}
					return;
				}
			}
			if (listener != null) {
				listener.onAllGranted();
			}
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from settings, everything is checked again; success fires onAllGranted,
		// otherwise the request restarts and a failing check shows its dialog again.
		if (requestCode == 12345) {
			if (hasAllPermissions()) {
				if (listener != null) {
					listener.onAllGranted();
				}
			} else {
				requestPermissions();
			}
		}
	}
	
	/**
	 * Uses the same check as the result handler, app ops included for location, and stops at the
	 * first missing one.
	 */
	public boolean hasAllPermissions() {
		for (PermissionInfo info : permissions) {
			if (!hasPermission(activity, info.permission)) {
				return false;
			}
		}
		return true;
	}

	private boolean hasPermission(Context context, String permission) {
		return checkPermission(context, permission);
	}
	
	private boolean openAppSettings(int requestCode){
		try{
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			activity.startActivityForResult(intent, requestCode);
			return true;
		}catch(Throwable e){
			Log.e("PermissionHelper", "", e);
			return false;
		}
	}

	/**
	 * Linear search of the helper's list; a permission not in it gives null.
	 */
	private String getPermissionHint(String permission){
		if (permissions != null) {
			for(PermissionInfo info : permissions){
				if (info != null && info.permission != null && info.permission.equals(permission)) {
					return info.hint;
				}
			}
		} 
		return null;
	}
	
	private String getPermissionName(String permission){
		if (permissions != null) {
			for(PermissionInfo info : permissions){
				if (info != null && info.permission != null && info.permission.equals(permission)) {
					return info.name;
				}
			}
		} 
		return null;
	}
	
	/**
	 * Every permission must equal PERMISSION_GRANTED; location ones also need their app op, when
	 * an op name comes back for them, to be allowed.
	 */
	private boolean checkPermission(Context context, String permission) {
		boolean permissionResult = true;
		if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
			// location permissions need the runtime grant and, where they have one, an allowed app op
			permissionResult = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
			AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String permissionOP = android.support.v4.app.AppOpsManagerCompat.permissionToOp(permission);
            // Example: a location grant of PERMISSION_GRANTED with an op mode other than
            // MODE_ALLOWED still gives false.
            if (permissionOP != null) {
            	int result = appOpsManager.checkOp(permissionOP, Process.myUid(), context.getPackageName());
            	permissionResult = permissionResult && result == AppOpsManager.MODE_ALLOWED;
            }
		} else {
			permissionResult = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		}
		Logger.log("PermissionHelper", permission + ":permissionResult " + permissionResult);
		return permissionResult;
	}
	
	private String getString(int resId){
		return activity.getString(resId);
	}
}
