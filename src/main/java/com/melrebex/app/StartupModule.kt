package com.melrebex.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class StartupModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = NAME

  // Reports the activity as fully drawn once JS shows the home screen.
  @ReactMethod
  fun reportHomeShown() {
    // With no current activity nothing is reported.
    UiThreadUtil.runOnUiThread { currentActivity?.reportFullyDrawn() }
  }

  companion object {
    const val NAME = "MelrebexStartup"
  }
}
