/*
 * Hosts the React Native root component "MelrebexApp", initialises the Cast context only when
 * GoogleCastGate.allowed agrees, and routes key presses: DPAD_UP down goes first to
 * PageTopFocus.moveUp, then every event takes the normal dispatch, and unhandled key-downs fall
 * back to PageTopFocus.moveInPage.
 */
package com.melrebex.app

import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.reactnative.googlecast.api.RNGCCastContext

class MainActivity : ReactActivity() {
  /** This is the name of the component registered from JavaScript. */
  override fun getMainComponentName(): String = "MelrebexApp"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Only initialise Google Cast where GoogleCastGate allows it.
    if (GoogleCastGate.allowed(this)) {
      // Called for its side effect; the returned instance is not kept.
      RNGCCastContext.getSharedInstance(this)
    }
  }

  /**
   * DPAD_UP 按下时先交给 [PageTopFocus.moveUp]；其余按下的键在
   * 默认分发未处理时交给 [PageTopFocus.moveInPage]。
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
      // Returning true consumes the key, so views never see this DPAD_UP press.
      if (PageTopFocus.moveUp(window.decorView)) return true
    }
    // Views get the key before the in-page fallback runs.
    if (super.dispatchKeyEvent(event)) return true
    if (event.action == KeyEvent.ACTION_DOWN) {
      // Only key-down events reach the fallback; unhandled key-up events return false.
      return PageTopFocus.moveInPage(window.decorView, event.keyCode)
    }
    return false
  }
}
