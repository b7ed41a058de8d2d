package com.BriteTor.Ta;

/** One chat line; mszOneOnOne is "*" for a one-on-one message. */
public class MainChatItem {
    public String mszName;
    public String mszUserID;
    public long mszUserCode;
    public String mszChat;
    public String mszOneOnOne;
    public SYSTEMTIME mszTime;
}
