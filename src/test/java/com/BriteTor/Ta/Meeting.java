package com.BriteTor.Ta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.MainSingleton.SessionInfo;
import com.BriteTor.Ta.MainSingleton.UserManager;
import com.BriteTor.Ta.Services.ForegroundService;
import com.BriteTor.Ta.breakoutPages.LauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.StubServer;

/** Test host: the stand-in servers with one session, and the app entering it through a tomms:// link. */
public class Meeting implements AutoCloseable {
    public static final long SESSION = 1001;
    public static final String PASSWORD = "secret";
    public final StubServer server;
    public final StubServer.Session session;
    public LauncherActivity launcher;
    public ActivityController<MainActivity> main;
    /** The meeting notification's service; as on a device, it is created after the meeting screen's launch. */
    public ServiceController<ForegroundService> service;

    public Meeting() throws Exception {
        this(30 * 60_000L);
    }

    public Meeting(long endsInMillis) throws Exception {
        if (Boolean.getBoolean("meeting.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new StubServer(0, 0, 0).start();
        session = server.defineSession(SESSION, "Weekly", PASSWORD, System.currentTimeMillis() + endsInMillis);
        TConfig.getInstance().setServerUrl(server.apiUrl(), server.apiUrl());
        // As in a fresh process, nothing of an earlier test's meeting is left in the singletons.
        SessionInfo info = Main.getInstance().getSessionInfo();
        info.myInfo = null;
        info.userCode = info.userCode4CSS = info.lastUserCode = info.lastContentUserCode = 0;
        info.vrDocOverBackground = 0;
        UserManager.getInstance().mUserMap.clear();
        TApplication.Companion.setMainInBackground(false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class),
                service.get().onBind(service.getIntent()));
    }

    /** Runs the main looper and background threads for about ms milliseconds. */
    public static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static String encrypt(String key, String text) throws Exception {
        byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The link a portal hands out to enter this meeting. */
    public String throughLink(long sessionId, String userId, String name) throws Exception {
        String bo = "k" + System.nanoTime();
        return "tomms://?action=through&apiAddress=" + server.apiUrl() + "&portalAddress=" + server.apiUrl()
                + "&recordable=1&shareable=1&bo=" + bo + "&sessionid=" + encrypt(bo, String.valueOf(sessionId))
                + "&userid=" + encrypt(bo, userId) + "&username=" + encrypt(bo, name);
    }

    /** Opens the link in the launcher and brings up the meeting screen it starts. */
    public MainActivity enter(String link) throws Exception {
        launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                .setup().get();
        return open(launcher);
    }

    /** Brings up the meeting screen that the given screen starts. */
    public MainActivity open(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitUntil("the meeting screen to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        service.create().startCommand(0, 1);
        return main.get();
    }

    /** Enters the meeting as "alice" and waits until both servers registered the app. */
    public MainActivity join() throws Exception {
        return registered(enter(throughLink(SESSION, "alice@example.com", "Alice")));
    }

    /** Waits until both servers registered the app and its content server session check passed. */
    public MainActivity registered(MainActivity activity) throws Exception {
        Field status = Main.class.getDeclaredField("connectStatus_");
        status.setAccessible(true);
        waitUntil("registration", () -> Main.getInstance().getSessionInfo().myInfo != null && Main.getInstance().getSessionInfo().userCode4CSS != 0
                && server.users(SESSION).containsKey(Main.getInstance().getSessionInfo().userCode) && connected(status));
        return activity;
    }

    /** Main's connection status is CONNECTED (5): a server's close from here on is recovered. */
    private static boolean connected(Field status) {
        try {
            return status.getInt(null) == 5;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() throws Exception {
        // A device's main looper has run what the meeting posted before the user leaves.
        shadowOf(Looper.getMainLooper()).idle();
        if (main != null) main.pause().stop().destroy();
        if (main != null) service.destroy();
        pump(100);
        server.stop();
    }
}
