package com.BriteTor.Ta.Behaviour;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Runtime permission requests and the dispatch of their answers. */
public class PermissionBehaviour {
    private static final int REQUEST_NOTIFICATION = 0x7E01;
    private static final int REQUEST_MEDIA = 0x7E02;

    /** The answers; only the media one must be handled. */
    public abstract static class OnRequestPermissionsResultListener {
        public abstract void onMediaGranted(int cameraAccess, int audioAccess);

        public void onStorageGranted(int storageAccess) {
        }

        public void onBluetoothGranted(int bluetoothAccess) {
        }

        /** The notification request has been answered. */
        public void onCheckDone() {
        }
    }

    /** True when notifications may be posted; otherwise asks, and the answer reaches onCheckDone. */
    public static boolean checkNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(activity, Manifest.permission.POST_NOTIFICATIONS)) return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION);
        return false;
    }

    /** True when camera and microphone are granted; otherwise asks, and the answer reaches onMediaGranted. */
    public static boolean checkPermissions(Activity activity) {
        if (granted(activity, Manifest.permission.CAMERA) && granted(activity, Manifest.permission.RECORD_AUDIO)) return true;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_MEDIA);
        return false;
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults,
                                                  OnRequestPermissionsResultListener listener) {
        if (requestCode == REQUEST_NOTIFICATION) {
            listener.onCheckDone();
        } else if (requestCode == REQUEST_MEDIA) {
            listener.onMediaGranted(result(activity, Manifest.permission.CAMERA, permissions, grantResults),
                    result(activity, Manifest.permission.RECORD_AUDIO, permissions, grantResults));
        } else {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.READ_MEDIA_IMAGES:
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        listener.onStorageGranted(grantResults[i]);
                        break;
                    case Manifest.permission.BLUETOOTH_CONNECT:
                        listener.onBluetoothGranted(grantResults[i]);
                        break;
                }
            }
        }
    }

    private static boolean granted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static int result(Activity activity, String permission, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) return grantResults[i];
        }
        return ContextCompat.checkSelfPermission(activity, permission);
    }
}
