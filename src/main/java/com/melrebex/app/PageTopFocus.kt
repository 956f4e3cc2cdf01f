package com.melrebex.app

import android.graphics.Rect
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ScrollView
import com.facebook.react.views.scroll.ReactScrollView

/**
 * D-pad focus helpers for views that sit inside a scrolling page.
 */
object PageTopFocus {
  /**
   * Moves focus up out of a scrolled page when nothing above the current focus is left inside
   * that page. Returns `true` only when the view found outside the page took focus.
   */
  fun moveUp(root: View): Boolean {
    val focused = root.findFocus() ?: return false
    val page = pageOf(focused) ?: return false
    if (page == focused) return false
    // At the top nothing of the page is scrolled out of view above.
    if (page.scrollY == 0) return false
    // Another candidate inside the page still lies above; leave the move to Android.
    if (FocusFinder.getInstance().findNextFocus(page, focused, View.FOCUS_UP) != null) return false
    val nearest = focused.focusSearch(View.FOCUS_UP) ?: return false
    if (nearest.isInside(page)) return false
    return nearest.requestFocus(View.FOCUS_UP)
  }

  /**
   * Handles D-pad Up/Down inside a React scroll view whose own scrolling is disabled: focuses
   * the next view when it is within half a page, otherwise glides the page by half its height.
   */
  fun moveInPage(
    root: View,
    keyCode: Int
  ): Boolean {
    val direction = when (keyCode) {
      KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
      KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
      else -> return false
    }
    val focused = root.findFocus() ?: return false
    val page = pageOf(focused) as? ReactScrollView ?: return false
    if (page.scrollEnabled) return false

    val step = page.height / 2
    // When the page itself holds focus, search from no origin so any child can be found.
    val childFocused = focused !== page
    val next = FocusFinder.getInstance().findNextFocus(
      page,
      if (childFocused) focused else null,
      direction
    )
    if (next != null && next.isNear(page, step)) return next.requestFocus(direction)

    // With a 3000 px child in a 1080 px page this is 1920; a shorter child gives 0.
    val maxScroll = maxOf(0, (page.getChildAt(0)?.height ?: 0) - page.height)
    val target = (page.scrollY + if (direction == View.FOCUS_DOWN) step else -step).coerceIn(0, maxScroll)
    // At an edge the page cannot move, so the next view is focused however far away it is.
    if (target == page.scrollY) return next?.requestFocus(direction) ?: false
    TvScroll.glide(page, page.scrollX, target)
    // A focused child that will not be fully visible after the glide hands focus to the page.
    if (childFocused && !focused.isWhollyShown(page, target)) page.focusPage()
    return true
  }

  private fun View.isNear(
    page: ScrollView,
    step: Int
  ): Boolean {
    val rect = rectIn(page)
    // True when the view overlaps the visible window widened by step on both sides, e.g. scrollY
    // 1000, height 1080, step 540 covers 460..2620.
    return rect.bottom >= page.scrollY - step && rect.top <= page.scrollY + page.height + step
  }

  private fun View.isWhollyShown(
    page: ScrollView,
    scrollY: Int
  ): Boolean {
    val rect = rectIn(page)
    return rect.top >= scrollY && rect.bottom <= scrollY + page.height
  }

  private fun View.rectIn(page: ScrollView): Rect =
    Rect().also {
      getDrawingRect(it)
      // The result is in the page's content coordinates, so it compares directly with scrollY.
      page.offsetDescendantRectToMyCoords(this, it)
    }

  /**
   * Gives focus to the page itself and makes it unfocusable again as soon as focus moves
   * elsewhere.
   */
  private fun ScrollView.focusPage() {
    isFocusable = true
    val restore = descendantFocusability
    // ScrollView normally offers focus to children first; before-descendants lets the page itself
    // take focus, and the old mode is put back straight after.
    descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
    val claimed = requestFocus()
    descendantFocusability = restore
    if (!claimed) {
      isFocusable = false
      return
    }
    val observer = viewTreeObserver
    observer.addOnGlobalFocusChangeListener(
      object : ViewTreeObserver.OnGlobalFocusChangeListener {
        override fun onGlobalFocusChanged(
          oldFocus: View?,
          newFocus: View?
        ) {
          // Focus landing on the page again keeps it focusable; only a move elsewhere undoes it.
          if (newFocus === this@focusPage) return
          isFocusable = false
          // Removing a listener from a dead observer throws, so check it is still alive.
          if (observer.isAlive) observer.removeOnGlobalFocusChangeListener(this)
        }
      }
    )
  }

  private fun pageOf(view: View): ScrollView? =
    when (view) {
      is ScrollView -> view
      else -> generateSequence(view.parent) { it.parent }.firstNotNullOfOrNull { it as? ScrollView }
    }

  private fun View.isInside(ancestor: View): Boolean =
    generateSequence(parent) { it.parent }.any { it === ancestor }
}
