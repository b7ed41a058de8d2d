/*
 * Top-level Kotlin helpers used across the app. The singleton and session-flag shortcuts are
 * re-read on every access, so they follow the current Main.sessionInfo. Coroutine scopes are
 * cached per activity in a weak map and cancelled on ON_DESTROY. A null activity gets one
 * process-wide scope that is never cancelled. The margin helpers install or remove an inset
 * listener on the root view, and hideSystemBars removes the listener installed by
 * setViewMarginForSystemBar.
 */
package com.BriteTor.Ta.Extensions

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.BriteTor.Ta.MainSingleton.AudioControllerManager
import com.BriteTor.Ta.MainSingleton.Main
import com.BriteTor.Ta.MainSingleton.SessionInfo
import com.BriteTor.Ta.TConfig
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.WeakHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Short names the app's files share for its singletons, logging and window helpers.

val config: TConfig
    get() = TConfig.getInstance()

val main: Main
    get() = Main.getInstance()

val sessionInfo: SessionInfo
    get() = Main.sessionInfo

val audioControllerManager: AudioControllerManager
    get() = AudioControllerManager.getInstance()

val enableShareControl: Boolean
    get() = sessionInfo.enableShareControl(0L)

fun isShareable(): Boolean = sessionInfo.isShareable()

fun isOpenContents(): Boolean = sessionInfo.isOpenContents()

fun isContents(): Boolean = sessionInfo.getContents()

val Any.nameTag: String
    get() = javaClass.simpleName

val Context.cameraManager: CameraManager
    get() = getSystemService(Context.CAMERA_SERVICE) as CameraManager

fun getNotificationManager(context: Context): NotificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/**
 * SupervisorJob lets one failing child fail without cancelling the others.
 */
private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
/**
 * Weak keys let a destroyed activity's entry be collected once nothing else holds the activity.
 */
private val activityScopes = WeakHashMap<FragmentActivity, CoroutineScope>()

/** A scope that lives as long as the activity (cancelled when it is destroyed). */
val FragmentActivity?.getLifecycleScope: CoroutineScope
    get() {
        val activity = this ?: return processScope
        // Synchronized so two threads asking for the same activity get one scope.
        synchronized(activityScopes) {
            return activityScopes.getOrPut(activity) {
                val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
                // Lifecycle observers have to be added on the main thread, hence runOnUiThread. On
                // the main thread it runs at once.
                activity.runOnUiThread {
                    activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_DESTROY) scope.cancel()
                    })
                }
                scope
            }
        }
    }

/**
 * Returns the Job so the caller can cancel or join the block.
 */
fun CoroutineScope.post(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    launch(context, block = block)

private fun setMargins(view: View?, top: Int?, bottom: Int?) {
    // Does nothing for a null view or layout params that carry no margins. A null top or bottom
    // leaves that margin unchanged.
    val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    if (top != null) params.topMargin = top
    if (bottom != null) params.bottomMargin = bottom
    // Reassigning layoutParams makes the view lay out again with the new margins.
    view.layoutParams = params
}

/** Shows the system bars and keeps topView below the status bar and bottomView above the navigation bar. */
fun setViewMarginForSystemBar(activity: Activity, root: View, topView: View?, bottomView: View?) {
    showSystemBars(activity)
    // The listener runs on every inset change, such as rotation. It returns the insets unconsumed
    // so children still see them.
    ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
        setMargins(topView, insets.systemWindowInsetTop, null)
        setMargins(bottomView, null, insets.systemWindowInsetBottom)
        insets
    }
    // Requests an inset pass now so the margins are set without waiting for the next change.
    ViewCompat.requestApplyInsets(root)
}

fun setViewMarginsForSystemBar(activity: Activity, root: View, target: View?) =
    setViewMarginForSystemBar(activity, root, target, target)

/** Hides the system bars; target then uses the whole window. */
fun hideSystemBars(activity: Activity, root: View, target: View?) {
    // The listener is removed first so a later inset pass cannot restore the margins cleared next.
    ViewCompat.setOnApplyWindowInsetsListener(root, null)
    setMargins(target, 0, 0)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.window.insetsController?.hide(WindowInsets.Type.systemBars())
    } else {
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
}

private fun showSystemBars(activity: Activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.window.insetsController?.show(WindowInsets.Type.systemBars())
    } else {
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}

/**
 * Uses a direct buffer in native order at 4 bytes per float. The position is reset to 0 after put
 * so reads start at the first element.
 */
fun FloatArray.toFloatBuffer(): FloatBuffer =
    java.nio.ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(this@toFloatBuffer)
        position(0)
    }

/**
 * A zero width or a zero height counts as empty.
 */
fun Size.isEmpty(): Boolean = width == 0 || height == 0
