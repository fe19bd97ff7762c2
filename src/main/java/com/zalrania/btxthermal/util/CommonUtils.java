/*
 * Static Android helpers that turn content and document URIs into file paths, build the app's
 * custom choice, tip and progress dialogs, and read system UI sizes and overlay permission, partly
 * through reflection. getFilePathFromUri picks a branch by provider authority or by scheme and
 * sends every content lookup through queryDataColumn. runWhileDialogShowing and dismissDialog
 * share state through the progress dialog's decor view tag, which holds the polling Runnable, and
 * both must run on the main thread. showTipDialogNeverShow keeps its opt-out flag in
 * AppPreferences, so AppPreferences.init must have run first.
 */
package com.zalrania.btxthermal.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.ThreadUtils;
import com.zalrania.btxthermal.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class CommonUtils {
	static final String TAG = "CommonUtils";

	/**
	 * Gets the dialog and the clicked list position from showMultiChoiceDialog; the dialog stays
	 * open, so the listener must close it itself.
	 */
	public interface ItemSelectListener {
		void onItemSelected(AlertDialog dialog, int which);
	}

	/**
	 * Polled by runWhileDialogShowing once per delay period to decide whether to stop.
	 */
	public abstract static class StopCondition {
		public abstract boolean shouldStop();
	}

	/**
	 * 获取文件路径
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		// On API 19+ document URIs are resolved by their provider authority; any other URI goes by
		// scheme, where content URIs are queried for the data column and file URIs return their
		// path as is. Every unmatched case, including non-primary storage volumes, ends with null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, uri)) {
			if (isExternalStorageDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// Ids have the form "volume:relative/path"; for example "primary:DCIM/a.jpg" gives
				// the external storage directory plus "/DCIM/a.jpg".
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("primary".equalsIgnoreCase(type))
					return Environment.getExternalStorageDirectory() + "/"
							+ split[1];
			} else if (isDownloadsDocument(uri)) {
				final String id = DocumentsContract.getDocumentId(uri);
				// Newer systems give ids that are not row numbers, such as "msf:12": no path.
				if (!TextUtils.isDigitsOnly(id))
					return null;
				final Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"),
						Long.valueOf(id));
				return queryDataColumn(context, contentUri, null, null);
			} else if (isMediaDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];

				// Types other than image, video and audio leave contentUri null: no path.
				Uri contentUri = null;
				if ("image".equals(type))
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("video".equals(type))
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(type))
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				else
					return null;

				// The part after the colon is the row id, so "image:57" selects _id 57 from the
				// images table.
				final String selection = "_id=?";
				final String[] selectionArgs = new String[] { split[1] };

				return queryDataColumn(context, contentUri, selection,
						selectionArgs);
			}
		} else {
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				return queryDataColumn(context, uri, null, null);
			} else if ("file".equalsIgnoreCase(uri.getScheme()))
				return uri.getPath();
		}
		return null;
	}

	/**
	 * Queries only the DATA column and returns its value from the first row; null when the
	 * resolver gives no cursor or no rows. The finally block closes the cursor on every path,
	 * including when getColumnIndexOrThrow throws because the column is absent.
	 */
	public static String queryDataColumn(Context context, Uri uri,
			String selection, String[] selectionArgs) {
		Cursor cursor = null;
		final String column = MediaStore.MediaColumns.DATA;
		final String[] projection = { column };
		try {
			cursor = context.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Authority checks used by getFilePathFromUri to choose how a document id is turned into a
	 * path.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri
				.getAuthority());
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri
				.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri
				.getAuthority());
	}

	public static AlertDialog showMultiChoiceDialog(Context context, String[] datas,
			final ItemSelectListener listener) {
		final AlertDialog dialog = new AlertDialog.Builder(context, R.style.base_alert_dialog).create();
		// The dialog is shown first so that it has installed its own layout; setContentView
		// afterwards replaces that with the custom one.
		dialog.show();
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.dialog_anim_slide);
		window.setContentView(R.layout.common_mutichoose_dialog);
		ListView listView = window.findViewById(R.id.listview);
		ArrayAdapter<String> arr = new ArrayAdapter<String>(context, R.layout.simple_list_item_1, datas);
		listView.setAdapter(arr);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                listener.onItemSelected(dialog, position);
            }
			
		});
		return dialog;
	}

	/**
	 * Without a cancel listener the cancel button just cancels the dialog; confirm always calls
	 * onDetermineListener with 0 and does not close the dialog. One name relabels confirm, two
	 * relabel confirm then cancel, and any other count keeps the layout's labels.
	 */
	public static void showChooseDialog(Context context, String tip,
                                        final DialogInterface.OnClickListener onDetermineListener,
                                        final DialogInterface.OnClickListener onCancelListener, String... name) {
		final AlertDialog dialog = new AlertDialog.Builder(context, R.style.base_alert_dialog).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.dialog_anim_slide);
		window.setContentView(R.layout.common_choose_dialog);
		((TextView) window.findViewById(R.id.tip_content)).setText(tip);
		((Button) window.findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onCancelListener != null) {
							onCancelListener.onClick(dialog, 0);
						} else {
							dialog.cancel();
						}
					}
				});
		((Button) window.findViewById(R.id.btn_confirm))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onDetermineListener.onClick(dialog, 0);
					}
				});
		dialog.show();

		if (name.length == 1) {
			((Button) window.findViewById(R.id.btn_confirm)).setText(name[0]);
		} else if (name.length == 2) {
			((Button) window.findViewById(R.id.btn_confirm)).setText(name[0]);
			((Button) window.findViewById(R.id.btn_cancel)).setText(name[1]);
		}
	}
    
    /**
     * Reuses the never-show layout; INVISIBLE hides the checkbox but keeps its space, so the
     * layout does not shift.
     */
    public static void showTipDialog(Context context, String text) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.base_alert_dialog).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_slide);
        window.setContentView(R.layout.common_tip_nevershow_dialog);
        ((CheckBox) window.findViewById(R.id.tip_checkbox)).setVisibility(View.INVISIBLE);
        ((TextView) window.findViewById(R.id.tip_content)).setText(text);
        ((Button) window.findViewById(R.id.tip_button))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
    }
    
    public static void showTipDialogNeverShow(Context context, String text,
                                              final String prefKey) {
        // Once the user has ticked the box for this key, the tip is never shown again.
        if (AppPreferences.getBoolean(prefKey, false)) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.base_alert_dialog).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_slide);
        window.setContentView(R.layout.common_tip_nevershow_dialog);
        ((TextView) window.findViewById(R.id.tip_content)).setText(text);
        ((CheckBox) window.findViewById(R.id.tip_checkbox))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Ticking stores true and closes at once; unticking stores nothing.
                        if (isChecked) {
                            AppPreferences.putBoolean(prefKey, true);
                            dialog.cancel();
                        }
                    }
                });
        ((Button) window.findViewById(R.id.tip_button))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
    }

	/**
	 * Shown immediately and cannot be cancelled by back or outside touches, so the caller must
	 * close it, for example through dismissDialog.
	 */
	public static ProgressDialog createProgressDialog(Context context, String text) {
		ProgressDialog progressDialog = new ProgressDialog(context,
				R.style.alert_dialog);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(text);
		progressDialog.show();
		return progressDialog;
	}

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // Reads the status_bar_height resource id by reflection and converts it to pixels; any
        // failure is printed and 0 is returned.
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            result = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	/**
	 * 读取一个小端模式的 16 位 short
	 */
	public static int readLittleEndianShort(byte[] buffer, int offset) {
		// The low byte is masked to avoid sign extension and the shifted high byte is masked to
		// bits 8 to 15, so the result is always 0 to 65535: bytes 0x34, 0x12 give 0x1234 = 4660,
		// and 0xFF, 0xFF give 65535 rather than -1.
		return buffer[offset] & 0x00FF | (buffer[offset + 1] << 8) & 0xFF00;
	}

	/**
	 * 通知媒体库更新文件
	 */
	public static void scanFiles(Context context, String[] paths,
			String[] mimes, MediaScannerConnection.OnScanCompletedListener listener) {
		// Empty or null path lists are logged and nothing is scanned.
		if (paths == null || paths.length == 0) {
			Logger.log(TAG, "scanFiles paths = null or paths.length=0 paths="
					+ Arrays.toString(paths));
			return;
		}
		MediaScannerConnection.scanFile(context, paths, mimes, listener);
	}
	
	/**
	 * Removes the polling Runnable that runWhileDialogShowing stored in the decor view's tag so it
	 * stops rescheduling, clears the tag, then cancels the dialog; off the main thread it throws
	 * IllegalStateException.
	 */
	public static void dismissDialog(final ProgressDialog dialog) {
		if (!ThreadUtils.isMainThread()) {
			throw new IllegalStateException();
		}
		View view = dialog.getWindow().getDecorView();
		Object obj = view.getTag();
		if (obj != null && obj instanceof Runnable) {
			view.removeCallbacks((Runnable) obj);
			view.setTag(null);
		}
		dialog.cancel();
	}

	/**
	 * Posts doing once after 500 ms and a checker after delayMillis; the checker dismisses when
	 * condition says stop, otherwise runs doing and posts itself again. With delayMillis 1000,
	 * doing runs at 500 ms, the first check at 1000 ms, then every second until stop. The checker
	 * is stored in the view tag so dismissDialog can remove it.
	 */
	public static void runWhileDialogShowing(final Runnable doing, final int delayMillis,
                                             final ProgressDialog dialog, final StopCondition condition) {
		if (!ThreadUtils.isMainThread()) {
			throw new IllegalStateException();
		}
	    final View view = dialog.getWindow().getDecorView();
	    if (!dialog.isShowing()) {
	    	dialog.show();
	    }
        Runnable hideRunnable = new Runnable() {

			@Override
			public void run() {
	            if (condition.shouldStop()) {
	            	dismissDialog(dialog);
	            } else {
	            	doing.run();
		            dialog.getWindow().getDecorView().postDelayed(this, delayMillis);
	            }
			}
        	
        };
        view.setTag(hideRunnable);
        view.postDelayed(doing, 500);
        view.postDelayed(hideRunnable, delayMillis);
	}

    /**
     * 0 when hasNavigationBar says there is none or the framework has no navigation_bar_height
     * dimension.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        if (hasNavigationBar(context)) {
            Resources res = context.getResources();
            int resourceId = res
                    .getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavigationBar(Context context) {
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool",
                "android");
        boolean hasNavigationBar = true;
        if (id != 0) {
            boolean configValue = rs.getBoolean(id);
            // "1" hides and "0" forces the navigation bar
            String navBarOverride = getNavBarOverride();
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if (!"0".equals(navBarOverride)) {
                hasNavigationBar = configValue;
            }
            return hasNavigationBar;
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Reads the system property by reflection on API 19+; below that, or on any failure, null is
     * returned and the config value stays in force.
     */
    private static String getNavBarOverride() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Method m = Class.forName("android.os.SystemProperties")
                        .getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                return (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * Below API 19 this is always true; from 19 to 22 the app op is checked through reflection on
     * AppOpsManager and compared with MODE_ALLOWED, with any exception giving false; from 23 the
     * platform check is used.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Class clazz = Class.forName("android.content.Context");
                Field field = clazz.getDeclaredField("APP_OPS_SERVICE");
                field.setAccessible(true);
                Object o = field.get(clazz);

                // A non-String service name means the op service cannot be looked up, so the
                // answer is false.
                if (!(o instanceof String)) {
                    return false;
                }
                String strOPSService = (String) o;
                Method method = clazz.getMethod("getSystemService", String.class);
                o = method.invoke(context, strOPSService);
                clazz = Class.forName("android.app.AppOpsManager");
                field = clazz.getDeclaredField("MODE_ALLOWED");
                field.setAccessible(true);
                int iModeAllowed = field.getInt(clazz);
                method = clazz.getMethod("checkOp", int.class, int.class, String.class);
                o = method.invoke(o, 24, Binder.getCallingUid(), context.getPackageName());
                return ((Integer) o).intValue() == iModeAllowed;
            } catch (Exception e) {

            }
        } else {
            return Settings.canDrawOverlays(context);
        }
        return false;
    }
}
