/*
 * Checks Android runtime permissions for reading and writing external storage and for fine
 * location, and starts a request for any that is missing. Each check method returns the current
 * grant state at once. The user's answer arrives later through the activity's permission-result
 * callback, under the caller's request code. Every method casts the passed Context to Activity, so
 * callers must pass an Activity.
 */
package com.solrerix.android.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionsHelper
{
	/**
	 * Returns true only if the permission is already granted. False means a request has been
	 * started, and the caller should wait for the result carrying requestID.
	 */
	public static boolean CheckReadExternalStoragePermissions(Context activity, int requestID, String featureName)
	{
		boolean hasPermission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if(!hasPermission)
		{
			// When no rationale is expected, the feature's message is shown first and the request
			// is made only when the user taps OK; otherwise the system request is made directly.
			if(!ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity, android.Manifest.permission.READ_EXTERNAL_STORAGE))
				ShowAllowAccessToPermissionDialog(activity, featureName + " needs access to read Storage.", (d, w) ->
				{
					ActivityCompat.requestPermissions((Activity)activity, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestID);
				});
			else
				ActivityCompat.requestPermissions((Activity)activity, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestID);
		}

		return hasPermission;
	}

	/**
	 * Same two-branch flow as the read check, with its own message, for WRITE_EXTERNAL_STORAGE.
	 */
	public static boolean CheckWriteExternalStoragePermissions(Context activity, int requestID, String featureName)
	{
		boolean hasPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if(!hasPermission)
		{
			if(!ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				ShowAllowAccessToPermissionDialog(activity, featureName + " needs access to write to Storage.", (d, w) ->
				{
					ActivityCompat.requestPermissions((Activity)activity, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestID);
				});
			else
				ActivityCompat.requestPermissions((Activity)activity, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestID);
		}

		return hasPermission;
	}

	public static boolean CheckLocationPermissions(Context activity, int requestID, String featureName)
	{
		// Same flow as the storage checks, applied to ACCESS_FINE_LOCATION.
		boolean hasPermission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		if(!hasPermission)
		{
			if(!ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity, android.Manifest.permission.ACCESS_FINE_LOCATION))
				ShowAllowAccessToPermissionDialog(activity, featureName + " needs access to access Location.", (d, w) ->
				{
					ActivityCompat.requestPermissions((Activity)activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, requestID);
				});
			else
				ActivityCompat.requestPermissions((Activity)activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, requestID);
		}

		return hasPermission;
	}

	/**
	 * Builds and shows the dialog on the UI thread, so callers on other threads can use it. The
	 * dialog's only button is OK, wired to the given listener, which carries out the actual
	 * permission request.
	 */
	private static void ShowAllowAccessToPermissionDialog(Context activity, String message, DialogInterface.OnClickListener onPositiveClickListener)
	{
		((Activity)activity).runOnUiThread(() ->
		{
			AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(message)
			                                                            .setPositiveButton("OK", onPositiveClickListener)
			                                                            .create();
			alertDialog.show();
		});
	}
}
