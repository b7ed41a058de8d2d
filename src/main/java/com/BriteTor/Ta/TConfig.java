package com.BriteTor.Ta;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;

import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.Camera.CameraFacing;
import com.BriteTor.Ta.Utils.Logout;

import org.json.JSONObject;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/** The app's settings, persisted in SharedPreferences; the token refresh is the sign-in stand-in against the API. */
public class TConfig {
    private static final String tag = "TConfig";
    private static final long REFRESH_PERIOD_MS = 10 * 60 * 1000L;
    private static TConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    private Timer refreshTimer;

    static void init(Context context) {
        instance = new TConfig(context.getApplicationContext());
    }

    public static TConfig getInstance() {
        return instance;
    }

    private TConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("TConfig", Context.MODE_PRIVATE);
    }

    private boolean get(String key, boolean def) { return prefs.getBoolean(key, def); }
    private String get(String key, String def) { return prefs.getString(key, def); }
    private void put(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    // Meeting entry and the screens
    public void setPreviousActivity(String name) { put("previousActivity", name); }
    public String getPreviousActivity() { return get("previousActivity", ""); }
    public boolean isTablet() { return context.getResources().getConfiguration().smallestScreenWidthDp >= 600; }
    public void setParticipateMeeting(boolean value) { put("participateMeeting", value); }
    public void setNeed2StepVerification(boolean value) { put("need2StepVerification", value); }
    public void setDistributedVersion(String value) { put("distributedVersion", value); }
    public void setRecordEnable(String value) { put("recordEnable", value); }

    // Servers
    public String getPortalServerUrl() { return get("portalServerUrl", context.getString(R.string.config_default_portal_url)); }
    public String getApiServerUrl() { return get("apiServerUrl", context.getString(R.string.config_default_api_url)); }

    public void setServerUrl(String portalUrl, String apiUrl) {
        prefs.edit().putString("portalServerUrl", portalUrl).putString("apiServerUrl", apiUrl).apply();
    }

    /** A link may name other addresses only on the hosts set here (Settings → server), so it never moves the app to another server. */
    public boolean isServerHost(String portalUrl, String apiUrl) {
        return Objects.equals(Uri.parse(portalUrl).getHost(), Uri.parse(getPortalServerUrl()).getHost())
                && Objects.equals(Uri.parse(apiUrl).getHost(), Uri.parse(getApiServerUrl()).getHost());
    }

    public void resetServerUrl() {
        prefs.edit().remove("portalServerUrl").remove("apiServerUrl").apply();
    }

    // Account
    public boolean isMemberLoginKeyExist() { return !get("authorization", "").isEmpty(); }
    public String getAuthorization() { return get("authorization", ""); }
    public String getUserName() { return get("userName", ""); }
    public void setUserName(String value) { put("userName", value); }
    public String getUserID() { return get("userID", ""); }
    public void setUserID(String value) { put("userID", value); }
    // The sign-in stand-in gives no customer and no host licence.
    public String getCustomerName() { return ""; }
    public boolean getEnableHost() { return false; }

    /** Null signs out: the account values go with the token. */
    public void setAuthorization(String value) {
        if (value == null) {
            prefs.edit().remove("authorization").remove("userName").remove("userID").apply();
        } else {
            put("authorization", value);
        }
    }

    public synchronized void startRefreshToken() {
        stopRefreshToken();
        if (!isMemberLoginKeyExist()) return;
        refreshTimer = new Timer("RefreshToken", true);
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject answer = UserBehaviour.request("POST", "/token/refresh", new JSONObject(), getAuthorization());
                    put("authorization", answer.getString("authorization"));
                } catch (Exception e) {
                    Logout.e(tag, "token refresh failed", e);
                }
            }
        }, 0, REFRESH_PERIOD_MS);
    }

    public synchronized void stopRefreshToken() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    // Camera and video
    public boolean isAutoCamera() { return get("autoCamera", true); }
    public void setAutoCamera(boolean value) { put("autoCamera", value); }
    public boolean isVideoEnabled() { return get("videoEnabled", true); }
    public void setVideoEnabled(boolean value) { put("videoEnabled", value); }
    public boolean isFrontCamera() { return get("frontCamera", true); }
    public void setFrontCamera(boolean value) { put("frontCamera", value); }
    public void setCameraFacing(int value) { prefs.edit().putInt("cameraFacing", value).apply(); }

    public CameraFacing getCameraFacing() {
        int value = prefs.getInt("cameraFacing", CameraFacing.Front.toInt());
        for (CameraFacing facing : CameraFacing.values()) {
            if (facing.toInt() == value) return facing;
        }
        return CameraFacing.Front;
    }

    public boolean isSoloCamera() { return getCameraFacing() == CameraFacing.Solo; }
    /** Front-camera frames are not mirrored by the texture; the render item mirrors them. */
    public boolean isMirrorMode() { return false; }

    /** True when the device has both a front and a back camera. */
    public boolean isDualCameraEnable() {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        boolean front = false, back = false;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                front |= Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(facing);
                back |= Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing);
            }
        } catch (CameraAccessException e) {
            Logout.e(tag, "camera list", e);
        }
        return front && back;
    }

    public boolean isDualCameraUsable() { return get("dualCameraUsable", false); }
    public void setDualCameraUsable(boolean value) { put("dualCameraUsable", value); }
    public boolean isDualCameraAvailable() { return isDualCameraEnable() && isDualCameraUsable(); }
    public boolean isDualCamera() { return isDualCameraAvailable(); }

    // VR background (Tomsk): this build includes it; the user turns it on.
    public boolean isEnableTomsk() { return true; }
    public boolean isUseTomsk() { return get("useTomsk", false); }
    public void setUseTomsk(boolean value) { put("useTomsk", value); }
    public boolean isTomskAvailable() { return isEnableTomsk() && isUseTomsk(); }
    public void setVrSetting(boolean value) { put("vrSetting", value); }
    public int getSelectBackgroundMode() { return prefs.getInt("selectBackgroundMode", 1); }
    public void setSelectBackgroundMode(int mode) { prefs.edit().putInt("selectBackgroundMode", mode).apply(); }
    public int getSelectBackgroundColor() { return prefs.getInt("selectBackgroundColor", Color.WHITE); }
    public void setSelectBackgroundColor(int color) { prefs.edit().putInt("selectBackgroundColor", color).apply(); }
    /** No screen picks a background image. */
    public Bitmap getSelectBackgroundBitmap() { return null; }

    // Audio
    public boolean isAutoMic() { return get("autoMic", true); }
    public void setAutoMic(boolean value) { put("autoMic", value); }
    public boolean isOutputMute() { return get("outputMute", false); }
    public void setOutputMute(boolean value) { put("outputMute", value); }
    public float getInputGain() { return prefs.getFloat("inputGain", 1f); }
    public void setInputGain(float value) { prefs.edit().putFloat("inputGain", value).apply(); }
    public float getOutputGain() { return prefs.getFloat("outputGain", 1f); }
    public void setOutputGain(float value) { prefs.edit().putFloat("outputGain", value).apply(); }
    public void setAudioRouteChange(boolean value) { put("audioRouteChange", value); }
    public boolean isRestoreBluetooth() { return isConnectBluetooth(); }

    /** True while a Bluetooth headset (SCO or A2DP) is an audio output. */
    public boolean isConnectBluetooth() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return true;
        }
        return false;
    }
}
