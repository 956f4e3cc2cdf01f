// Stand-in for React Native's native argument maps under Robolectric: Arguments.createMap and
// createArray build WritableNativeMap/WritableNativeArray, which need RN's JNI libraries. These
// give RN's own pure-Java JavaOnlyMap and JavaOnlyArray instead.
package com.melrebex.app.shadows

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}
