// Stand-in for SoLoader under Robolectric: React Native's JNI libraries (Hermes, Fabric, the
// feature flags) are built for Android devices and can't load on a JVM, so loading them does
// nothing and reports success.
package com.melrebex.app.shadows

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) {}

    @JvmStatic @Implementation
    fun loadLibrary(name: String): Boolean = true
  }
}
