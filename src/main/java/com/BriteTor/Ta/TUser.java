package com.BriteTor.Ta;

import android.graphics.Rect;

import com.BriteTor.Ta.MainSingleton.Main;

/** One participant of the session. micMuteRaw: bit 0 = the user's own mute, bit 1 = muted by mute-all. */
public class TUser {
    private final long code;
    private String id;
    private String displayName;
    private byte userType;
    private long userFunc;
    private boolean camControllable;
    private boolean enableDraw;
    private boolean hand;
    private int micMuteRaw;
    private boolean allowShare;
    private boolean fixedOnAir;
    private boolean onAir;
    private byte mediaType;
    private Rect videoPos;
    private boolean videoSendOption;

    public TUser(long code) {
        this.code = code;
    }

    public static TUser create(long code, TPacket p, boolean isOther) {
        TUser u = new TUser(code);
        u.id = p.ReadW();
        u.displayName = p.ReadW();
        u.userType = p.readByte();
        u.userFunc = p.readDWORD();
        long env = p.readDWORDReverse();
        u.camControllable = (env & 1) != 0;
        u.enableDraw = (env & 4) != 0;
        u.hand = (env & 8) != 0;
        u.micMuteRaw = (int) ((env >> 4) & 3);
        u.allowShare = (env & 0x200) != 0;
        u.fixedOnAir = p.readByte() != 0;
        return u;
    }

    public long code() { return code; }
    public String ID() { return id; }
    public String displayName() { return displayName; }
    public long userFunc() { return userFunc; }
    public boolean isVoIPUser() { return userType == 2; }
    public boolean isNormalUser() { return userType == 0; }
    public void changeNormalUser() { userType = 0; }

    /** Per-session media state, dropped on reconnect. */
    public void clearInfo() {
        onAir = false;
        mediaType = 0;
        videoPos = null;
        videoSendOption = false;
    }

    public boolean enableDraw() { return enableDraw; }
    public void setEnableDraw(boolean b) { enableDraw = b; }
    public boolean camControllable() { return camControllable; }
    public void setCamControllable(boolean b) { camControllable = b; }
    public boolean isHand() { return hand; }
    public void setHand(boolean b) { hand = b; }
    public boolean isAllowShare() { return allowShare; }
    public void setAllowShare(boolean b) { allowShare = b; }
    public boolean fixedOnAir() { return fixedOnAir; }
    public void setFixedOnAir(boolean b) { fixedOnAir = b; }

    public int getMicMuteRaw() { return micMuteRaw; }
    public void setMicMuteByRaw(int raw) { micMuteRaw = raw & 3; }
    /** Muted by the user or by mute-all; unmuting also lifts mute-all where the session allows it. */
    public boolean micMute() { return micMuteRaw != 0; }
    public void setMicMute(boolean b) {
        if (b) micMuteRaw |= 1;
        else micMuteRaw &= Main.getInstance().getSessionInfo().allowMicUnMute ? 0 : 2;
    }
    public boolean getMicMuteAll() { return (micMuteRaw & 2) != 0; }
    public void setMicMuteAll(boolean b) { micMuteRaw = b ? (micMuteRaw | 2) : (micMuteRaw & ~2); }

    public boolean onAir() { return onAir; }
    public void setOnAir(boolean b) { onAir = b; }
    public byte mediaType() { return mediaType; }
    public void setMediaType(byte t) { mediaType = t; }
    public void setVideoPos(Rect r) { videoPos = r; }
    public boolean videoSendOption() { return videoSendOption; }
    public void setVideoSendOption(boolean b) { videoSendOption = b; }
}
