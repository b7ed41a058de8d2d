/*
 * Robolectric tests of MainActivity's video view. They cover the render thread's lifecycle as the
 * surface arrives and the activity pauses and resumes, and which render items and encoder surfaces
 * a running renderer holds. They also cover how accelerometer readings switch the layout between
 * portrait and landscape and float the video off the home tab, and how system-bar insets become
 * margins on a tablet. Renderer state is read through callbacks and waited on until it settles,
 * since the render loop runs on its own thread.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.BriteTor.Ta.Camera.VideoEncoder;
import com.BriteTor.Ta.UiComponents.Opengl.CameraSurfaceView;
import com.BriteTor.Ta.UiComponents.Opengl.IRenderItem;
import com.BriteTor.Ta.UiComponents.Opengl.IRenderer;
import com.BriteTor.Ta.UiComponents.Opengl.RenderThread;
import com.BriteTor.Ta.Utils.Constants;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    private static IRenderer running(CameraSurfaceView view) throws Exception {
        IRenderer r = view.getRenderer();
        // The cast assumes the view's renderer is a RenderThread; the loop counts as started only
        // once its status is Running.
        Meeting.waitUntil("the render loop", () -> ((RenderThread) r).getStatus() == RenderThread.Status.Running);
        return r;
    }

    private static IRenderItem item(IRenderer r, int id) throws Exception {
        AtomicReference<IRenderItem> got = new AtomicReference<>();
        // The item is handed to a callback that may run on the render thread, so it goes through
        // an AtomicReference, and the test waits until it is set.
        r.getRenderItem(id, it -> {
            got.set(it);
            return Unit.INSTANCE;
        });
        Meeting.waitUntil("render item " + id, () -> got.get() != null);
        return got.get();
    }

    private static void assertFed(IRenderer r) throws Exception {
        IRenderItem remote = item(r, 1), camera = item(r, 2);
        // Item 1 is drawn but not recorded; item 2 is recorded but hidden.
        assertTrue(remote.getVisibility() == View.VISIBLE && !remote.getRecordAble());
        assertTrue(camera.getVisibility() != View.VISIBLE && camera.getRecordAble());
        // Each texture's surface must be the very object the VideoEncoder holds, so frames reach
        // the encoder.
        assertSame(r.getTextureFactory().get(1).getSurface(), VideoEncoder.INSTANCE.getClient());
        assertSame(r.getTextureFactory().get(2).getSurface(), VideoEncoder.INSTANCE.getClientBack());
    }

    @Test
    public void surfaceStartsTheRenderLoopAndPauseResumeRebuildsIt() throws Exception {
        try (Meeting m = new Meeting()) {
            MainActivity a = m.join();
            CameraSurfaceView view = a.findViewById(R.id.main_view);
            // The loop starts only once the surface changes, here to 1080 by 1920.
            shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
            IRenderer first = running(view);
            assertFed(first);

            m.main.pause();
            // Pausing stops the loop and drops texture 1.
            assertEquals(RenderThread.Status.Stopped, ((RenderThread) first).getStatus());
            assertNull(first.getTextureFactory().get(1));
            m.main.resume();
            IRenderer second = running(view);
            // Resume builds a new renderer instead of restarting the old one, and the new one must
            // be fed the same way.
            assertNotSame(first, second);
            assertFed(second);
        }
    }

    @Test
    public void aSurfaceArrivingAfterResumeStartsTheNewRenderer() throws Exception {
        try (Meeting m = new Meeting()) {
            CameraSurfaceView view = m.join().findViewById(R.id.main_view);
            IRenderer first = view.getRenderer();
            // Pause and resume come before any surface exists, giving a new renderer that waits in
            // Ready.
            m.main.pause().resume();
            assertNotSame(first, view.getRenderer());
            assertEquals(RenderThread.Status.Ready, ((RenderThread) view.getRenderer()).getStatus());
            shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
            assertFed(running(view));
        }
    }

    @Test
    public void turningToLandscapeRelayoutsAndFloatsTheVideoOffHome() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The accelerometer is registered before the app joins, so the activity finds it when it
        // starts listening.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        try (Meeting m = new Meeting()) {
            MainActivity a = m.join();
            TabLayout portraitTabs = a.findViewById(R.id.main_tabs_layout), landscapeTabs = a.findViewById(R.id.main_tabs_layout_landscape);
            CameraSurfaceView view = a.findViewById(R.id.main_view);
            View container = a.findViewById(R.id.main_view_container);

            portraitTabs.getTabAt(1).select();
            // In portrait, a non-home tab leaves the video's corners square.
            assertEquals(0f, view.getCornerRadius(), 0f);
            portraitTabs.getTabAt(0).select();

            // Equal x and y readings keep portrait.
            tilt(sensors, accelerometer, 7f, 7f);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, RotationManager.INSTANCE.getScreenOrientation());
            assertEquals(View.GONE, landscapeTabs.getVisibility());

            // Gravity along x requests landscape, which swaps the visible tab bar and sets the
            // audio panel to 27 dp high.
            tilt(sensors, accelerometer, 9.8f, 0f);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
            assertEquals(View.VISIBLE, landscapeTabs.getVisibility());
            assertEquals(View.GONE, portraitTabs.getVisibility());
            assertEquals(Math.round(Constants.convertDipToPx(a, 27f)), a.findViewById(R.id.main_audio_panel_container).getLayoutParams().height);
            assertEquals(0f, view.getCornerRadius(), 0f);

            landscapeTabs.getTabAt(1).select();
            // Off the home tab in landscape, the video floats with a corner radius of 50 and a
            // fixed 320 dp width.
            assertEquals(50f, view.getCornerRadius(), 0f);
            assertEquals(Math.round(Constants.convertDipToPx(a, 320f)), container.getLayoutParams().width);
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
            // A drag from (0, 0) to (100, 60) moves the floating container by the x delta, 100.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100f, 60f, 0));
            assertEquals(100f, container.getTranslationX(), 0f);

            landscapeTabs.getTabAt(0).select();
            assertEquals(0f, view.getCornerRadius(), 0f);
            assertEquals(0f, container.getTranslationX(), 0f);
            assertEquals(0f, container.getTranslationY(), 0f);
            // The home tab resets radius, offsets and width (no longer a positive fixed size), and
            // constrains the tab page below the landscape tab bar.
            assertFalse(container.getLayoutParams().width > 0);
            assertEquals(R.id.main_tabs_layout_landscape, ((ConstraintLayout.LayoutParams) a.findViewById(R.id.main_tabs_page).getLayoutParams()).topToBottom);

            landscapeTabs.getTabAt(1).select();
            // Leaving home again restores the floating width.
            assertEquals(Math.round(Constants.convertDipToPx(a, 320f)), container.getLayoutParams().width);

            a.finish();
            // After finish, an upright reading no longer changes the orientation, which stays
            // landscape.
            tilt(sensors, accelerometer, 0f, 9.8f);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, RotationManager.INSTANCE.getScreenOrientation());
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletScreenStaysClearOfTheSystemBars() throws Exception {
        try (Meeting m = new Meeting()) {
            MainActivity a = m.join();
            // Insets are dispatched from the decor view; on sw600dp the screen container takes the
            // top and bottom insets as its margins.
            a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
            ViewGroup.MarginLayoutParams screen = (ViewGroup.MarginLayoutParams) a.findViewById(R.id.layout_container).getLayoutParams();
            assertEquals(24, screen.topMargin);
            assertEquals(48, screen.bottomMargin);
        }
    }

    private static void tilt(SensorManager sensors, Sensor accelerometer, float x, float y) {
        // Readings are x, y and z, with z always 0 here; the nanoTime timestamp makes each event
        // newer than the last.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 0f}).setTimestamp(System.nanoTime()).build());
    }
}
