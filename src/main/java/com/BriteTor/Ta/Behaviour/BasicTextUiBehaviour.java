package com.BriteTor.Ta.Behaviour;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

/** Text of a text view, set or read. */
public class BasicTextUiBehaviour {
    public static void setViewString(View view, String text) {
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    public static void setViewString(View view, @StringRes int resId) {
        if (view instanceof TextView) ((TextView) view).setText(resId);
    }

    public static String getViewString(View view, String def) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : def;
    }
}
