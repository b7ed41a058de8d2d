package com.BriteTor.Ta;

/** One user's place in the server's video layout. */
public class TVALayoutInfo {
    public final long userCode;
    public final int layoutIndex;
    public final int posX;
    public final int posY;
    public final int playWidth;
    public final int playHeight;

    public TVALayoutInfo(long userCode, int layoutIndex, int posX, int posY, int playWidth, int playHeight) {
        this.userCode = userCode;
        this.layoutIndex = layoutIndex;
        this.posX = posX;
        this.posY = posY;
        this.playWidth = playWidth;
        this.playHeight = playHeight;
    }
}
