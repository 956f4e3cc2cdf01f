/*
 * Decides whether Cast may start: true only when the package manager finds the Play services
 * package and its ApplicationInfo is enabled, and false when that package is not installed at all.
 */
package com.melrebex.app

import android.content.Context
import android.content.pm.PackageManager

// Google Cast runs inside Google Play services, so Cast is started only where that package is
// installed and enabled.
object GoogleCastGate {
  private const val PLAY_SERVICES = "com.google.android.gms"

  fun allowed(context: Context): Boolean =
    try {
      context.packageManager.getApplicationInfo(PLAY_SERVICES, 0).enabled
    } catch (_: PackageManager.NameNotFoundException) {
      false
    }
}
