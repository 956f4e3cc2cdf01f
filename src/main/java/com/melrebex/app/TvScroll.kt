package com.melrebex.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import com.facebook.react.views.scroll.ReactScrollViewHelper
import java.util.WeakHashMap
import kotlin.math.roundToInt

// Scrolls a view to a target offset with its own ValueAnimator; a registry per view
// lets a new glide cancel and take over from a running one.
object TvScroll {
  const val DURATION_MS = 125L
  /**
   * Weak keys let views that are no longer referenced be collected with their entry.
   */
  private val running = WeakHashMap<View, ValueAnimator>()

  fun glide(view: View, x: Int, y: Int, ms: Long = DURATION_MS) {
    // Cancelling fires onAnimationEnd. The entry is already removed by then, so that listener
    // leaves the map alone.
    running.remove(view)?.cancel()
    // Stop RN's own fling animation so it doesn't fight this one.
    (view as? ReactScrollViewHelper.HasFlingAnimator)?.getFlingAnimator()?.cancel()
    val startX = view.scrollX
    val startY = view.scrollY
    // When the view is already at the target, nothing new starts. Any glide cancelled above stays
    // where it stopped.
    if (startX == x && startY == y) return
    ValueAnimator.ofFloat(0f, 1f).setDuration(ms).apply {
      addUpdateListener {
        val f = it.animatedValue as Float
        // f runs from 0 to 1, e.g. startY 0, y 300, f 0.5 scrolls to 150.
        view.scrollTo(startX + ((x - startX) * f).roundToInt(), startY + ((y - startY) * f).roundToInt())
      }
      // Finished glides release their entry unless a newer glide replaced it.
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          if (running[view] === animation) running.remove(view)
        }
      })
      running[view] = this
    }.start()
  }
}
