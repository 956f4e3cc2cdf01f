/*
 * Sends D-pad presses through a real MainActivity's dispatchKeyEvent and checks where focus and
 * scrolling end up around a vertical page. The page is either a plain ScrollView or a
 * ReactScrollView with scrolling turned off. show builds and lays out the views; press sends one
 * key and then runs the main looper past TvScroll.DURATION_MS, so any glide has finished before
 * the test reads scrollY or focus.
 */
package com.melrebex.app

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.scroll.ReactScrollView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The views that React Native's renderer would lay out are made here: a focusable view above a
// 400 px page whose content holds focusable children at the given (top, height).
@RunWith(RobolectricTestRunner::class)
class PageFocusTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own activity, which close()
   * shuts down.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val above = View(activity).apply { isFocusable = true }
  private val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

  @After
  fun close() = controller.close()

  /**
   * Returns the children in the order given, so tests can pick them out by position with
   * destructuring.
   */
  private fun show(page: ScrollView, contentHeight: Int, vararg children: Pair<Int, Int>): List<View> {
    val content = FrameLayout(activity)
    val views = children.map { (top, height) ->
      View(activity).apply { isFocusable = true }.also {
        content.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, height).apply { topMargin = top })
      }
    }
    page.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, contentHeight))
    root.addView(above, LinearLayout.LayoutParams(MATCH_PARENT, 50))
    root.addView(page, LinearLayout.LayoutParams(MATCH_PARENT, 400))
    activity.setContentView(root)
    // 100 ms of looper time lets the activity lay out root, which gives page.width a value for the
    // measure below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // ReactScrollView leaves its content's layout to the renderer.
    content.measure(exactly(page.width), exactly(contentHeight))
    // The content starts at 0,0 inside the page, and each child sits at its topMargin within it.
    content.layout(0, 0, page.width, contentHeight)
    return views
  }

  private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

  private fun press(keyCode: Int): Boolean {
    val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    // Idles 50 ms longer than a glide takes, so any scroll has finished before the test reads it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TvScroll.DURATION_MS + 50))
    return handled
  }

  // The renderer makes React views with a ThemedReactContext.
  private fun reactPage() =
    ReactScrollView(ThemedReactContext(BridgeReactContext(activity.application), activity, null, -1)).apply { setScrollEnabled(false) }

  @Test
  fun upLeavesAScrolledPageFromItsTopChild() {
    val page = ScrollView(activity)
    val (top) = show(page, 1200, 50 to 300, 500 to 300, 800 to 300)

    assertTrue(top.requestFocus())
    // At scrollY 0, up from the top child is not handled, and focus stays where it is.
    assertFalse(press(KeyEvent.KEYCODE_DPAD_UP))
    assertTrue(top.isFocused)

    // Once the page is scrolled by 40 px, the same press is handled and focus leaves the page for
    // the view above.
    page.scrollTo(0, 40)
    assertTrue(press(KeyEvent.KEYCODE_DPAD_UP))
    assertTrue(above.isFocused)
  }

  @Test
  fun downInAFixedPageFocusesANearChild() {
    // The second child starts 100 px below the first and inside the 400 px page, so down focuses
    // it directly.
    val (first, second) = show(reactPage(), 1000, 0 to 200, 300 to 200)
    first.requestFocus()
    assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
    assertTrue(second.isFocused)
  }

  @Test
  fun downInAFixedPageGlidesHalfAPageAndFocusesThePageWhenTheChildLeaves() {
    val page = reactPage()
    // The far child at 1500 is out of reach, so down glides half the 400 px page, to scrollY 200.
    // The first child (0 to 150) has then scrolled out of view, so focus goes to the page itself.
    val (first, far) = show(page, 2000, 0 to 150, 1500 to 200)
    first.requestFocus()
    assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
    assertEquals(200, page.scrollY)
    assertTrue(page.isFocused)
    assertFalse(far.isFocused)
  }

  @Test
  fun downAtTheBottomEdgeFocusesTheNextChildHoweverFar() {
    val page = reactPage()
    // The content is 500 px tall in a 400 px page, so scrollTo(0, 100) is the bottom edge; from
    // there, down still focuses the child at 1500, past the content's end.
    val (last, beyond) = show(page, 500, 400 to 100, 1500 to 100)
    page.scrollTo(0, 100)
    last.requestFocus()
    assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
    assertTrue(beyond.isFocused)
  }
}
