package com.BriteTor.Ta.Behaviour;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Starts an activity: flags, string extras, an optional request key and an option bundle. */
public class ActivityBehaviour {
    private final Activity activity;
    private final Intent intent = new Intent();
    private Bundle options;
    private int requestKey = -1;

    private ActivityBehaviour(Activity activity) {
        this.activity = activity;
    }

    public static ActivityBehaviour with(Activity activity) {
        return new ActivityBehaviour(activity);
    }

    public ActivityBehaviour addFlag(int flag) {
        intent.addFlags(flag);
        return this;
    }

    public ActivityBehaviour putMoyeeeExtra(String key, String value) {
        intent.putExtra(key, value);
        return this;
    }

    public ActivityBehaviour setRequestKey(short key) {
        requestKey = key;
        return this;
    }

    public ActivityBehaviour setOptionBundle(Bundle bundle) {
        options = bundle;
        return this;
    }

    public void start(Class<?> target) {
        intent.setClass(activity, target);
        if (requestKey >= 0) {
            activity.startActivityForResult(intent, requestKey, options);
        } else {
            activity.startActivity(intent, options);
        }
    }

    public static String getStringExtra(Intent intent, String name, String def) {
        String value = intent == null ? null : intent.getStringExtra(name);
        return value == null ? def : value;
    }

    public static String getClassNameToString(Class<?> clazz) {
        return clazz.getName();
    }
}
