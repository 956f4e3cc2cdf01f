/*
 * Exposes to JS, as the module MelrebexTimeFormat, whether the device clock is set to 24-hour
 * format.
 */
package com.melrebex.app

import android.text.format.DateFormat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class TimeFormatModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = NAME

  // Resolves with the system's current 24-hour clock setting.
  @ReactMethod
  fun is24Hour(promise: Promise) {
    // The setting is read on every call, so a settings change shows up on the next call; the
    // promise resolves with a boolean.
    promise.resolve(DateFormat.is24HourFormat(reactApplicationContext))
  }

  companion object {
    const val NAME = "MelrebexTimeFormat"
  }
}
