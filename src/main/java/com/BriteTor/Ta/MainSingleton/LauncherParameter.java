/*
 * Turns the meeting-entry string map into typed fields in one call to set. Later, breakout
 * handling changes the session ID, breakout status and breakout number through the setters.
 * Missing text values become an empty string, except partnerID, companyID and examURL, which stay
 * null when absent. Missing or non-numeric numbers become 0.
 */
package com.BriteTor.Ta.MainSingleton;

import java.util.HashMap;

/** The meeting-entry values from the portal (POST meeting/enter), plus the breakout state. */
public class LauncherParameter {
    private long sessionID;
    private String sessionName = "";
    private String sessionPassword = "";
    private String dtsIP = "";
    private int dtsPort;
    private String cssIP = "";
    private int cssPort;
    /**
     * userCode is not read from the map; it stays 0 until setUserCode is called.
     */
    private long userCode;
    private String userID = "";
    private String userName = "";
    private String externalID = "";
    private long mainSessionID;
    private String creatorID = "";
    private int userType;
    private String sessionCheck = "";
    private long userFunc;
    private String partnerID;
    private String companyID;
    private int breakoutStatus;
    private int breakoutNumber;
    private String examURL;
    private boolean enableMyVideoOn;

    /**
     * Overwrites every field except userCode. Keys are matched exactly, so a key with different
     * casing reads as missing.
     */
    public void set(HashMap<String, String> map) {
        sessionID = num(map, "sessionID");
        sessionName = str(map, "sessionName");
        sessionPassword = str(map, "sessionPassword");
        dtsIP = str(map, "dtsIP");
        dtsPort = (int) num(map, "dtsPort");
        cssIP = str(map, "cssIP");
        cssPort = (int) num(map, "cssPort");
        userID = str(map, "userID");
        userName = str(map, "userName");
        externalID = str(map, "externalID");
        mainSessionID = num(map, "mainSessionID");
        // A main session names no other main session: it is its own.
        if (mainSessionID == 0) mainSessionID = sessionID;
        creatorID = str(map, "creatorID");
        userType = (int) num(map, "userType");
        sessionCheck = str(map, "sessionCheck");
        userFunc = num(map, "userFunc");
        partnerID = map.get("partnerID");
        companyID = map.get("companyID");
        breakoutStatus = (int) num(map, "breakoutStatus");
        breakoutNumber = (int) num(map, "breakoutNumber");
        examURL = map.get("examURL");
        // Only "1", or "true" in any casing, turns video on; null, "0", "yes" or any other text
        // leaves it false.
        String v = map.get("enableMyVideoOn");
        enableMyVideoOn = "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    private static String str(HashMap<String, String> map, String key) {
        String v = map.get(key);
        return v == null ? "" : v;
    }

    /**
     * Trims before parsing, so " 42 " gives 42. An empty or missing value, text such as "abc", or
     * a number outside long range throws NumberFormatException and yields 0.
     */
    private static long num(HashMap<String, String> map, String key) {
        try {
            return Long.parseLong(str(map, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long sessionID() { return sessionID; }
    /**
     * Breakout start and return overwrite this value, so it can differ from what set read;
     * mainSessionID keeps the value that set gave it.
     */
    public void setSessionID(long id) { sessionID = id; }
    public String sessionName() { return sessionName; }
    public String sessionPassword() { return sessionPassword; }
    public String dtsIP() { return dtsIP; }
    public int dtsPort() { return dtsPort; }
    public String cssIP() { return cssIP; }
    public int cssPort() { return cssPort; }
    public long userCode() { return userCode; }
    public void setUserCode(long code) { userCode = code; }
    public String userID() { return userID; }
    public String userName() { return userName; }
    public String externalID() { return externalID; }
    public long mainSessionID() { return mainSessionID; }
    public String creatorID() { return creatorID; }
    public int userType() { return userType; }
    public String sessionCheck() { return sessionCheck; }
    public long userFunc() { return userFunc; }
    public String partnerID() { return partnerID; }
    public String companyID() { return companyID; }
    public int breakoutStatus() { return breakoutStatus; }
    public void setBreakoutStatus(int status) { breakoutStatus = status; }
    public int breakoutNumber() { return breakoutNumber; }
    public void setBreakoutNumber(int number) { breakoutNumber = number; }
    public String examURL() { return examURL; }
    public boolean isEnableMyVideoOn() { return enableMyVideoOn; }
}
