/*
 * Keeps one shared, synchronized list of pending call-permission requests, at most one per user
 * code and request type, plus the dialog that shows them. Callers add requests, read a copy of the
 * list, and remove requests by item, by user or all at once.
 */
package com.BriteTor.Ta.MainSingleton;

import com.BriteTor.Ta.CallPermissionDialog;
import com.BriteTor.Ta.CallPermissionItem;
import com.BriteTor.Ta.TUser;

import java.util.ArrayList;
import java.util.List;

/** The call-permission requests waiting for the supremacy user's answer. */
public class CallPermissionManager {
    private static final CallPermissionManager instance = new CallPermissionManager();
    private final List<CallPermissionItem> calls = new ArrayList<>();
    private CallPermissionDialog callPermissionDialog;

    public static CallPermissionManager getInstance() { return instance; }

    /** A repeated request of the same user and type is kept once. */
    public synchronized void addNewPermissionCall(byte type, TUser user) {
        // The duplicate check compares only user code and type, so a repeat is dropped even if the
        // display name changed.
        for (CallPermissionItem item : calls) {
            if (item.mlRequestID == user.code() && item.mlType == type) return;
        }
        calls.add(new CallPermissionItem(user.code(), type, user.displayName()));
    }

    /** Returns how many requests of the user were removed. */
    public synchronized int removePermissionCallByUser(TUser user) {
        int before = calls.size();
        // Example: with three requests, two of them from this user, removeIf drops two and the
        // method returns 3 - 1 = 2.
        calls.removeIf(item -> item.mlRequestID == user.code());
        return before - calls.size();
    }

    public synchronized void removePermissionCall(CallPermissionItem item) { calls.remove(item); }

    public synchronized void removeAllPermissionCall() { calls.clear(); }

    /**
     * Returns a copy, so callers can iterate it while other threads add or remove requests.
     */
    public synchronized List<CallPermissionItem> getPermissionCalls() { return new ArrayList<>(calls); }

    public void setCallPermissionDialog(CallPermissionDialog dialog) { callPermissionDialog = dialog; }
    public CallPermissionDialog getCallPermissionDialog() { return callPermissionDialog; }
}
