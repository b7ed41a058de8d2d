package com.BriteTor.Ta;

/** One pending call-permission request: 0 CAM supremacy, 1 moderator, 2 presenter, 4 draw. */
public class CallPermissionItem {
    public final long mlRequestID;
    public final byte mlType;
    public final String mszName;

    public CallPermissionItem(long requestID, byte type, String name) {
        mlRequestID = requestID;
        mlType = type;
        mszName = name;
    }
}
