/*
 * Wraps the property animators of one view. Each animator it creates is recorded so that
 * cancelAllAnimators can stop them together, and the scale and visibility helpers write straight
 * to the view.
 */
package com.BriteTor.Ta.UiComponents

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

/** Runs property animations on one view; every animator it creates can be cancelled at once. */
class ViewCustomAnimator(private val view: View) {
    enum class Preset { FadeIn, FadeOut }

    private val animators = ArrayList<Animator>()

    var scaleX: Float
        get() = view.scaleX
        set(value) { view.scaleX = value }

    var scaleY: Float
        get() = view.scaleY
        set(value) { view.scaleY = value }

    fun cancelAllAnimators(): ViewCustomAnimator {
        val running = ArrayList(animators)
        // The list is emptied first and the cancels run on a copy, so an animator created from a
        // cancel listener is kept for the next call.
        animators.clear()
        running.forEach { it.cancel() }
        return this
    }

    /** The value is a View visibility constant (VISIBLE, INVISIBLE, GONE) passed as a Float. */
    fun setVisibility(value: Float): ViewCustomAnimator {
        view.visibility = value.toInt()
        // Showing a view resets alpha to 1, so a view faded to 0 by FadeOut becomes visible again.
        if (view.visibility == View.VISIBLE) view.alpha = 1f
        return this
    }

    /**
     * Both presets animate alpha over 150 ms.
     */
    fun createAnimator(preset: Preset): CustomAnimator = when (preset) {
        Preset.FadeIn -> createAnimator("alpha", 0f, 1f)
        Preset.FadeOut -> createAnimator("alpha", 1f, 0f)
    }.setDuration(150)

    /**
     * The animator stays in the list after it ends, until cancelAllAnimators clears it.
     */
    fun createAnimator(property: String, from: Float, to: Float): CustomAnimator =
        CustomAnimator(ObjectAnimator.ofFloat(view, property, from, to).also { animators.add(it) })

    inner class CustomAnimator(private val animator: ObjectAnimator) {
        fun setDuration(ms: Long): CustomAnimator {
            animator.duration = ms
            return this
        }

        fun addListener(listener: Animator.AnimatorListener): CustomAnimator {
            animator.addListener(listener)
            return this
        }

        fun start() {
            animator.start()
        }
    }
}
