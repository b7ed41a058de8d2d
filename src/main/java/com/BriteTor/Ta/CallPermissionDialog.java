package com.BriteTor.Ta;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BriteTor.Ta.MainSingleton.CallPermissionManager;
import com.BriteTor.Ta.MainSingleton.Main;

import java.util.List;

/** Fills the call_permission_menu dialog with the pending requests; each row accepts or rejects one. */
public class CallPermissionDialog {
    private final Activity activity;
    private final Dialog dialog;

    public CallPermissionDialog(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void initDialog() {
        LinearLayout list = dialog.findViewById(R.id.call_permission_list);
        list.removeAllViews();
        for (CallPermissionItem item : CallPermissionManager.getInstance().getPermissionCalls()) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView text = new TextView(activity);
            text.setText(activity.getString(R.string.call_permission_request, item.mszName, typeName(item.mlType)));
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button accept = new Button(activity);
            accept.setText(R.string.call_permission_accept);
            accept.setOnClickListener(v -> answer(item, true));
            row.addView(accept);
            Button reject = new Button(activity);
            reject.setText(R.string.call_permission_reject);
            reject.setOnClickListener(v -> answer(item, false));
            row.addView(reject);
            list.addView(row);
        }
        View close = dialog.findViewById(R.id.call_permission_close);
        close.setOnClickListener(v -> dialog.dismiss());
    }

    private void answer(CallPermissionItem item, boolean accept) {
        CallPermissionManager.getInstance().removePermissionCall(item);
        if (accept) Main.getInstance().doAcceptCall(item);
        List<CallPermissionItem> left = CallPermissionManager.getInstance().getPermissionCalls();
        if (left.isEmpty()) dialog.dismiss();
        else initDialog();
    }

    private String typeName(byte type) {
        switch (type) {
            case 0: return activity.getString(R.string.call_permission_type_cam);
            case 1: return activity.getString(R.string.call_permission_type_moderator);
            case 2: return activity.getString(R.string.call_permission_type_presenter);
            default: return activity.getString(R.string.call_permission_type_draw);
        }
    }
}
