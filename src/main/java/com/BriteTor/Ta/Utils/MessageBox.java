/*
 * Wraps an AlertDialog.Builder. Each setter forwards to the builder and returns the same
 * MessageBox, so calls chain until show.
 */
package com.BriteTor.Ta.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A one-button message dialog built in a chain: create(ctx).setMessage(..).setPositiveButton(..).show(). */
public class MessageBox {
    private final AlertDialog.Builder builder;

    /**
     * Private; instances come only from create.
     */
    private MessageBox(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static MessageBox create(Context context) {
        return new MessageBox(context);
    }

    public MessageBox setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public MessageBox setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    /**
     * Builds the dialog, shows it and returns it so the caller can dismiss it later.
     */
    public AlertDialog show() {
        return builder.show();
    }
}
