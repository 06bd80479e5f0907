/*
 * Checks runtime permissions and, for the storage pair, requests the missing ones, optionally
 * explaining why in a dialog first. Before a request starts, a ToolbarActivity receives the
 * callback so it can report the outcome. When everything is already granted, the callback is told
 * about each permission at once.
 */
package com.zenmevia.android.tablet.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenmevia.android.lib.tablet.R;
import com.zenmevia.android.theme.activity.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
	
	private static final String STORAGE_PERMISSIONS[] = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Returns true only when every given permission is granted; an empty list gives true.
	 */
	public static boolean checkPermissions(Context context, String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	
	public static int checkStoragePermission(Activity activity, ToolbarActivity.PermissionGrantedCallback callback) {
		// Uses request code 0.
		return checkStoragePermission(activity, callback, 0);
	}
	
	public static int checkStoragePermission(Activity activity, ToolbarActivity.PermissionGrantedCallback callback, int requestCode) {
		return checkPermissions(activity, callback, requestCode, activity.getString(R.string.permission_dialog_storage), STORAGE_PERMISSIONS);
	}

	/**
	 * Returns 0 when all permissions are already granted and -2 when a request or an explanation
	 * dialog is now pending. Returns -1 when an explanation is due but no message was given, in
	 * which case nothing is requested.
	 */
	private static int checkPermissions(Activity activity, ToolbarActivity.PermissionGrantedCallback callback, int requestCode, String message, String... permissions) {
		List<String> missingPermissions = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permission);
			}
		}
		if (!missingPermissions.isEmpty()) {
			// check if any permission needs rationale
			boolean rationaleRequired = false;
			// The rationale check covers every listed permission, including ones already granted.
			for (String permission : permissions) {
				rationaleRequired = rationaleRequired || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
			}
			if (rationaleRequired) {
				if (message != null) {
					// show request dialog
					new AlertDialog.Builder(activity)
							.setTitle(R.string.permission_dialog_title)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, (dialog, which) -> {
								// The callback is only registered after OK, so cancelling leaves
								// the activity untouched; on this path no settings prompt follows
								// a denial.
								if (activity instanceof ToolbarActivity) {
									ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
									toolbarActivity.setPermissionGrantedCallback(callback);
									toolbarActivity.setShowPermissionSettingsOnDenied(false);
								}
								ActivityCompat.requestPermissions(activity, permissions, requestCode);
								dialog.dismiss();
							})
							.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
							.create().show();
					// return because not granted yet
					return -2;
				} else {
					return -1;
				}
			} else {
				if (activity instanceof ToolbarActivity) {
					ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
					toolbarActivity.setPermissionGrantedCallback(callback);
					// A settings prompt after denial is enabled only when a message exists.
					toolbarActivity.setShowPermissionSettingsOnDenied(message != null);
				}
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
				// return because not granted yet
				return -2;
			}
		} else if (callback != null) {
			// Each listed permission is reported once, in order; a null callback skips this step.
			for (String permission : permissions) {
				callback.onPermissionGranted(permission);
			}
		}
		return 0;
	}
}
