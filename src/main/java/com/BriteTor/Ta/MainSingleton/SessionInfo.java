/*
 * Holds, mostly as public mutable fields, what this client knows about the meeting it is in: its
 * own user, user codes, server addresses and socket keys, who moderates, presents or shares, and
 * the layout, VR and media settings. The helper methods derive answers from these fields.
 * Authority checks compare codes against moderator and presenter, share permission combines
 * authority with the share flags, and the is-methods turn a user code or mode number into a
 * boolean.
 */
package com.BriteTor.Ta.MainSingleton;

import com.BriteTor.Ta.MediaCodec.EncodingInfo;
import com.BriteTor.Ta.TPreset;
import com.BriteTor.Ta.TUser;

/** State of the current meeting session: codes, servers, authority, layout and media settings. */
public class SessionInfo {
    /** Default of the link's "shareable" parameter: sharing allowed. */
    public static String EnableShare = "1";

    public TUser myInfo;
    public long userCode;
    public long userCode4CSS;
    public long lastUserCode;
    public long lastContentUserCode;
    public String userID;
    public String displayName;
    public String host;
    public String externalCode;
    public long sessionCode;
    public long cssSessionCode;
    public String sessionName;
    public String sessionPassword;
    public String dtsIP;
    public int dtsPort;
    public String cssIP;
    public int cssPort;
    public String mpsIP;
    public int mpsPort;
    public String localIP;
    public String remoteIP;
    public long DTSServerSocketKey;
    public long CSSServerSocketKey;
    public byte videoType;
    public byte audioType;
    public byte userOption;
    public int packetMTU = 1400;
    public int maxFixedUserCount;
    /**
     * Both encoding slots start filled rather than null.
     */
    public EncodingInfo[] m_EncodingInfo = {new EncodingInfo(), new EncodingInfo()};
    public boolean representClient;
    public long moderator;
    public long presenter;
    public long fileSender;
    public long macUser;
    public long screenShareUser;
    public boolean isFreeAuthority;
    public boolean isMPSReady;
    public boolean micMuteAll;
    public boolean audioOnly;
    public long videoLayout;
    public long videoLayoutBefore;
    public byte videoFrameMode;
    public int maxVideoNumberDoc;
    public int maxVideoNumberVideo;
    public int videoQuality;
    public int vrMode;
    public int vrBackgroundColorR;
    public int vrBackgroundColorG;
    public int vrBackgroundColorB;
    public byte vrDocOverBackground;
    public boolean isCSSReporter;
    public boolean alwaysOnTop;
    public boolean isFullScreen;
    public boolean viewName;
    public short view1FitMode;
    public short view2FitMode;
    public short view3FitMode;
    public int splitRatio;
    public int enableSessionEnd;
    public int enableSessionEndType;
    public boolean allowMicUnMute;
    public boolean allowShareAll;
    public boolean examStart;
    public boolean largeScaleUserVideo;
    public boolean autoVASend;
    public boolean lockVAControl;
    public boolean enableChat;
    public boolean enableCall;
    public boolean enableMVASPosChange;
    public boolean isFixedLayoutMode;
    public byte macAudioCodec;
    public int macSamplesPerSec;
    public byte macBitsPerSample;
    public byte macChannels;
    public byte macVideoEnable;
    public boolean stereoMode;
    public boolean stereoModeControl;

    private String shareable = EnableShare;
    private boolean contents;
    private boolean openContents;
    private boolean avOn;
    private int mpsVideoWidth, mpsVideoHeight;
    private int myMpsAreaWidth, myMpsAreaHeight;
    /**
     * Encoding size starts at the preset's width and height and changes only through
     * setEncodingSize.
     */
    private int videoEncodingSizeWidth = TPreset.videoEncodeWidth();
    private int videoEncodingSizeHeight = TPreset.videoEncodeHeight();

    public long myCode() { return userCode; }
    public String myID() { return userID; }
    public String myName() { return displayName; }

    /** Presenter first, else moderator; 0 when nobody holds authority. */
    public long supremacyUserKey() { return presenter != 0 ? presenter : moderator; }
    /**
     * Requires a nonzero own code, so before userCode is set this client never counts as supremacy
     * user. Example: presenter 0, moderator 7 and userCode 7 give true, while presenter 9 gives
     * false even though this client moderates.
     */
    public boolean isSupremacyUser() { return userCode != 0 && supremacyUserKey() == userCode; }
    /**
     * Code 0 never matches, so an empty moderator or presenter slot, stored as 0, is not taken for
     * a user.
     */
    public boolean isModerator(long code) { return code != 0 && code == moderator; }
    public boolean isPresenter(long code) { return code != 0 && code == presenter; }

    /** Whether the user (0 = this client) holds moderator or presenter authority. */
    public boolean enableShareControl(long code) {
        // Example: with userCode 7 and moderator 7, enableShareControl(0) checks code 7 and
        // returns true.
        if (code == 0) code = userCode;
        return isModerator(code) || isPresenter(code);
    }

    /** Whether this client may share content: authority, share-all, or its own allow-share flag. */
    public boolean enableShareAllow() {
        // myInfo is null until this client's own user is known; until then only authority or
        // allowShareAll grant sharing.
        return enableShareControl(0) || allowShareAll || (myInfo != null && myInfo.isAllowShare());
    }

    public void setShareable(String value) { shareable = value; }
    /**
     * Both conditions must hold: shareable must equal EnableShare, and this client must hold
     * authority. Example: shareable "0" denies even a moderator.
     */
    public boolean isShareable() { return EnableShare.equals(shareable) && enableShareControl(0); }

    /**
     * Returns the masked bits, not a boolean. Example: mask 5 with userFunc 4 gives 4; without
     * myInfo the result is 0.
     */
    public long checkUserFunc(long mask) { return myInfo == null ? 0 : myInfo.userFunc() & mask; }
    /**
     * Multicast is off: both multicast answers are the constant 0.
     */
    public byte enableMulticast() { return 0; }
    public long multicastGroupKey() { return 0; }
    public boolean audioOnlyMode() { return audioOnly; }

    public boolean isUseMACShare() { return macUser != 0; }
    public boolean isUseScreenShare() { return screenShareUser != 0; }
    /**
     * Example: macUser 12 with macVideoEnable 0 and no screen share gives false; any nonzero
     * screenShareUser alone gives true.
     */
    public boolean isUsingExternalVideo() { return (macUser != 0 && macVideoEnable != 0) || screenShareUser != 0; }
    /**
     * vrMode 1 means video VR and 2 means contents VR; 0 or any other value is neither.
     */
    public boolean isVideoVRMode() { return vrMode == 1; }
    public boolean isContentsVRMode() { return vrMode == 2; }
    public boolean isVRDocOverBackground() { return vrDocOverBackground != 0; }

    public boolean getContents() { return contents; }
    public void setContents(boolean b) { contents = b; }
    public boolean isOpenContents() { return openContents; }
    public void setOpenContents(boolean b) { openContents = b; }
    public boolean isAvOn() { return avOn; }
    public void setAvOn(boolean b) { avOn = b; }

    public void setMpsVideoSize(int w, int h) { mpsVideoWidth = w; mpsVideoHeight = h; }
    public void setOriginMyMpsAreaSize(int w, int h) { myMpsAreaWidth = w; myMpsAreaHeight = h; }
    public void setEncodingSize(int w, int h) { videoEncodingSizeWidth = w; videoEncodingSizeHeight = h; }
    public int getVideoEncodingSizeWidth() { return videoEncodingSizeWidth; }
    public int getVideoEncodingSizeHeight() { return videoEncodingSizeHeight; }
}
