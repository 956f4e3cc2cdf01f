/*
 * Builds the five native modules afresh for each React context, in a fixed order that AppStartTest
 * checks by module name.
 */
package com.melrebex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// The app's own native modules, as JavaScript reaches them by name. It has no view managers.
class MelrebexPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      SmbModule(reactContext),
      StartupModule(reactContext),
      TimeFormatModule(reactContext),
      TvScrollModule(reactContext),
      MediaStoreModule(reactContext),
    )

  /**
   * Returning an empty list, rather than failing, is how this package declares that it has no
   * views.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
