// Stand-in for react-native-google-cast's RNGCCastContext. Google Cast is a device service inside
// Google Play services, which can't run here; like the Cast library where the Cast API is
// unavailable, it logs that and gives no cast context.
package com.reactnative.googlecast.api

import android.content.Context
import android.util.Log

object RNGCCastContext {
  const val TAG = "RNGCCastContext"

  @JvmStatic
  fun getSharedInstance(context: Context): Any? {
    Log.w(TAG, "The Cast API is unavailable for ${context.packageName}")
    return null
  }
}
