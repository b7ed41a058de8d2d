package com.BriteTor.Ta.Behaviour;

import android.app.Activity;
import android.app.AlertDialog;

import com.BriteTor.Ta.MainActivity;
import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.R;
import com.BriteTor.Ta.TConfig;
import com.BriteTor.Ta.Threading.UiBehaviour;
import com.BriteTor.Ta.Threading.WorkBehaviour;
import com.BriteTor.Ta.Utils.Constants;
import com.BriteTor.Ta.Utils.Logout;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** Entering a meeting: the API gives the meeting's servers and codes, then the meeting screen starts. */
public class TalkBehaviour {
    private static final String tag = "TalkBehaviour";

    public static Enter createEnterBehaviour(Activity activity) {
        return new Enter(activity);
    }

    public static final class Enter {
        private final Activity activity;
        private String sessionID;
        private String email;
        private String alias;
        private Runnable failedBehaviour;

        private Enter(Activity activity) {
            this.activity = activity;
        }

        public Enter setSessionID(String sessionID) {
            this.sessionID = sessionID;
            return this;
        }

        public Enter setEmail(String email) {
            this.email = email;
            return this;
        }

        public Enter setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        /** Runs on the UI thread when entering fails; null shows the error in a dialog. */
        public Enter setFailedBehaviour(Runnable failedBehaviour) {
            this.failedBehaviour = failedBehaviour;
            return this;
        }

        public void enterScheme() {
            new WorkBehaviour() {
                @Override
                public void run() {
                    try {
                        JSONObject body = new JSONObject()
                                .put("sessionID", Constants.makeString(sessionID))
                                .put("userID", TConfig.getInstance().getUserID())
                                .put("userName", TConfig.getInstance().getUserName())
                                .put("email", Constants.makeString(email))
                                .put("alias", Constants.makeString(alias));
                        JSONObject answer = UserBehaviour.request("POST", "/meeting/enter", body, null);
                        HashMap<String, String> map = new HashMap<>();
                        for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            map.put(key, answer.getString(key));
                        }
                        Main.getInstance().setLauncherParam(map);
                        UiBehaviour.instanceOf(() -> ActivityBehaviour.with(activity).start(MainActivity.class)).dispatch();
                    } catch (Exception e) {
                        Logout.e(tag, "enterScheme failed", e);
                        UiBehaviour.instanceOf(() -> onFailed(e.getMessage() != null ? e.getMessage() : e.toString())).dispatch();
                    }
                }
            }.execute();
        }

        private void onFailed(String message) {
            if (failedBehaviour != null) {
                failedBehaviour.run();
            } else if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.ids_app_ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }
        }
    }
}
