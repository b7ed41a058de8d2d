/*
 * Launch screen that decides where the app goes next, optionally driven by a deep-link URI from
 * the starting intent. onCreate starts PrepareBehaviour once the notification permission check
 * passes; otherwise the permission-result path through onCheckDone starts it. PrepareBehaviour
 * loads the meeting template and environment into TConfig, then builds the static
 * LauncherBehaviour and dispatches it. LauncherBehaviour parses the URI query. A "through" action
 * decrypts the session, user and name and enters the meeting once camera and microphone
 * permissions are granted. A "meeting" action passes plain values to JoinMeetingActivity, and
 * anything else opens the ongoing main screen or the front page. The permission callback also uses
 * the static LauncherBehaviour instance, and onDestroy clears it.
 */
package com.BriteTor.Ta.breakoutPages;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.BriteTor.Ta.Behaviour.ActivityBehaviour;
import com.BriteTor.Ta.Behaviour.PermissionBehaviour;
import com.BriteTor.Ta.Behaviour.TalkBehaviour;
import com.BriteTor.Ta.Behaviour.UserBehaviour;
import com.BriteTor.Ta.Extensions.ExtensionsKt;
import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.MainActivity;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.Network.NetworkGateway;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TApplication;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Logout;
import com.BriteTor.Ta.Utils.UrlUtil;

import java.util.HashMap;

public class LauncherActivity extends AppCompatActivity
{
    /**
     * Log tag shared by the activity and both nested behaviours, which are static classes and so
     * cannot reach an instance field.
     */
    private static final String tag = "LauncherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // Offsets the loading progress view so it clears the system bars.
        ExtensionsKt.setViewMarginForSystemBar(this, this.getWindow().getDecorView().getRootView(), null, findViewById(R.id.loadingProgress));

        // When this check is false, preparation is not started here; the path through
        // onRequestPermissionsResult and onCheckDone starts it instead.
        if(PermissionBehaviour.checkNotificationPermission(LauncherActivity.this))
        {
            PrepareBehaviour.instanceOf(getIntent().getData(), this).execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logout.d(tag, "onActivityResult()");

        // 0x7F01 is the request key startNormally sets when opening FrontMeetingActivity, so the
        // launcher closes when that screen returns a result instead of reappearing.
        if(requestCode == 0x7F01)
        {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logout.d(tag, "onRequestPermissionsResult");
        
        // The listener serves two flows: the camera/microphone result that gates entering a
        // "through" meeting, and the check-done callback that starts preparation.
        PermissionBehaviour.onRequestPermissionsResult(LauncherActivity.this, requestCode, permissions, grantResults, new PermissionBehaviour.OnRequestPermissionsResultListener()
        {
            @Override
            public void onMediaGranted(int cameraPermission, int micPermission)
            {
                Logout.d(tag, "onMediaGranted");

                AlertDialog okDialog;

                // Picks one message. If both are denied, two strings are joined with a space. If
                // one is denied, its own message is shown. If both are granted, no dialog appears
                // and the pending meeting entry goes ahead.
                if(cameraPermission != PackageManager.PERMISSION_GRANTED && micPermission != PackageManager.PERMISSION_GRANTED)
                {
                    okDialog = new AlertDialog.Builder(LauncherActivity.this).setMessage(getString(R.string.ids_app_0209) + " " + getString(R.string.ids_app_0210)).setCancelable(false).setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> {
                        dialog.dismiss();
                    }).create();
                }
                else if(cameraPermission != PackageManager.PERMISSION_GRANTED)
                {
                    okDialog = new AlertDialog.Builder(LauncherActivity.this).setMessage(getString(R.string.ids_app_0207)).setCancelable(false).setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> {
                        dialog.dismiss();
                    }).create();
                }
                else if(micPermission != PackageManager.PERMISSION_GRANTED)
                {
                    okDialog = new AlertDialog.Builder(LauncherActivity.this).setMessage(getString(R.string.ids_app_0208)).setCancelable(false).setPositiveButton(getString(R.string.ids_app_ok), (dialog, which) -> {
                        dialog.dismiss();
                    }).create();
                }
                else
                {
                    // Needs LauncherBehaviour to have been initialized and its run to have built
                    // enterBehaviour on the "through" path; getInstance only logs when the
                    // instance is missing.
                    LauncherBehaviour.getInstance().enterBehaviour.enterScheme();
                    return;
                }

                okDialog.show();
            }

            @Override
            public void onCheckDone()
            {
                super.onCheckDone();

                // Uses the same intent data as onCreate, so a deep link still applies when
                // preparation starts only after the permission flow.
                PrepareBehaviour.instanceOf(getIntent().getData(), LauncherActivity.this).execute();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the static instance so it no longer holds this activity once the activity is gone.
        LauncherBehaviour.cleanUp();
    }

    /**
     * Background step that loads server-side settings before any routing decision, since the
     * routing reads TConfig values set here.
     */
    private static final class PrepareBehaviour extends WorkBehaviour
    {
        private final Uri uri;
        private final LauncherActivity launcherActivity;

        public static PrepareBehaviour instanceOf(Uri uri, LauncherActivity launcherActivity)
        {
            return new PrepareBehaviour(uri, launcherActivity);
        }

        private PrepareBehaviour(Uri targetUri, LauncherActivity launcherActivity)
        {
            this.uri = targetUri;
            this.launcherActivity = launcherActivity;
        }

        @Override
        public void run()
        {
            try
            {
                // Loads the template before the environment; the environment's enableOTP and
                // version then go into TConfig.
                UserBehaviour.loadMeetingTemplate();
                UserBehaviour.Environment environment = UserBehaviour.loadEnvironment();

                TConfig.getInstance().setNeed2StepVerification(environment.enableOTP);
                TConfig.getInstance().setDistributedVersion(environment.version);
                // Recording is reset to "0" on every launch, so only a deep link carrying a
                // recordable parameter can turn it on.
                TConfig.getInstance().setRecordEnable("0");

                // initialize replaces any earlier static instance with one bound to this URI and
                // activity, and dispatch(500) then hands it to the UI behaviour.
                LauncherBehaviour.initialize(this.uri, this.launcherActivity);
                LauncherBehaviour.getInstance().dispatch(500);
            }
            catch(Exception e)
            {
                // Any failure while loading closes the whole task through finishAffinity rather
                // than leaving the launcher on screen.
                Logout.e(tag, "exception in " + tag + ".PrepareBehaviour.run()", e);
                launcherActivity.finishAffinity();
            }
        }
    }

    /**
     * UI-side step that reads the deep link and starts the next screen; a single static instance
     * lets the permission callback reach its enterBehaviour.
     */
    private static final class LauncherBehaviour extends UiBehaviour
    {
        /**
         * Set by initialize, read through getInstance, cleared by cleanUp from onDestroy.
         */
        private static LauncherBehaviour launcherBehaviour;
        /**
         * Built only on the "through" path and stays null otherwise; onMediaGranted calls
         * enterScheme on it.
         */
        public TalkBehaviour.Enter enterBehaviour;
        private final Uri uri;
        private final LauncherActivity launcherActivity;

        public static void cleanUp()
        {
            launcherBehaviour = null;
        }
        
        public static void initialize(Uri targetUri, LauncherActivity launcherActivity)
        {
            if(launcherBehaviour != null)
            {
                launcherBehaviour = null;
            }

            launcherBehaviour = new LauncherBehaviour(targetUri, launcherActivity);
        }

        /**
         * Returns null, after logging a stack trace, when called before initialize or after
         * cleanUp.
         */
        public static LauncherBehaviour getInstance()
        {
            if(launcherBehaviour == null)
            {
                Logout.e(tag, "Not Initialized", new Throwable());
            }
            
            return launcherBehaviour;
        }

        private LauncherBehaviour(Uri targetUri, LauncherActivity launcherActivity)
        {
            this.uri = targetUri;
            this.launcherActivity = launcherActivity;
        }

        @Override
        public void run()
        {
            try
            {
                // Only a URI with the expected scheme, compared without case, is parsed; a null
                // URI from a plain launch goes to startNormally.
                if(uri != null && uri.getScheme().equalsIgnoreCase("tomms"))
                {
                    Logout.d(tag, "Query : " + uri.getQuery());
                    // For example, query "action=meeting&sessionid=12" yields action "meeting" and
                    // sessionid "12".
                    HashMap<String, String> params = UrlUtil.parseParamFromQueryString(uri.getQuery());

                    String action = params.get("action");
                    if (action != null && action.equalsIgnoreCase("through"))
                    {
                        String apiAddress = params.get("apiAddress");
                        String portalAddress = params.get("portalAddress");
                        // Server URLs change only when both addresses are present and isServerHost
                        // accepts the pair; otherwise the current server settings stay.
                        if(apiAddress != null && portalAddress != null && TConfig.getInstance().isServerHost(portalAddress, apiAddress))
                        {
                            TConfig.getInstance().setServerUrl(portalAddress, apiAddress);
                        }

                        String recordable = params.get("recordable");
                        // A link without shareable falls back to SessionInfo.EnableShare.
                        String shareable = params.getOrDefault("shareable", SessionInfo.EnableShare);
                        Main.getInstance().getSessionInfo().setShareable(shareable);
                        if(recordable != null)
                        {
                            TConfig.getInstance().setRecordEnable(recordable);
                        }

                        // Key for decrypting the session, user and name parameters
                        String bo = params.get("bo");

                        String sessionID = params.get("sessionid");
                        String userId = params.get("userid");
                        String alias = params.get("username");
                        // The session ID, user ID and user name arrive encrypted and are each
                        // decrypted with the same key before use.
                        String enterSessionID = NetworkGateway.decryptAES(bo, sessionID);
                        String enterUserID = NetworkGateway.decryptAES(bo, userId);
                        String enterAlias = NetworkGateway.decryptAES(bo, alias);

                        Logout.i(tag, "ENTER MEETING # " + enterSessionID);

                        // Built before the permission check so that onMediaGranted can still enter
                        // the meeting if the permissions are granted only after a prompt.
                        enterBehaviour = TalkBehaviour.createEnterBehaviour(this.launcherActivity)
                                .setSessionID(enterSessionID)
                                .setEmail(enterUserID)
                                .setAlias(enterAlias)
                                .setFailedBehaviour(null);

                        // When the permissions are already held, the meeting is entered at once;
                        // otherwise entry waits for onMediaGranted.
                        if(PermissionBehaviour.checkPermissions(this.launcherActivity))
                        {
                            enterBehaviour.enterScheme();
                        }
                    }
                    else if (action != null && action.equalsIgnoreCase("meeting"))
                    {
                        String apiAddress = params.get("apiAddress");
                        String portalAddress = params.get("portalAddress");

                        String shareable = params.getOrDefault("shareable", SessionInfo.EnableShare);
                        Main.getInstance().getSessionInfo().setShareable(shareable);
                        
                        if(apiAddress != null && portalAddress != null && TConfig.getInstance().isServerHost(portalAddress, apiAddress))
                        {
                            TConfig.getInstance().setServerUrl(portalAddress, apiAddress);
                        }

                        String recordable = params.get("recordable");
                        if(recordable != null)
                        {
                            TConfig.getInstance().setRecordEnable(recordable);
                        }

                        String enterSessionID = params.get("sessionid");
                        String enterUserID = params.get("userid");
                        String enterUserName = params.get("username");

                        // The values go to JoinMeetingActivity as extras and may be null if the
                        // link omits them.
                        ActivityBehaviour.with(this.launcherActivity)
                                .putMoyeeeExtra("extra_sessionID", enterSessionID)
                                .putMoyeeeExtra("extra_userID", enterUserID)
                                .putMoyeeeExtra("extra_userName", enterUserName)
                                .start(JoinMeetingActivity.class);
                    }
                    else
                    {
                        // An unknown or missing action is treated like a plain launch.
                        startNormally();
                    }
                }
                else
                {
                    startNormally();
                }
            }
            catch(Exception e)
            {
                Logout.e(tag, "exception in " + tag + ".LauncherBehaviour.run()", e);
                // A parsing or decryption failure closes the whole task rather than leaving the
                // launcher showing.
                launcherActivity.finishAffinity();
            }
        }

        private void startNormally()
        {
            // When the main activity is still running in the background, the ongoing meeting is
            // resumed instead of opening the front page.
            if (TApplication.Companion.isMainInBackground())
            {
                Logout.i(tag, "CONTINUE ON-GOING MEETING");
                ActivityBehaviour.with(this.launcherActivity)
                        .start(MainActivity.class);
            }
            else
            {
                Logout.i(tag, "START FRONT-PAGE");

                // Shared-element transition from the launcher logo, matched to the target screen
                // by the "imageView_logo" transition name.
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                        launcherActivity,
                        launcherActivity.findViewById(R.id.launcher_logo),
                        "imageView_logo");

                ActivityBehaviour.with(this.launcherActivity)
                        .setOptionBundle(options.toBundle())
                        .setRequestKey((short) 0x7F01)
                        .start(FrontMeetingActivity.class);
            }
        }
    }
}
