/*
 * Handles breakout packets from the server. Each proc method reads the packet's fields in wire
 * order, updates the breakout state kept in the launcher parameters, and posts numbered messages
 * to Main. Entering a group and returning to the main session both change the session ID and post
 * message 300, whose handler moveSession reconnects. Chat and exam packets post 88 and 95.
 */
package com.BriteTor.Ta.MainSingleton.Protocol;

import android.app.Activity;

import com.BriteTor.Ta.Crypto.SeedXHelper;
import com.BriteTor.Ta.MainChatItem;
import com.BriteTor.Ta.MainSingleton.LauncherParameter;
import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.TPacket;
import com.BriteTor.Ta.TUser;
import com.BriteTor.Ta.MainSingleton.UserManager;

/**
 * Breakout groups: each group is a session of its own on the DTS (the CSS stays on the main session).
 * breakoutStatus: 0 none, 1 ready, 2 started, 3 stopped, 4 closed; breakoutNumber 0 = main session.
 */
public class BreakoutProtocol {
    private static LauncherParameter param() { return Main.getInstance().getLauncherParam(); }

    public static boolean isBreakoutEnable() { return param().breakoutStatus() != 0; }

    public static boolean inMainSession() { return param().breakoutNumber() == 0; }

    public static void procBreakoutSubStart(TPacket p) {
        // The leading DWORD is read and discarded; each field must still be consumed in order so
        // the later reads line up.
        p.readDWORD();
        int number = p.readByte();
        long sessionID = p.readDWORD();
        param().setBreakoutStatus(2);
        // Group number 0, or the group this client is already in, sets only the status. Example:
        // while in group 2, a start naming group 2 posts nothing, but a start naming group 3
        // switches the session ID and triggers a reconnect.
        if (number == 0 || number == param().breakoutNumber()) return;
        param().setBreakoutNumber(number);
        param().setSessionID(sessionID);
        Main.getInstance().postMessage(300);
    }

    public static void procBreakoutSubStop(TPacket p) {
        p.readDWORD();
        backToMainSession(3);
    }

    public static void procBreakoutSubClose(TPacket p) {
        p.readDWORD();
        backToMainSession(4);
    }

    private static void backToMainSession(int status) {
        // Captured before breakoutNumber is reset, because afterwards inMainSession would always
        // be true. A client already in the main session gets message 25 but no reconnect.
        boolean moved = !inMainSession();
        param().setBreakoutStatus(status);
        param().setBreakoutNumber(0);
        param().setSessionID(param().mainSessionID());
        Main.getInstance().postMessage(25);
        if (moved) Main.getInstance().postMessage(300);
    }

    public static void procBreakoutSubSessionInfo(TPacket p) {
        p.readDWORD();
        p.readDWORD();
        param().setBreakoutStatus(p.readByte());
    }

    public static void procBreakoutSubMessage(TPacket p) {
        long sender = p.readDWORD();
        MainChatItem item = new MainChatItem();
        item.mszUserCode = sender;
        item.mszName = SeedXHelper.seedXUtil.readEncStringW(p);
        item.mszChat = SeedXHelper.seedXUtil.readEncStringW(p);
        TUser user = UserManager.getInstance().getUser(sender);
        if (user != null) item.mszUserID = user.ID();
        Main.getInstance().postMessage(88, item);
    }

    public static void procMessageSubExamStart(TPacket p) {
        p.readDWORD();
        p.readDWORD();
        Main.getInstance().getSessionInfo().examStart = p.readByte() != 0;
        String url = param().examURL();
        if (Main.getInstance().getSessionInfo().examStart && url != null && !url.isEmpty()) {
            Main.getInstance().postMessage(95);
        }
    }

    /** Message 300: reconnects to the session the launcher parameters now name. */
    public static void moveSession(Activity activity) {
        Main.getInstance().tryReconnect();
    }
}
