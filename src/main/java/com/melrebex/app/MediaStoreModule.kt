/*
 * Gives JavaScript one promise-based method, under the name MelrebexMediaStore, which resolves
 * with whatever MediaStoreVideos.list returns or rejects with E_MEDIA_STORE.
 */
package com.melrebex.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Lets JS list the device's local videos through MediaStoreVideos.
class MediaStoreModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = NAME

  // A query that fails, e.g. for a missing permission, rejects the promise.
  @ReactMethod
  fun list(promise: Promise) {
    try {
      promise.resolve(MediaStoreVideos.list(reactApplicationContext))
    } catch (error: Exception) {
      // Any Exception from the query becomes a rejection with the fixed code and the error itself;
      // resolve runs only after list has returned, so JS never gets a partial result.
      promise.reject(E_MEDIA_STORE, error)
    }
  }

  companion object {
    const val NAME = "MelrebexMediaStore"
    const val E_MEDIA_STORE = "E_MEDIA_STORE"
  }
}
