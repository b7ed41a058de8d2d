package com.BriteTor.Ta;

/** The two int parameters of a posted message. */
public class MsgParam {
    public final int wParam;
    public final int lParam;

    public MsgParam(int wParam, int lParam) {
        this.wParam = wParam;
        this.lParam = lParam;
    }
}
