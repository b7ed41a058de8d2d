package com.BriteTor.Ta.MainSingleton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Message;

import java.util.Map;

/** The meeting screen's dialogs, kept so that each shows at most once and all close on finish. */
public class DialogManager {
    private static final DialogManager instance = new DialogManager();

    public AlertDialog mAlertdialogReconnect;
    public AlertDialog mAlertdialogExitProgram;
    public AlertDialog dialogAskRetryConnect;
    public AlertDialog dialogCheckWifi;
    public AlertDialog mAlertdialogDeleteDocFile;
    public Dialog dialogCallPermission;
    private ProgressDialog waitMessage;

    public static DialogManager getInstance() { return instance; }

    /** Dismisses the dialog if there is one; returns null for the caller to store back. */
    public static AlertDialog DismissDialog(AlertDialog dialog) {
        if (dialog != null) dialog.dismiss();
        return null;
    }

    /** Message 51: obj {"show": Boolean, "message": String} shows the wait message; null or show=false hides it. */
    public void onMessageShowWaitMessage(Activity activity, Message msg) {
        if (waitMessage != null) {
            waitMessage.dismiss();
            waitMessage = null;
        }
        if (!(msg.obj instanceof Map)) return;
        Map<?, ?> map = (Map<?, ?>) msg.obj;
        if (!Boolean.TRUE.equals(map.get("show"))) return;
        waitMessage = new ProgressDialog(activity);
        waitMessage.setMessage((String) map.get("message"));
        waitMessage.setIndeterminate(true);
        waitMessage.setCancelable(false);
        waitMessage.show();
    }

    public void OnFinish() {
        mAlertdialogReconnect = DismissDialog(mAlertdialogReconnect);
        mAlertdialogExitProgram = DismissDialog(mAlertdialogExitProgram);
        dialogAskRetryConnect = DismissDialog(dialogAskRetryConnect);
        dialogCheckWifi = DismissDialog(dialogCheckWifi);
        mAlertdialogDeleteDocFile = DismissDialog(mAlertdialogDeleteDocFile);
        if (dialogCallPermission != null) dialogCallPermission.dismiss();
        dialogCallPermission = null;
        if (waitMessage != null) waitMessage.dismiss();
        waitMessage = null;
    }
}
