/*
 * Exercises the meeting's media path in Robolectric. The setup uses fake front and back cameras,
 * an AVC codec that copies its input to its output, a microphone source that fills every buffer
 * with the current voice byte, and a speaker listener that records each played buffer. join wires
 * these up, runs the setup hook on the Meeting before entering, and can emit a surface change so
 * video has somewhere to draw. Bob, a second participant, sends media and control packets built by
 * media, sendSound, sendFrame and control, and reads what the app sends through nextSound.
 * Assertions compare played buffers, microphone reads, open cameras and the server's user state.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.BriteTor.Ta.Camera.VideoEncoder;
import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.UiComponents.Opengl.CameraSurfaceView;
import com.BriteTor.Ta.socket.NIOUDPSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Capture, playback and server media control through Robolectric's camera, microphone, codec and speaker. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /** Played buffers as {sample rate, first byte}. */
    private final List<int[]> played = new CopyOnWriteArrayList<>();
    /**
     * Counts microphone reads; a count that stays the same while time is pumped shows that capture
     * has stopped.
     */
    private final AtomicInteger recorded = new AtomicInteger();
    /**
     * Written across every microphone buffer, so the first PCM byte of each outgoing packet shows
     * which value was current when it was recorded. It is volatile because the recording thread
     * reads it while the test thread changes it.
     */
    private volatile byte voice = 7;
    /**
     * Runs on the new Meeting before it joins, so a test can change session or server options; the
     * default does nothing.
     */
    private Consumer<Meeting> setup = m -> { };

    private Meeting join(boolean surface) throws Exception {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Camera ids are built from the facing constants, which makes the front camera cam0 and
        // the back camera cam1, the ids the video tests compare against.
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(cameras).addCamera("cam" + facing, c);
        }
        // Input and output buffers of 100_000 bytes; the codec body copies input to output
        // unchanged, for both encoding and decoding.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        // Every read reports all n bytes filled, so capture never runs short.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int offset, int n, boolean blocking) {
                recorded.incrementAndGet();
                Arrays.fill(b, offset, offset + n, voice);
                return n;
            }
        });
        // Keeps each AudioTrack write's sample rate and first byte, which is what heard matches
        // against.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(new int[]{format.getSampleRate(), data[0]}));
        Meeting m = new Meeting();
        setup.accept(m);
        m.join();
        // Only tests that show video ask for this 1080 by 1920 surface change on the camera
        // surface view.
        if (surface) shadowOf((CameraSurfaceView) m.main.get().findViewById(R.id.main_view)).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
        return m;
    }

    private static Peer bob(Meeting m) throws Exception {
        // Joins as "bob" with the session password, then waits until the server lists two users,
        // the app and Bob, so later packets come from a registered peer.
        Peer bob = new Peer(m.server.dtsPort()).join(Meeting.SESSION, "bob", "Bob", Meeting.PASSWORD);
        Meeting.waitUntil("bob", () -> m.server.users(Meeting.SESSION).size() == 2);
        return bob;
    }

    private static void click(Meeting m, int id) throws InterruptedException {
        m.main.get().findViewById(id).performClick();
        // 100 ms of pumping lets the handlers posted by the click run before the caller's next
        // check.
        Meeting.pump(100);
    }

    private static long me() {
        return Main.getInstance().getSessionInfo().userCode;
    }

    private static void onAir(Meeting m, boolean on) throws InterruptedException {
        // Both the server's record and the app's own info must show the state, so a change seen by
        // only one side does not count.
        Meeting.waitUntil("on air " + on, () -> m.server.user(me()).onAir == on
                && Main.getInstance().getSessionInfo().myInfo.onAir() == on);
    }

    /** A media packet (layout in VAPlayMPS) from the peer, up to its payload. */
    private static TPacket media(Peer peer, int cmd) {
        TPacket p = Peer.packet(cmd, 1);
        p.write((int) peer.code);
        p.write(1);
        p.write(0);
        return p;
    }

    /**
     * Sends 640 PCM bytes all set to fill, after a 16-bit rate and a one-byte field. With command
     * 50 the rate field is 0, and the test expects playback at the 44100 set by the stream
     * control.
     */
    private static void sendSound(Peer peer, int cmd, int rate, int fill) throws Exception {
        TPacket p = media(peer, cmd);
        p.write((short) rate);
        p.write((byte) 1);
        byte[] pcm = new byte[640];
        Arrays.fill(pcm, (byte) fill);
        p.WriteWithLength(pcm, (short) pcm.length);
        peer.send(p);
    }

    private boolean heard(int rate, int fill) {
        // Matching the rate as well keeps ordinary 16000 sound apart from the 44100 stream.
        return played.stream().anyMatch(d -> d[0] == rate && d[1] == fill);
    }

    /** The first byte of the next audio packet the app sent to the peer. */
    private static int nextSound(Peer peer) throws InterruptedException {
        // Waits through Peer.until for a packet matching 11 and 1, requires the app's user code as
        // its first field, and returns the byte after 13 more, which the tests compare with voice
        // values.
        TPacket p = peer.until(11, 1);
        assertEquals(me(), p.readDWORD());
        return p.skipRead(13).readByte();
    }

    private static List<String> openCameras() {
        // Robolectric keeps every camera it created in a private static set. Reading that set by
        // reflection and dropping devices whose mClosing flag is set leaves the ids that are still
        // open.
        Set<CameraDevice> all = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        List<String> open = new ArrayList<>();
        // The loop runs over a copy so it does not iterate the live set while camera threads
        // change it.
        for (CameraDevice d : new ArrayList<>(all))
            if (!ReflectionHelpers.<AtomicBoolean>getField(d, "mClosing").get()) open.add(d.getId());
        return open;
    }

    private static void control(Peer peer, int sub, Object... fields) throws Exception {
        TPacket p = Peer.packet(7, sub);
        // Width follows the boxed type: a Byte is written as one byte, a Short as two, and
        // anything else as a 32-bit int, so a long such as bob.code is narrowed by intValue.
        // Callers cast literals to choose the width.
        for (Object f : fields) {
            if (f instanceof Byte) p.write((Byte) f);
            else if (f instanceof Short) p.write((Short) f);
            else p.write(((Number) f).intValue());
        }
        peer.send(p);
    }

    @Test
    public void meetingButtonPutsTheAppOnAirAudioFlowsBothWaysAndTheSpeakerMutes() throws Exception {
        try (Meeting m = join(false); Peer bob = bob(m)) {
            click(m, R.id.main_toolbar_meeting_on_off);
            onAir(m, true);
            String wait = m.main.get().getString(R.string.ids_app_0408);
            // Audio is checked only after no showing dialog has the camera-wait title.
            Meeting.waitUntil("the camera wait dialog to close", () -> ShadowDialog.getShownDialogs().stream()
                    .noneMatch(d -> d.isShowing() && wait.contentEquals(shadowOf(d).getTitle())));
            // 7 is the initial voice byte, so this first outgoing packet shows the microphone
            // feeding the send path.
            assertEquals(7, nextSound(bob));
            sendSound(bob, 11, 16000, 3);
            Meeting.waitUntil("bob heard", () -> heard(16000, 3));

            // Sound 4 is sent while the speaker is muted and 5 after unmuting; waiting for 5
            // before checking 4 gives 4 the same time to have played.
            click(m, R.id.main_toolbar_speaker_mute);
            sendSound(bob, 11, 16000, 4);
            Meeting.pump(300);
            click(m, R.id.main_toolbar_speaker_mute);
            sendSound(bob, 11, 16000, 5);
            Meeting.waitUntil("bob heard again", () -> heard(16000, 5));
            assertFalse(heard(16000, 4));

            click(m, R.id.main_toolbar_meeting_on_off);
            onAir(m, false);
            // Taking the count after going off air and pumping 300 ms must leave it unchanged,
            // which shows recording stopped.
            int before = recorded.get();
            Meeting.pump(300);
            assertEquals(before, recorded.get());
        }
    }

    @Test
    public void micButtonStopsWhatIsSentAndTellsThePeer() throws Exception {
        try (Meeting m = join(false); Peer bob = bob(m)) {
            click(m, R.id.main_toolbar_meeting_on_off);
            onAir(m, true);
            assertEquals(7, nextSound(bob));
            click(m, R.id.main_toolbar_mic_mute);
            // Mic mute must reach Bob as a packet matching 6 and 29 that carries, after 8 skipped
            // bytes, the app's user code and then 1.
            TPacket mute = bob.until(6, 29).skipRead(8);
            assertEquals(me(), mute.readDWORD());
            assertEquals(1, mute.readByte());
            // Any packet carrying 9 would have been recorded during the mute. After unmuting with
            // 5, the loop drains packets until 5 arrives and fails if 9 turns up first.
            voice = 9;
            Meeting.pump(300);
            voice = 5;
            click(m, R.id.main_toolbar_mic_mute);
            int sound;
            while ((sound = nextSound(bob)) != 5) assertNotEquals(9, sound);
            // The server's env bits masked by 0x30 must clear for the app's user once it is
            // unmuted.
            Meeting.waitUntil("unmuted", () -> (m.server.user(me()).env & 0x30) == 0);
        }
    }

    @Test
    public void videoButtonAndCameraSwitchChangeWhatIsCaptured() throws Exception {
        try (Meeting m = join(true); Peer bob = bob(m)) {
            click(m, R.id.main_toolbar_meeting_on_off);
            onAir(m, true);
            // On air with a surface, cam0 (the front camera) must be the only open camera, and the
            // encoder must be running.
            Meeting.waitUntil("front camera", () -> openCameras().equals(List.of("cam0")) && VideoEncoder.INSTANCE.isRunning());
            click(m, R.id.main_toolbar_video_on_off);
            // Turning video off must send Bob a packet matching 7 and 15 whose byte after 12
            // skipped bytes is 0; turning it on again sends 1.
            assertEquals(0, bob.until(7, 15).skipRead(12).readByte());
            Meeting.waitUntil("camera off", () -> openCameras().isEmpty() && !VideoEncoder.INSTANCE.isRunning());
            click(m, R.id.main_toolbar_video_on_off);
            assertEquals(1, bob.until(7, 15).skipRead(12).readByte());
            Meeting.waitUntil("camera on", () -> openCameras().equals(List.of("cam0")));
            click(m, R.id.main_toolbar_camera_change);
            // After the switch, cam1 (the back camera) must be the only open camera.
            Meeting.waitUntil("back camera", () -> openCameras().equals(List.of("cam1")));
        }
    }

    @Test
    public void cameraStartWhileAnotherIsStartingIsRefusedAndWorksOnceItIsDone() throws Exception {
        try (Meeting m = join(false); Peer bob = bob(m)) {
            // Bob's own control packet 4 makes the server mark him on air, so the app's start,
            // attempted while his is in progress, is expected to be refused with the busy text.
            control(bob, 4, bob.code, bob.code, 0, 0, 0, 0, (byte) 1);
            Meeting.waitUntil("bob starting", () -> m.server.user(bob.code).onAir);
            click(m, R.id.main_toolbar_meeting_on_off);
            String busy = m.main.get().getString(R.string.ids_app_0315);
            // The busy text is searched for in each showing dialog's view tree through shows.
            Meeting.waitUntil("the busy message", () -> ShadowDialog.getShownDialogs().stream()
                    .anyMatch(d -> d.isShowing() && shows(d.getWindow().getDecorView(), busy)));
            assertFalse(m.server.user(me()).onAir);
            // Once Bob's packet matching 7 and 5 arrives, the same click is expected to put the
            // app on air.
            bob.until(7, 5);
            click(m, R.id.main_toolbar_meeting_on_off);
            onAir(m, true);
        }
    }

    @Test
    public void hostTurnsVoicePlaybackOffForJoinersAndEveryoneAndOnAgain() throws Exception {
        // Set before join, so the app enters with voice playback off.
        setup = m -> m.session.noUserVoicePlayback = true;
        try (Meeting m = join(false); Peer bob = bob(m)) {
            sendSound(bob, 11, 16000, 3);
            Meeting.pump(300);
            m.server.setNoUserVoicePlayback(Meeting.SESSION, false);
            sendSound(bob, 11, 16000, 4);
            Meeting.waitUntil("bob heard", () -> heard(16000, 4));
            // Sound 3, sent while playback was off, must never play, even though 4, sent after the
            // server turned playback on, does.
            assertFalse(heard(16000, 3));
            m.server.setNoUserVoicePlayback(Meeting.SESSION, true);
            sendSound(bob, 11, 16000, 5);
            Meeting.pump(300);
            assertFalse(heard(16000, 5));
        }
    }

    @Test
    public void macStreamStartedByThePeerPlaysAndStops() throws Exception {
        try (Meeting m = join(false); Peer bob = bob(m)) {
            // Opens a stream from Bob whose 16-bit field holds 44100; sound sent with command 50
            // is then expected to play at that rate.
            control(bob, 83, 0, bob.code, (byte) 0, (byte) 0, 0, (byte) 1, (byte) 1, (short) 44100, (byte) 16, (byte) 1, 0);
            Meeting.pump(300);
            sendSound(bob, 50, 0, 6);
            Meeting.waitUntil("MAC sound", () -> heard(44100, 6));
            // Command 85 with Bob's code ends the stream, so sound 8 sent after it must not play.
            control(bob, 85, 0, bob.code, bob.code);
            Meeting.pump(300);
            sendSound(bob, 50, 0, 8);
            Meeting.pump(300);
            assertFalse(heard(44100, 8));
        }
    }

    @Test
    public void serverAutoStartSupremacySendOptionAndLayoutDriveCapture() throws Exception {
        // autoStart on the session is expected to put the app on air without a click.
        setup = m -> m.session.autoStart = true;
        try (Meeting m = join(false); Peer bob = bob(m)) {
            onAir(m, true);
            // Command 11 naming the app with a 0 byte takes it off air, and the recorded count
            // must then stay the same.
            control(bob, 11, me(), 0, (byte) 0);
            onAir(m, false);
            int before = recorded.get();
            Meeting.pump(300);
            assertEquals(before, recorded.get());
            // The same command with byte 1 and the extra fields -1 and 1 must bring it back on
            // air.
            control(bob, 11, me(), 0, (byte) 1, -1, (byte) 1);
            onAir(m, true);
            // Command 14 from Bob naming the app must turn local video off in TConfig.
            control(bob, 14, bob.code, me(), (byte) 0);
            Meeting.waitUntil("video off", () -> !TConfig.getInstance().isVideoEnabled());
            // Command -94 from Bob must set the session's video layout to 4.
            control(bob, -94, 0, bob.code, (byte) 4);
            Meeting.waitUntil("layout", () -> Main.getInstance().getSessionInfo().videoLayout == 4);
        }
    }

    @Test
    public void loudestSpeakerOfTheVolumeReportsShowsOnTheAudioPanel() throws Exception {
        // An audio-only session, so the audio panel container is the view under test.
        setup = m -> m.session.audioOnly = true;
        try (Meeting m = join(false); Peer bob = bob(m)) {
            click(m, R.id.main_toolbar_meeting_on_off);
            onAir(m, true);
            ViewGroup panel = m.main.get().findViewById(R.id.main_audio_panel_container);
            sendSound(bob, 11, 16000, 0x70);
            // The panel must be on screen and hold a TextView whose text equals this label
            // exactly.
            Meeting.waitUntil("Bob as the loudest", () -> panel.isShown() && shows(panel, "Bob speaking (87%)"));
        }
    }

    private static boolean shows(View v, String text) {
        // Depth-first search: returns true for a TextView with exactly this text; otherwise it
        // recurses into a ViewGroup's children, and any other view returns false.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void udpAudioSocketCarriesTheSoundAndPassesItsLiveCheck() throws Exception {
        // Set on the server before joining; the test then expects the third socket slot to hold an
        // NIOUDPSocket.
        setup = m -> m.server.audioSocketMode = 2;
        try (Meeting m = join(false); Peer bob = bob(m)) {
            click(m, R.id.main_toolbar_meeting_on_off);
            onAir(m, true);
            assertEquals(7, nextSound(bob));
            // Pumps 4.5 s before inspecting the socket. Switching voice to 2 and draining until a
            // packet carries it then shows that sound still flows.
            Meeting.pump(4500);
            assertTrue(Main.getInstance().getSocket()[2] instanceof NIOUDPSocket);
            voice = 2;
            while (nextSound(bob) != 2) ;
        }
    }

    @Test
    public void receivedVideoIsDecodedAgainAfterTheAppComesBack() throws Exception {
        try (Meeting m = join(true); Peer bob = bob(m)) {
            // The logo is expected to hide once a frame shows, and to be visible again while the
            // screen is paused.
            View logo = m.main.get().findViewById(R.id.main_logo_view);
            control(bob, 4, bob.code, bob.code, 0, 0, 0, 0, (byte) 1);
            Meeting.waitUntil("bob on air", () -> m.server.user(bob.code).onAir);
            sendFrame(bob);
            Meeting.waitUntil("picture", () -> logo.getVisibility() == View.GONE);
            m.main.pause();
            assertEquals(View.VISIBLE, logo.getVisibility());
            m.main.resume();
            // 500 ms after resuming gives the app time before the second frame must hide the logo
            // again.
            Meeting.pump(500);
            sendFrame(bob);
            Meeting.waitUntil("picture again", () -> logo.getVisibility() == View.GONE);
        }
    }

    /**
     * Sends one video packet with command 10, a width of 320 and a height of 180 in 16-bit fields,
     * and an 8-byte payload that the copy codec passes through unchanged.
     */
    private static void sendFrame(Peer peer) throws Exception {
        TPacket p = media(peer, 10);
        p.write((byte) 1);
        p.write((short) 320);
        p.write((short) 180);
        p.write((short) 0);
        p.write((short) 1);
        byte[] frame = {0, 0, 0, 1, 0x67, 1, 2, 3};
        p.WriteWithLength(frame, (short) frame.length);
        peer.send(p);
    }
}
