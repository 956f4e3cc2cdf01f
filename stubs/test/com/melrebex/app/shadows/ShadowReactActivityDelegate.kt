// Stand-in for the JavaScript half of ReactActivityDelegate under Robolectric: its lifecycle calls
// start and drive the JS runtime (Hermes) and the Fabric renderer, native code that can't run on a
// JVM, and its key handling goes to the JS dev support. They do nothing here, so the Android half
// of the activity runs as the app joins it.
package com.melrebex.app.shadows

import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivityDelegate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReactActivityDelegate::class)
class ShadowReactActivityDelegate {
  @Implementation fun onCreate(savedInstanceState: Bundle?) {}

  @Implementation fun onResume() {}

  @Implementation fun onPause() {}

  @Implementation fun onDestroy() {}

  @Implementation fun onWindowFocusChanged(hasFocus: Boolean) {}

  @Implementation fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = false

  @Implementation fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = false
}
