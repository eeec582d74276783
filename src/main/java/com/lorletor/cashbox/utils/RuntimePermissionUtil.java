/*
 * Wraps Android runtime permission requests for one activity and reports each outcome through a
 * Callback. requestPermission chooses between granting at once, asking for a rationale, showing
 * the system dialog and sending the user to settings. A denial stored in private preferences is
 * what separates a first request from one already refused. ActivityCompat delivers results to the
 * activity, so the activity has to pass them on to onRequestPermissionsResult here. hasPermission,
 * requestPermission and the result handler do nothing, or report false, when the callback is null.
 */
package com.lorletor.cashbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class RuntimePermissionUtil implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "RuntimePermissionUtil";

    /**
     * Private preferences file that holds, per permission name, true once that permission has been
     * denied.
     */
    private static final String PERMISSION_PREFERENCE = "PERMISSION_PREFERENCE";
    /**
     * Request code sent with every request; results with any other code are ignored.
     */
    private static final int REQUEST_PERMISSION = 0x1;

    private Activity mContext;
    private Callback mCallback;
    private SharedPreferences mSharedPreferences;

    public RuntimePermissionUtil(Activity context, Callback callback) {
        mContext = context;
        mCallback = callback;
        mSharedPreferences = mContext.getSharedPreferences(PERMISSION_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Below Android 6 (API 23), permissions are granted at install time, so the check reports
     * true.
     */
    public boolean hasPermission(String permission) {
        if (mCallback == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return (ActivityCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Order matters: an existing grant wins, then a pending rationale, and then the stored denial
     * decides between the dialog and settings.
     */
    public void requestPermission(String permission) {
        if (mCallback == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCallback.runtimePermissionAllowed(permission);
            return;
        }

        if (ActivityCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED) {
            mCallback.runtimePermissionAllowed(permission);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission)) {
            mCallback.showPermissionRationale(permission);
        } else if (!getPermissionRequestResult(permission)) {
            forceRequestPermission(permission);
        } else {
            // permission was denied before; the user has to enable it in the app settings
            mCallback.showPermissionSettings(permission);
        }
    }

    /**
     * True when Android asks the app to explain the permission before requesting it again.
     */
    public boolean isFromRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(mContext, permission);
    }

    /**
     * Shows the system dialog directly and skips every check in requestPermission.
     */
    public void forceRequestPermission(String permission) {
        ActivityCompat.requestPermissions(mContext, new String[]{permission}, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogManager.printLog(TAG, "onRequestPermissionsResult");
        if (mCallback == null) {
            return;
        }

        if (requestCode == REQUEST_PERMISSION) {
            // An empty result array means the request was interrupted, so no callback fires.
            if (grantResults.length <= 0) {
                return;
            }

            // Only the first entry is read, matching the single permission that each request here
            // carries.
            boolean granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

            if (granted) {
                LogManager.printLog(TAG, "permission granted!");
                mCallback.runtimePermissionAllowed(permissions[0]);
            } else {
                LogManager.printLog(TAG, "permission denied!");
                // Recording the denial makes the next requestPermission without a rationale go to
                // showPermissionSettings.
                storePermissionRequestResult(permissions[0], true);
                mCallback.runtimePermissionDenied(permissions[0]);
            }
        }
    }

    private void storePermissionRequestResult(String permission, boolean result) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(permission, result);
        editor.apply();
    }

    private boolean getPermissionRequestResult(String permission) {
        // Permissions that were never denied read as false.
        return mSharedPreferences.getBoolean(permission, false);
    }

    public interface Callback {
        void runtimePermissionAllowed(String permission);

        void runtimePermissionDenied(String permission);

        void showPermissionRationale(String permission);

        void showPermissionSettings(String permission);
    }
}
