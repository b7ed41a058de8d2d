/*
 * Runs the in-meeting screen. It wires itself into the Main singleton as the activity, the message
 * handler and the session delegate, builds a TOMMSManager that owns the on-screen controls, and
 * keeps a ForegroundService started and bound while the meeting lasts. Session events arrive as
 * Message codes on MainHandler, which sends each code to a local method or straight to
 * tommsManager, SharingManager or ContentFactory, while delegate callbacks reach the UI through
 * runOnUiThread. activityStateChangeCause_ links onPause to onResume, so a fresh start connects
 * the conference and a return from background only resumes tommsManager. finish tears everything
 * down once, and leaving sends the user back to the meeting list or the front screen.
 */
package com.BriteTor.Ta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.PermissionBehaviour;
import com.BriteTor.Ta.Main2.SharePages.ContentFactory;
import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.Main2.SharePages.TOMMSManager;
import com.BriteTor.Ta.Main2.SharePages.TabButtons;
import com.BriteTor.Ta.MainSingleton.CallPermissionManager;
import com.BriteTor.Ta.MainSingleton.DialogManager;
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.Services.ForegroundService;
import com.BriteTor.Ta.Threading.LiveSignal;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.breakoutPages.FrontMeetingActivity;
import com.BriteTor.Ta.breakoutPages.ListMeetingActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String tag = "MainActivity";

    /**
     * Holds one of the kMainActivityStateChangeBy values and records why the activity last left or
     * entered the foreground. As an int field it starts at 0, the create value, so the first
     * onResume connects the conference. onPause sets it to background unless it is already exit,
     * and onResume resets it to default after reading it.
     */
    private int activityStateChangeCause_;

    /**
     * Values for activityStateChangeCause_. onResume singles out the background value, and onPause
     * leaves the exit value untouched, so the leave paths set exit before the activity goes away.
     */
    private static final int kMainActivityStateChangeByCreate = 0;
    private static final int kMainActivityStateChangeByDefault = 1;
    private static final int kMainActivityStateChangeByCallPermissionDialog = 2;
    private static final int kMainActivityStateChangeByGallery = 3;
    private static final int kMainActivityStateChangeByExit = 4;
    private static final int kMainActivityStateChangeByBackground = 5;

    /**
     * Created in onCreate once Main is wired and released at the end of finish. Nearly every UI
     * change in this class goes through it, and the calls here assume onCreate has already built
     * it.
     */
    private TOMMSManager tommsManager;

    /**
     * Only the foregroundServiceConnection callbacks change this flag. It stays false until the
     * system reports the connection after bindService, and onResume binds again whenever it reads
     * false.
     */
    private boolean isForegroundServiceConnected = false;
    private ForegroundService foregroundService = null;
    /**
     * On connect, takes the service instance out of its binder and sets the flag. When the service
     * connection is lost, clears both fields. The cast assumes ForegroundService hands back a
     * ForegroundServiceBinder from onBind.
     */
    private final ServiceConnection foregroundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ForegroundService.ForegroundServiceBinder binder = (ForegroundService.ForegroundServiceBinder)service;

            foregroundService = binder.getService();
            isForegroundServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            foregroundService = null;
            isForegroundServiceConnected = false;
        }
    };

    /**
     * Started in onCreate and stopped and set to null in finish. The null check there stops a
     * second teardown from touching it again.
     */
    private LiveSignal liveSignal = null;

    /**
     * Guards the teardown in finish so it runs only once, even though onDestroy calls finish again
     * after an explicit finish. onCreate resets it to false.
     */
    private boolean appWillFinish_ = false;

    // 상대 비디오 Resize
    public static final int TFXViewLayoutModeVideoMode = 0;
    public static final int TFXViewLayoutModeVideoContentMixedMode = 1;
    public static final int TFXViewLayoutModeContentMode = 2;

    /**
     * The camera-change and initialize wait dialogs share m_dlgCamChangeWait, so showing or hiding
     * either one replaces the other. m_dlgCamOnOff belongs to the camera on/off dialog alone.
     */
    private ProgressDialog m_dlgCamChangeWait = null;
    private ProgressDialog m_dlgCamOnOff = null;

    /**
     * Flags for the two remaining-time toasts. remainTime_ counts seconds: the timer task lowers
     * it by one on each 1000 ms tick, and the toast divides it by 60. A new start request or a
     * reconnect initialization resets the flags, the timer and the count.
     */
    private boolean endTimeAlert5MIN_ = false;
    private boolean endTimeAlert1MIN_ = false;
    /**
     * Timer for the countdown. Each start request replaces it, and finish, the reconnect
     * initialization, or the task itself once nothing is left to announce cancel it.
     */
    private Timer endTimeCheckTimer_ = null;
    private long remainTime_ = 0;

    //region ProcControls
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to PermissionBehaviour, which sorts it into media, storage and
        // bluetooth outcomes and calls the listener below. onCheckDone passes the end of the
        // permission check on to tommsManager.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionBehaviour.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionBehaviour.OnRequestPermissionsResultListener() {
            @Override
            public void onMediaGranted(int cameraAccess, int audioAccess) {
                // If both camera and microphone are denied, only the explanation is shown and the
                // camera stays off. If just one is denied, the user is told which one and the
                // camera is still turned on after OK. If both are granted, the camera turns on at
                // once.
                if (cameraAccess != PackageManager.PERMISSION_GRANTED
                        && audioAccess != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.ids_app_0209) + " " + getString(R.string.ids_app_0210))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                } else if (cameraAccess != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.ids_app_0207))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> {
                                dialog.dismiss();

                                tommsManager.cameraOn();
                            })
                            .create()
                            .show();
                } else if (audioAccess != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.ids_app_0208))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> {
                                dialog.dismiss();

                                tommsManager.cameraOn();
                            })
                            .create()
                            .show();
                } else {
                    tommsManager.cameraOn();
                }
            }

            @Override
            public void onStorageGranted(int storageAccess) {
                // Storage and bluetooth denials only inform the user. Nothing else changes when
                // either dialog is closed.
                if (storageAccess != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.ids_app_0211) + " " + getString(R.string.ids_app_0212))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                }
            }

            @Override
            public void onBluetoothGranted(int bluetoothAccess) {
                if (bluetoothAccess != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.ids_app_0217) + " " + getString(R.string.ids_app_0218))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                }
            }


            @Override
            public void onCheckDone() {
                tommsManager.onCheckDone();
            }
        });
    }

    /**
     * Tool Button Items..
     */
    public void onTouchShareURL() {
        // Switches the tab panel to the web sharing tab. Message 6101 also lands here.
        tommsManager.setTabInit(TabButtons.Web);
    }

    public void onTouchShareWhiteboard() {
        ContentFactory.Contents.INSTANCE.doShareWhiteBoardAsync(255, 255, 255, null);
    }

    public void onTouchShareClose() {
        // The server gets a close notice only when share control is enabled for 0. In that case an
        // active screen share or MAC share blocks the close with a toast, and VR video mode blocks
        // it with no message. Without share control the server step is skipped, and the local
        // close below still runs.
        if (Main.getInstance().getSessionInfo().enableShareControl(0)) {
            if (Main.getInstance().getSessionInfo().isUseScreenShare()) {
                ToastMessage(getString(R.string.ids_content_list_0009));

                return;
            }

            if (Main.getInstance().getSessionInfo().isUseMACShare()) {
                ToastMessage(getString(R.string.ids_content_list_0010));

                return;
            }

            if (Main.getInstance().getSessionInfo().isVideoVRMode()) {
                return;
            }

            Main.getInstance().sendMessageSubContentsClose(0x01);
        }

        // The local close always targets view 1. It clears that view's open-content record, drops
        // the contents flag, closes the ContentFactory view and posts 3001 to Main.
        SharingManager.getInstance().setOpenContent(0, 0, 1);
        Main.getInstance().getSessionInfo().setContents(false);
        ContentFactory.Contents.INSTANCE.close();
        Main.getInstance().postMessage(3001);
    }

    public void onTouchExamOpen() {
        // A null or empty exam URL ends the call with no message. Otherwise the browser intent is
        // handed to UiBehaviour with an argument of 500 instead of being started inline. Messages
        // 93 and 94 call this method.
        String sessionExamURL = Main.getInstance().getLauncherParam().examURL();
        if (sessionExamURL == null || sessionExamURL.isEmpty())
            return;

        UiBehaviour.instanceOf(() -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sessionExamURL));
            startActivity(i);
        }).dispatch(500);
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked here, and RotationManager is told portrait after setup, so the first
        // refreshLayout below always builds the portrait layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Layout changes reported by RotationManager go to tommsManager.refreshLayout. The
        // listener is typed to return a value, so null is passed back.
        RotationManager.INSTANCE.setOnLayoutChanged(value -> {
            tommsManager.refreshLayout(value);
            return null;
        });

        appWillFinish_ = false;

        final Intent intent = getIntent();
        // Records the "from" extra, or an empty string when it is absent. switchActivityToBefore
        // later compares this value with ListMeetingActivity's class name to choose where leaving
        // goes.
        TConfig.getInstance().setPreviousActivity(ActivityBehaviour.getStringExtra(intent, "from", ""));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Objects.equals("onPremise", "nps")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        RotationManager.INSTANCE.initialize(this);

        final Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorTransparent));

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        window.getDecorView().requestLayout();

        // Main is wired while holding its own monitor, so any code that synchronizes on the Main
        // instance waits until the activity, handler and delegate are all set.
        synchronized (Main.getInstance()) {
            Main.getInstance().init(this);
            Main.getInstance().setActivity(this);
            Main.getInstance().setHandler(new MainHandler());
            Main.getInstance().setDelegate(new MainSessionCtrlDelegate());
        }

        // TConfig decides between the tablet layout and the phone layout. tommsManager is built
        // only after the layout is in place.
        if (TConfig.getInstance().isTablet()) {
            setContentView(R.layout.activity_main_tablet);
        } else {
            setContentView(R.layout.activity_main);
        }

        tommsManager = new TOMMSManager(this);

        // The live signal runs for the activity's lifetime and stops only in finish.
        liveSignal = new LiveSignal();
        liveSignal.startLiveSignal();
        RotationManager.INSTANCE.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        tommsManager.refreshLayout(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // startService keeps the service running after unbindService until stopService is called,
        // and finish calls both. bindService connects foregroundServiceConnection, and onResume
        // repeats both steps while no connection has been reported.
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        startService(serviceIntent);
        bindService(serviceIntent, foregroundServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only calls super. Orientation is locked to portrait in onCreate, and layout refreshes
        // come from the RotationManager callback.
        super.onConfigurationChanged(newConfig);
    }

    public void showLogIn() {
        // Going back to login means leaving for whichever previous screen switchActivityToBefore
        // picks.
        switchActivityToBefore();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The token refresh runs only while the activity is in the foreground, and onPause stops
        // it.
        TConfig.getInstance().startRefreshToken();

        // Rebinds whenever the flag is false, which covers a service connection that was lost.
        if (!isForegroundServiceConnected) {
            Intent intent = new Intent(this, ForegroundService.class);
            startService(intent);
            bindService(intent, foregroundServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Fills in RotationManager from the current configuration when it holds no orientation
        // yet.
        if (RotationManager.INSTANCE.getScreenOrientation() == Configuration.ORIENTATION_UNDEFINED) {
            RotationManager.INSTANCE.setScreenOrientation(getResources().getConfiguration().orientation);
        }

        Logout.d(tag, ">>>>>>>>>>>>>> restoreStatus <<<<<<<<<<<<<<<< : " + activityStateChangeCause_);
        TApplication.Companion.setMainInBackground(false);
        // For a create, default or exit cause, Main connects the conference. For a background
        // cause, tommsManager.onResume restores what onPause paused and the connection is left
        // alone. Example: onCreate leaves 0, so this resume connects; a later onPause stores 5, so
        // the next resume only calls tommsManager.onResume. The cause is then set to default.
        if (activityStateChangeCause_ != kMainActivityStateChangeByBackground) {
            Main.getInstance().doConferenceConnect();
        } else {
            tommsManager.onResume();
        }

        activityStateChangeCause_ = kMainActivityStateChangeByDefault;
    }

    @Override
    protected void onPause() {
        super.onPause();

        TConfig.getInstance().stopRefreshToken();

        // On the leave paths the cause is already exit. The pause then skips tommsManager.onPause
        // and the background flag, and the cause stays exit.
        if (activityStateChangeCause_ != kMainActivityStateChangeByExit) {
            tommsManager.onPause(true, false);

            TApplication.Companion.setMainInBackground(true);

            activityStateChangeCause_ = kMainActivityStateChangeByBackground;
        }
    }

    @Override
    protected void onDestroy() {
        // finish is called again here so the teardown runs even when the activity is destroyed
        // without an explicit finish. If finish already ran, appWillFinish_ stops the repeat after
        // super.finish. DialogManager is told to finish last.
        super.onDestroy();
        finish();
        DialogManager.getInstance().OnFinish();
    }

    @Override
    public void finish() {
        // super.finish runs on every call, and only the teardown after the guard is limited to the
        // first call. The teardown order is: countdown timer, live signal, RotationManager, Main,
        // service unbind and stop, then tommsManager.
        super.finish();

        if (appWillFinish_) {
            return;
        }

        appWillFinish_ = true;

        if (endTimeCheckTimer_ != null) {
            endTimeCheckTimer_.cancel();
            endTimeCheckTimer_ = null;
        }

        if (liveSignal != null) {
            liveSignal.stopLiveSignal();
            liveSignal = null;
        }

        RotationManager.INSTANCE.release();

        Main.getInstance().onFinish();

        unbindService(foregroundServiceConnection);
        stopService(new Intent(this, ForegroundService.class));

        tommsManager.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and zoom keys adjust the stream in use: STREAM_MUSIC in stereo mode, otherwise
        // STREAM_BLUETOOTH_SCO when bluetooth is connected and STREAM_VOICE_CALL when it is not.
        // FLAG_SHOW_UI shows the system volume panel. Returning true stops the system from
        // changing volume again. Back and power are swallowed on press, and other keys return
        // false.
        final AudioManager audioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_ZOOM_IN:
                audioManager.adjustStreamVolume(
                        Main.getInstance().getSessionInfo().stereoMode
                                ? AudioManager.STREAM_MUSIC
                                : (!TConfig.getInstance().isConnectBluetooth() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_BLUETOOTH_SCO),
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                audioManager.adjustStreamVolume(
                        Main.getInstance().getSessionInfo().stereoMode
                                ? AudioManager.STREAM_MUSIC
                                : (!TConfig.getInstance().isConnectBluetooth() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_BLUETOOTH_SCO),
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                return true;
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_POWER:
                return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releases of the volume and power keys are consumed to match onKeyDown. Back is acted on
        // only at release, through tommsManager.onBackPressed, so one press triggers it once. Zoom
        // key releases return false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_BACK:
                tommsManager.onBackPressed();
                return true;
            case KeyEvent.KEYCODE_POWER:
                return true;
        }

        return false;
    }

    /**
     * Holds the most recent toast so ToastMessage can cancel it, leaving only the newest message
     * on screen.
     */
    Toast mToast;

    private void ToastMessage(final String message) {
        if (mToast != null)
            mToast.cancel();

        mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    //region Internal Functions
    public void ShowCamChangeWaitDlg(boolean bShow) {
        // Any dialog in the shared field is dismissed first, so false just hides it and true
        // replaces it. Message 12 shows it when msg.obj equals Integer 0 and hides it for any
        // other value.
        if (m_dlgCamChangeWait != null) {
            m_dlgCamChangeWait.dismiss();
            m_dlgCamChangeWait = null;
        }

        if (bShow) {
            m_dlgCamChangeWait = new ProgressDialog(this);
            m_dlgCamChangeWait.setTitle(getString(R.string.ids_app_0409));
            m_dlgCamChangeWait.setMessage(getString(R.string.ids_app_0300));
            m_dlgCamChangeWait.setIndeterminate(true);
            m_dlgCamChangeWait.setCancelable(true);
            m_dlgCamChangeWait.show();
        }
    }

    public void ShowInitializeWaitDlg(boolean bShow) {
        // Uses the same field as the camera-change dialog, so this dialog replaces that one and
        // the reverse. Message 15 passes a Boolean.
        if (m_dlgCamChangeWait != null) {
            m_dlgCamChangeWait.dismiss();
            m_dlgCamChangeWait = null;
        }

        if (bShow) {
            m_dlgCamChangeWait = new ProgressDialog(this);
            m_dlgCamChangeWait.setTitle(getString(R.string.ids_app_0410));
            m_dlgCamChangeWait.setMessage(getString(R.string.ids_app_0300));
            m_dlgCamChangeWait.setIndeterminate(true);
            m_dlgCamChangeWait.setCancelable(true);
            m_dlgCamChangeWait.show();
        }
    }

    /**
     * Gallery 보기.
     */
    public void showImageGalleryWindow() {
        // Switches the tab panel to the gallery tab. Message 6102 also lands here.
        tommsManager.setTabInit(TabButtons.Gallery);
    }

    private void onShowLoginActivityWithReasonMessage(String reason) {
        // The reconnect alert held by DialogManager goes through DismissDialog, and its return
        // value is stored back before the new alert takes the slot. Pressing OK leads to
        // showLogIn.
        DialogManager.getInstance().mAlertdialogReconnect = DialogManager.DismissDialog(DialogManager.getInstance().mAlertdialogReconnect);
        DialogManager.getInstance().mAlertdialogReconnect = new AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> {
                    showLogIn();
                    dialog.dismiss();
                }).show();
    }

    public void onDisconnectedByAdmin(String message) {
        // The session is dropped at once. While the activity is in the background, the message is
        // also sent to ForegroundService with the show_msg action and a "message" extra. The alert
        // cannot be cancelled, and its OK button marks the exit cause before leaving, so the
        // following onPause does not treat the exit as backgrounding.
        Main.getInstance().disconnectSession();

        if (TApplication.Companion.isMainInBackground()) {
            Intent intent = new Intent(this, ForegroundService.class);
            intent.setAction("com.britetor.tomms.action.show_msg");
            intent.putExtra("message", message);
            startService(intent);
        }

        DialogManager.getInstance().mAlertdialogExitProgram = DialogManager.DismissDialog(DialogManager.getInstance().mAlertdialogExitProgram);
        DialogManager.getInstance().mAlertdialogExitProgram = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ids_app_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activityStateChangeCause_ = kMainActivityStateChangeByExit;
                        dialog.dismiss();
                        switchActivityToBefore();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void ShowCamOnOffWaitDialog(boolean bShow) {
        // Follows the same replace-or-hide pattern, but show is deferred through UiBehaviour. The
        // lambda checks the field for null again because a call with false before the dispatch
        // runs clears it. Message 11 shows this dialog unless msg.obj equals Integer 0, the
        // opposite test from message 12.
        if (m_dlgCamOnOff != null) {
            m_dlgCamOnOff.dismiss();
            m_dlgCamOnOff = null;
        }

        if (bShow) {
            m_dlgCamOnOff = new ProgressDialog(this);
            m_dlgCamOnOff.setTitle(getString(R.string.ids_app_0408));
            m_dlgCamOnOff.setMessage(getString(R.string.ids_app_0300));
            m_dlgCamOnOff.setIndeterminate(true);
            m_dlgCamOnOff.setCancelable(true);

            UiBehaviour.instanceOf(() -> { if (m_dlgCamOnOff != null) m_dlgCamOnOff.show(); }).dispatch();
        }
    }

    private void onShowCallPermissionDialog(boolean show) {
        // True rebuilds the dialog: the old one is dismissed, and a new titleless Dialog with the
        // call_permission_menu layout is wrapped in a CallPermissionDialog, registered with
        // CallPermissionManager and initialized before it is shown. Exceptions raised while
        // building it are caught and dropped. False only dismisses, and the reference stays in
        // DialogManager.
        if (show) {
            try {
                if (DialogManager.getInstance().dialogCallPermission != null) {
                    DialogManager.getInstance().dialogCallPermission.dismiss();
                }

                DialogManager.getInstance().dialogCallPermission = new Dialog(this);
                DialogManager.getInstance().dialogCallPermission.requestWindowFeature(Window.FEATURE_NO_TITLE);
                DialogManager.getInstance().dialogCallPermission.getWindow();
                DialogManager.getInstance().dialogCallPermission.setContentView(R.layout.call_permission_menu);

                CallPermissionManager.getInstance().setCallPermissionDialog(new CallPermissionDialog(this, DialogManager.getInstance().dialogCallPermission));
                CallPermissionManager.getInstance().getCallPermissionDialog().initDialog();

                DialogManager.getInstance().dialogCallPermission.show();
            } catch (Exception e) {
            }
        } else {//DismissDialog
            if (DialogManager.getInstance().dialogCallPermission == null) {
                return;
            }

            DialogManager.getInstance().dialogCallPermission.dismiss();
        }
    }

    private void onMessageAskRetryConnectToServer(Message msg) {
        // msg.obj must be a HashMap holding a String display_message, an Integer socketID and a
        // Float wait_time. The casts unbox, so a missing number key throws. Retry posts 54 to Main
        // with the same socketID and wait_time, the keys checkWifiBeforeReconnect reads. Cancel
        // marks the exit cause, disconnects and leaves.
        final HashMap map = (HashMap) msg.obj;
        final String display_message = (String) map.get("display_message");
        final int socketId = (int) map.get("socketID");
        final float waitTime = (float) map.get("wait_time");

        DialogManager.getInstance().dialogAskRetryConnect = DialogManager.DismissDialog(DialogManager.getInstance().dialogAskRetryConnect);
        DialogManager.getInstance().dialogAskRetryConnect = new AlertDialog.Builder(this)
                .setTitle(display_message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ids_app_retry), (dialog, which) -> {
                    dialog.dismiss();

                    HashMap newMap = new HashMap();
                    newMap.put("socketID", socketId);
                    newMap.put("wait_time", Float.valueOf(waitTime));
                    Main.getInstance().postMessage(54, newMap);
                })
                .setNegativeButton(getString(R.string.ids_app_cancel), (dialog, which) -> {
                    activityStateChangeCause_ = kMainActivityStateChangeByExit;
                    dialog.dismiss();

                    Main.getInstance().disconnectSession();
                    switchActivityToBefore();
                })
                .show();
    }

    //wif off로 접속이 끊어졌을때는 바로 재접속 하지 않고 한번 물어본다.
    public void checkWifiBeforeReconnect(Message msg) {
        // Reads the same socketID and wait_time keys. It blocks the calling thread for one second,
        // ignoring any interruption, then checks the active network.
        HashMap map = (HashMap) msg.obj;
        int socketId = (int) map.get("socketID");
        float waitTime = (float) map.get("wait_time");

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Example: with mobile data active, the network type is TYPE_MOBILE, not TYPE_WIFI, so the
        // user is asked; OK still reconnects and Cancel leaves the meeting. With no network at
        // all, the same dialog appears. With Wi-Fi active, the reconnect starts directly.
        if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
            DialogManager.getInstance().dialogCheckWifi = DialogManager.DismissDialog(DialogManager.getInstance().dialogCheckWifi);
            DialogManager.getInstance().dialogCheckWifi = new AlertDialog.Builder(this)
                    .setMessage(R.string.ids_app_0107)
                    .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> {
                        dialog.dismiss();

                        Main.getInstance().tryReconnect(socketId, waitTime);
                    })
                    .setNegativeButton(R.string.ids_app_cancel, (dialog, which) -> {
                        activityStateChangeCause_ = kMainActivityStateChangeByExit;
                        dialog.cancel();

                        Main.getInstance().disconnectSession();
                        switchActivityToBefore();
                    })
                    .setCancelable(false)
                    .show();
        } else {
            Main.getInstance().tryReconnect(socketId, waitTime);
        }
    }

    private void onMessageNeedInitializeForReconnect() {
        // Clears the countdown and both toast flags so the next start request begins fresh.
        // tommsManager then reinitializes, after which the share is closed and the toolbar buttons
        // are closed.
        if (endTimeCheckTimer_ != null) {
            endTimeCheckTimer_.cancel();
            endTimeCheckTimer_ = null;
        }
        endTimeAlert5MIN_ = false;
        endTimeAlert1MIN_ = false;
        remainTime_ = 0;

        tommsManager.initializeForReconnect();

        onTouchShareClose();
        tommsManager.closeToolbarButtons();
    }

    private void onAskExamOpen() {
        // The question is formatted with the "no" label as its argument. Yes posts 94 to Main, the
        // code MainHandler maps to onTouchExamOpen, and No only dismisses.
        String askMessage = getString(R.string.meetingAskExamOpen, getString(R.string.meetingAskExamOpenNo));
        new AlertDialog.Builder(this).setMessage(askMessage)
        .setPositiveButton(getString(R.string.meetingAskExamOpenYes), (dialog, which) -> Main.getInstance().postMessage(94))
        .setNegativeButton(getString(R.string.meetingAskExamOpenNo), (dialog, which) -> dialog.dismiss())
        .show();
    }

    private void onLeave() {
        // Exit is set first so the onPause that follows leaving does not treat it as
        // backgrounding. Output mute is turned off so the setting does not stay in TConfig.
        activityStateChangeCause_ = kMainActivityStateChangeByExit;

        Main.getInstance().disconnectSession();

        final TConfig config = TConfig.getInstance();
        if (config.isOutputMute()) {
            config.setOutputMute(false);
        }
        switchActivityToBefore();
    }

    private void switchActivityToBefore() {
        // Leaving goes to ListMeetingActivity only when the recorded "from" value equals its class
        // name string. Any other value, including the empty default from onCreate, goes to
        // FrontMeetingActivity. Both flags together start the target in a fresh task.
        Class clazz;
        if (TConfig.getInstance().getPreviousActivity().equals(ActivityBehaviour.getClassNameToString(ListMeetingActivity.class))) {
            clazz = ListMeetingActivity.class;
        } else {
            clazz = FrontMeetingActivity.class;
        }
        ActivityBehaviour.with(this)
                .addFlag(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK) //To clear all activities suspended in stack.
                .start(clazz);
    }
    //endregion

    //region Message Methods Implements
    private void onDeleteContent(ContentInfo contentInfo) {
        // Steps: close the content's open file, remove the content from the manager, clear both
        // content flags, then send the server the content ID with -1, -1, 1 and an empty string.
        SharingManager.getInstance().closeContentFileByContentID(contentInfo.contentID());
        SharingManager.getInstance().getContentManager().removeContent(contentInfo);

        Main.getInstance().getSessionInfo().setContents(false);
        Main.getInstance().getSessionInfo().setOpenContents(false);
        Main.getInstance().sendMessageSubContentListUpdate(contentInfo.contentID(), (byte) -1, (byte) -1, (byte) 1, "");
    }

    private void onOpenContentAndShare(ContentFileInfo contentFileInfo, byte viewNum) {
        // Opens the file locally after saving the current one, then tells the server which view
        // shows it; message 36 always passes 1. In VR-doc-over-background mode, the file's bitmap
        // is also encoded as PNG, which ignores the quality value 0, and streamed to the server.
        openContentFileAndShow(contentFileInfo.contentID(), contentFileInfo.fileID(), true);
        Main.getInstance().sendMessageSubContentsOpen(0, contentFileInfo.contentID(), contentFileInfo.fileID(), viewNum/*1 : MAIN VIEW, 2 : SUB VIEW*/);

        if (Main.getInstance().getSessionInfo().isVRDocOverBackground()) {
            RescaledBitmapParam rescaledBitmapParam = SharingManager.getInstance().getContentUploadManager().procGetFileFromPath(contentFileInfo.contentID(), contentFileInfo.fileID());
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            rescaledBitmapParam.mBitmap.compress(Bitmap.CompressFormat.PNG, 0, bao);
            byte[] ba = bao.toByteArray();

            // The image is sent in chunks of at most 7936 bytes. For example, a 20000-byte PNG
            // goes out as 7936, 7936 and 4128 bytes at offsets 0, 7936 and 15872, with totalChunks
            // = 27935 / 7936 = 3.
            int chunkMaxSize = 7936;
            // The same buffer is reused for every chunk, and each send gets the whole array with
            // read giving the valid length. After a short last chunk, the bytes beyond read still
            // hold data from the previous chunk.
            ByteArrayInputStream bais = new ByteArrayInputStream(ba);
            byte[] buf = new byte[chunkMaxSize];
            int read = 0;

            int chunkSizeRemains = ba.length;
            int totalSize = ba.length;
            int totalChunks = (ba.length + chunkMaxSize - 1)/ chunkMaxSize;
            int currentOffset = 0;
            int chunkIndex = 0;

            // ByteArrayInputStream.read returns the smaller of the requested length and the bytes
            // left. Each request asks for at most what remains, so read equals the request and the
            // loop ends exactly when chunkSizeRemains reaches 0.
            while (chunkSizeRemains > 0) {
                Log.e(tag, "chunkSizeRemains : " + chunkSizeRemains);
                read = bais.read(buf, 0, Math.min(chunkSizeRemains, chunkMaxSize));
                Main.getInstance().sendMessageMediaControlSubVRDocImageOverBackground(currentOffset, totalSize, chunkIndex, totalChunks, read, buf);

                currentOffset += read;
                chunkSizeRemains -= read;
                chunkIndex++;
            }
        }
    }

    private void onOpenContent(Object object) {
        // msg.obj is a HashMap holding a Long contentID, a Long fileID and an Integer viewNum.
        // Only view 1 is opened here, after saving the current content, and any other view number
        // is ignored.
        if (object == null) {
            return;
        }

        HashMap map = (HashMap) object;
        long contentID = (long) map.get("contentID");
        long fileID = (long) map.get("fileID");
        int viewNum = (int) map.get("viewNum");

        if (viewNum != 1/*MAIN VIEW*/) {
            return;
        }

        openContentFileAndShow(contentID, fileID, true);
    }

    private void onRefreshOpenContent(Object object) {
        // The refresh applies only to content already open in view 1, and fileID 0 matches any
        // file. Example: view 1 shows content 5, file 9. (5,9) and (5,0) reopen without saving,
        // and (5,0) records file 0 as the open file; (5,3) and (6,9) are ignored.
        if (object == null) {
            return;
        }

        HashMap map = (HashMap) object;
        long contentID = (long) map.get("contentID");
        long fileID = (long) map.get("fileID");
        final SharingManager.OpenContentInfo openContentInfo = SharingManager.getInstance().getOpenContent(1/*MAIN*/);
        if (contentID != openContentInfo.contentID) {
            return;
        }

        if (fileID != 0 && fileID != openContentInfo.fileID) {
            return;
        }

        openContentFileAndShow(contentID, fileID, false);
    }

    private void onCloseContent(Object object) {
        // viewNum chooses which view to close. A contentID of 0 in that view's record means
        // nothing is open, so the call does nothing. Otherwise the record is cleared, the content
        // is saved before it is closed, and both flags drop.
        if (object == null) {
            return;
        }

        HashMap map = (HashMap) object;
        int viewNum = (int) map.get("viewNum");
        final SharingManager.OpenContentInfo openContentInfo = SharingManager.getInstance().getOpenContent(viewNum);
        if (openContentInfo.contentID == 0) {
            return;
        }

        SharingManager.getInstance().setOpenContent(0, 0, viewNum);

        ContentFactory.Contents.INSTANCE.save();
        Main.getInstance().getSessionInfo().setContents(false);
        Main.getInstance().getSessionInfo().setOpenContents(false);
        ContentFactory.Contents.INSTANCE.close();
        Main.getInstance().postMessage(3001);
    }

    private void onChangeEnableChat(boolean isEnable) {
        tommsManager.setChattingEnabled(isEnable);
    }

    private void onContentInfoUpdate(Long contentID) {
        // An unknown ID is ignored. Content flagged as deleted has its open file closed and is
        // removed from the manager. In every other case the share list is still refreshed.
        ContentManager contentManager = SharingManager.getInstance().getContentManager();
        ContentInfo contentInfo = contentManager.getContentByID(contentID);

        if (contentInfo == null) return;

        if (contentInfo.isDel()) {
            SharingManager.getInstance().closeContentFileByContentID(contentInfo.contentID());
            contentManager.removeContent(contentInfo);
        }

        tommsManager.onRefreshShareList();
    }

    private void onServerVersionCheckFault() {
        // The alert has a title only and takes DialogManager's exit-program slot. OK closes the
        // activity through finish, which runs the full teardown.
        DialogManager.getInstance().mAlertdialogExitProgram = DialogManager.DismissDialog(DialogManager.getInstance().mAlertdialogExitProgram);
        DialogManager.getInstance().mAlertdialogExitProgram = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ids_app_0405))
                .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .show();
    }

    private void onAddContentToDocList(ContentInfo contentInfo) {
        tommsManager.onAddContentToShareList(contentInfo);
        tommsManager.onRefreshShareList();
    }

    private void onRemoveContentFromDocList(ContentInfo contentInfo) {
        tommsManager.onRemoveContent(contentInfo);
        tommsManager.onRefreshShareList();
    }

    private void openContentFileAndShow(long contentID, long fileID, boolean runHandleContents) {
        // runHandleContents true saves the current content before switching, and a refresh passes
        // false. The open record is always set. In portrait the contents view is hidden. Content
        // is pushed to ContentFactory only when the manager knows the ID; otherwise the flags stay
        // unchanged.
        if (runHandleContents) {
            ContentFactory.Contents.INSTANCE.save();
        }
        SharingManager.getInstance().setOpenContent(contentID, fileID, 1/*MAIN*/);

        if (RotationManager.INSTANCE.getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            tommsManager.hideContentsView();
        }

        if (SharingManager.getInstance().getContentManager().getContentByID(contentID) != null) {
            Main.getInstance().getSessionInfo().setContents(true);
            Main.getInstance().getSessionInfo().setOpenContents(true);
            ContentFactory.Contents.INSTANCE.push(contentID, fileID);
        }
    }

    private void resetDocList() {
        // A full reset of open-content records, the upload manager and the content manager; the
        // content manager is created if missing and reset otherwise. The share list is then
        // cleared, and onTouchShareClose closes the view and, under share control, may notify the
        // server.
        SharingManager.getInstance().initOpenContent();
        SharingManager.getInstance().getContentUploadManager().reset();
        if (SharingManager.getInstance().getContentManager() == null) {
            SharingManager.getInstance().setContentManager(new ContentManager());
        } else {
            SharingManager.getInstance().getContentManager().reset();
        }

        tommsManager.onRemoveAllContents();
        onTouchShareClose();
    }

    private void onEndTimeCheckStartRequest(Long remainTime) {
        // Each request restarts the countdown: the flags are cleared, the old timer is cancelled
        // and remainTime_ becomes 0. A null value leaves no timer running. A negative value is
        // clamped to 0, also with no timer. Otherwise a new timer ticks every 1000 ms, starting at
        // once.
        endTimeAlert5MIN_ = false;
        endTimeAlert1MIN_ = false;

        if (endTimeCheckTimer_ != null) {
            endTimeCheckTimer_.cancel();
        }
        endTimeCheckTimer_ = null;
        remainTime_ = 0;

        if (remainTime == null) return;
        remainTime_ = remainTime;

        if (remainTime_ < 0) {
            remainTime_ = 0;
            return;
        }

        final Timer timer = new Timer();
        endTimeCheckTimer_ = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. Each tick lowers the count by one. The task
                // stops once the count reaches 0 or both toasts have been shown.
                remainTime_ -= 1;

                if (remainTime_ <= 0 || (endTimeAlert5MIN_ && endTimeAlert1MIN_)) {
                    // Only this task's own timer: a newer one may have replaced it.
                    timer.cancel();
                    if (endTimeCheckTimer_ == timer) endTimeCheckTimer_ = null;
                    return;
                }

                boolean needToast = false;
                // The five-minute window covers 61 to 300 seconds. The first tick inside it shows
                // a toast, and later ticks there return early. Example: a start value of 301 makes
                // the first tick 300, and the toast shows 300 / 60 = 5 minutes.
                if (remainTime_ <= 300 && remainTime_ > 60) {
                    if (endTimeAlert5MIN_) return;

                    endTimeAlert5MIN_ = true;
                    needToast = true;
                }

                // At 60 or below, the one-minute toast fires once and also sets the five-minute
                // flag, so the next tick stops the timer. Example: a start value of 30 makes the
                // first tick 29, which skips the five-minute window; 29 / 60 is 0, clamped to 1.
                // Above 300, neither branch applies and the tick returns at the else.
                if (remainTime_ <= 60 && !endTimeAlert1MIN_) {
                    endTimeAlert5MIN_ = true;
                    endTimeAlert1MIN_ = true;
                } else if (!needToast) {
                    return;
                }

                // The toast is built on the UI thread and reads remainTime_ at the moment it runs,
                // not at the tick.
                runOnUiThread(() -> {
                    int remainMin = (int) (remainTime_ / 60);
                    if (remainMin < 1)
                        remainMin = 1;
                    ToastMessage(getString(R.string.ids_leave_0004, Integer.valueOf(remainMin)));
                });
            }
        }, 0, 1000);
    }

    private void onRemainTimeRevice(Long remainTime) {
        // Replaces the count only while a countdown timer exists and the value is not null. The
        // flags are untouched, so a toast already shown is not repeated.
        if (endTimeCheckTimer_ == null) return;
        if (remainTime == null) return;

        remainTime_ = remainTime;
    }

    private void onDrawPermissionChanged() {
        ContentFactory.INSTANCE.updateAuthority();
    }

    private void onDisplayNotification(Object object) {
        tommsManager.displayNotification(object);
    }

    private void onUpdateVideoLayoutSetting() {
        tommsManager.onUpdateVideoLayoutSetting();
    }
    //endregion

    //region Message MainHandler..
    private class MainHandler extends Handler {
        /**
         * Created in onCreate on the main thread, so the no-argument Handler delivers messages on
         * the main looper. Each msg.what is matched to a local method or a direct call, and
         * msg.obj is cast to the type that code carries without any check. Empty branches consume
         * their codes so they skip the log in the final else.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 50) {
                onMessageAskRetryConnectToServer(msg);
            } else if (msg.what == 54) {
                checkWifiBeforeReconnect(msg);
            } else if (msg.what == 51) {
                DialogManager.getInstance().onMessageShowWaitMessage(MainActivity.this, msg);
            } else if (msg.what == 1) {
                onShowLoginActivityWithReasonMessage((String) msg.obj);
            } else if (msg.what == 52) {
                onMessageNeedInitializeForReconnect();
            } else if (msg.what == 45) {
                onDisconnectedByAdmin((String) msg.obj);
            } else if (msg.what == 49) {
                onLeave();
            } else if (msg.what == 11) {
                ShowCamOnOffWaitDialog(!Integer.valueOf(0).equals(msg.obj));
            } else if (msg.what == 12) {
                ShowCamChangeWaitDlg(Integer.valueOf(0).equals(msg.obj));
            } else if (msg.what == 18) {
                tommsManager.refreshUserList();
            } else if (msg.what == 1000 || msg.what == 1001 || msg.what == 13 || msg.what == 14) {
            } else if (msg.what == 15) {
                ShowInitializeWaitDlg((Boolean) msg.obj);
            } else if (msg.what == 19) {
                ToastMessage((String) msg.obj);
            } else if (msg.what == 20) {
            } else if (msg.what == 26) {
                onShowCallPermissionDialog((Boolean) msg.obj);
            } else if (msg.what == 35) {
                onDeleteContent((ContentInfo) msg.obj);
            } else if (msg.what == 36) {
                onOpenContentAndShare((ContentFileInfo) msg.obj, (byte) 1);
            } else if (msg.what == 37) {
                onOpenContent(msg.obj);
            } else if (msg.what == 39) {
                onRefreshOpenContent(msg.obj);
            } else if (msg.what == 38) {
                onCloseContent(msg.obj);
            } else if (msg.what == 40) {
                tommsManager.appendChatItem((MainChatItem)msg.obj);
            } else if (msg.what == 84 || msg.what == 85 || msg.what == 86 || msg.what == 87) {
            } else if (msg.what == 88) {
                tommsManager.appendBreakoutChatItem((MainChatItem)msg.obj);
            } else if (msg.what == 42) {
                tommsManager.onChangeMicMute(MainActivity.this);
            } else if (msg.what == 43) {
                tommsManager.onMPSVideoStartOrStop(msg.obj);
            } else if (msg.what == 44) {
                onContentInfoUpdate((Long) msg.obj);
            } else if (msg.what == 53) {
                onServerVersionCheckFault();
            /*+++ 문서 설정 관련  +++*/
            } else if (msg.what == 21) {
                resetDocList();
            } else if (msg.what == 22) {
                tommsManager.onRemoveAllContents();
                tommsManager.onRefreshShareList();
            } else if (msg.what == 60) {
                onAddContentToDocList((ContentInfo) msg.obj);
            } else if (msg.what == 61) {
                onRemoveContentFromDocList((ContentInfo) msg.obj);
            } else if (msg.what == 25) {
                tommsManager.onCloseBreakout();
            } else if (msg.what == 46) {
                onEndTimeCheckStartRequest((Long) msg.obj);
            } else if (msg.what == 47) {
                onRemainTimeRevice((Long) msg.obj);
            } else if (msg.what == 70) {
                ContentFactory.Contents.INSTANCE.onReceiveDrawData(msg.obj);
            } else if (msg.what == 71) {
                ContentFactory.Contents.INSTANCE.onReceiveDrawClear();
            } else if (msg.what == 23) {
            } else if (msg.what == 24) {
                onDrawPermissionChanged();
            } else if (msg.what == 4) {
                onChangeEnableChat((boolean) msg.obj);
            } else if (msg.what == 81) {
                tommsManager.setCameraOnOffButtonEnable();
            } else if (msg.what == 82) {
                tommsManager.changeVideoSendOptionButton();
            } else if (msg.what == 80) {
                // Code 80 carries a Boolean that is stored in TConfig and applied to both the send
                // button and the meeting status.
                boolean startMeeting = (boolean) msg.obj;
                TConfig.getInstance().setParticipateMeeting(startMeeting);
                tommsManager.changeMpsSendButton(startMeeting);
                tommsManager.setMeetingStatus(startMeeting);
            } else if (msg.what == 48) {
                tommsManager.changeShareButtonImage();
            } else if (msg.what == 83) {
                onUpdateVideoLayoutSetting();
            } else if (msg.what == 1002) {
                // Video is enabled when auto camera is on or the privacy camera is enabled. Mute,
                // the camera button and the mic button are then refreshed in that order.
                TConfig.getInstance().setVideoEnabled(TConfig.getInstance().isAutoCamera() || tommsManager.isPrivacyCameraEnabled());
                tommsManager.setMute();
                tommsManager.setCameraOnOffButtonEnable();
                tommsManager.onMicButtonSetting();
            } else if (msg.what == 90) {
            } else if (msg.what == 2) {
                AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
                // For code 2, msg.obj is a string resource id that the alert shows.
                ad.setMessage((int) msg.obj);
                ad.setPositiveButton(R.string.ids_app_ok, (dialog, which) -> dialog.dismiss());
                ad.show();
            /*+++ VAS 설정 +++*/
            } else if (msg.what == 91) {
                tommsManager.onUpdateVasFunction();
            } else if (msg.what == 92) {
                tommsManager.onTouchMeetingOnOff();
            } else if (msg.what == 93) {
                tommsManager.changeExamButton();
                onTouchExamOpen();
            } else if (msg.what == 94) {
                onTouchExamOpen();
            } else if (msg.what == 95) {
                onAskExamOpen();
            } else if (msg.what == 96 || msg.what == 97) {
            } else if (msg.what == 300) {
                BreakoutProtocol.moveSession(MainActivity.this);
            } else if (msg.what == 3001) {
            } else if (msg.what == 98) {
                tommsManager.resetCamera();
            } else if (msg.what == 115) {
                tommsManager.setCameraButtonImage();
            } else if (msg.what == 99) {
            } else if (msg.what == 4001) {
                // Codes 4001 and 4002 both re-enable the video button, and code 6001 passes its
                // own Boolean instead.
                tommsManager.changeEnableVideoButton(true);
            } else if (msg.what == 4002) {
                tommsManager.changeEnableVideoButton(true);
            } else if (msg.what == 4011 || msg.what == 4012) {
            } else if (msg.what == 4013) {
                tommsManager.restartVideoEncoder();
            } else if (msg.what == 4017) {
                tommsManager.forcedRestartVideoEncoder();
            } else if (msg.what == 4014) {
            } else if (msg.what == 4016) {
                tommsManager.restartVideoCapture();
            } else if (msg.what == 4015) {
                tommsManager.setResolutionForTomsk();
            /*+++ 녹화관련 +++*/
            } else if (msg.what == 5001 ||
                    msg.what == 5002 ||
                    msg.what == 5003) {
                tommsManager.setupRecordingMenu(msg.obj);
            } else if (msg.what == 110) {
                onDisplayNotification(msg.obj);
            } else if (msg.what == 118) {
                tommsManager.changeBackgroundMode();
            } else if (msg.what == 6001) {
                boolean isVideoAvailable = (boolean) msg.obj;
                tommsManager.changeEnableVideoButton(isVideoAvailable);
            } else if (msg.what == 6002) {
                tommsManager.showLeave();
            } else if (msg.what == 6003) {
                onLeave();
            } else if (msg.what == 6101) {
                onTouchShareURL();
            } else if (msg.what == 6102) {
                showImageGalleryWindow();
            } else if (msg.what == 6103) {
                onTouchShareWhiteboard();
            } else if (msg.what == 6104) {
                onTouchShareClose();
            } else if (msg.what == 6004) {
                tommsManager.onRotateTomskPreview();
            } else if (msg.what == 6005) {
            } else {
                // Any code not listed above is only logged.
                Logout.d(tag, "MainActivity::handleMessage : " + msg.what);
            }
        }
    }

    //endregion

    //region no Authority Delegate
    private class MainSessionCtrlDelegate implements Main.TFXSessionCtrlDelegate {
        @Override
        public void onChangeAuthority(long userCode, long flags, long contentsID) {
            // Registered with Main in onCreate. Each callback that changes the UI posts through
            // runOnUiThread, so the tommsManager calls run on the main thread whatever thread
            // calls the delegate. onChangeFreeAuthority does nothing.
            runOnUiThread(() -> {
                tommsManager.onChangeAuthority();
                tommsManager.refreshUserList();
                tommsManager.setTabInit(null);
            });
        }

        @Override
        public void onChangeAudioOnlyMode(boolean isAudioOnly) {
            runOnUiThread(() -> {
                tommsManager.refreshLayout(RotationManager.INSTANCE.getScreenOrientation());
            });
        }

        @Override
        public void onChangeFreeAuthority(boolean isSet) {
        }

        @Override
        public void onNeedUpdateViewLayout() {
            runOnUiThread(() -> {
                // When videoFrameMode is 1, the content open in view 1 is reopened with a save
                // first. The tabs are then reset and the route path is changed in both cases.
                if (Main.getInstance().getSessionInfo().videoFrameMode == 1) {
                    SharingManager.OpenContentInfo openContentInfo = SharingManager.getInstance().getOpenContent(1/*MAIN*/);
                    if (openContentInfo != null) {
                        openContentFileAndShow(openContentInfo.contentID, openContentInfo.fileID, true);
                    }
                }
                tommsManager.setTabInit(null);
                tommsManager.changeRoutePath();
            });
        }

        @Override
        public void shouldReceiveCAMStartRequestBusy(long clientCode) {
            // Reacts only when the busy report names this client's own code. The alert is shown
            // only when share control is enabled for 0; the checks run on the calling thread and
            // only the dialog is posted to the UI thread.
            if (Main.getInstance().getSessionInfo().myCode() != clientCode) {
                return;
            }
            if (Main.getInstance().getSessionInfo().enableShareControl(0)) {
                runOnUiThread(() -> {
                    String message = getString(R.string.ids_app_0315);
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> dialog.dismiss())
                            .show();
                });
            }
        }
    }
    //endregion
}
