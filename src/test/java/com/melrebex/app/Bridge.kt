/*
 * Helpers for calling native modules the way the JS bridge does. appModule picks a module by name
 * out of a freshly built MelrebexPackage. TestPromise records the one outcome a @ReactMethod gives
 * and lets the test block until it arrives. A promise settled on another thread is still seen by
 * the waiting test, through the latch and the volatile fields.
 */
package com.melrebex.app

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** The app's native module of [name], made as React Native makes it: from the app's MelrebexPackage. */
@Suppress("UNCHECKED_CAST")
fun <T> appModule(
  name: String,
  context: ReactApplicationContext = BridgeReactContext(RuntimeEnvironment.getApplication()),
): T = MelrebexPackage().createNativeModules(context).single { it.name == name } as T

/** The promise that the JavaScript bridge hands to a @ReactMethod; a test waits for its outcome. */
class TestPromise : Promise {
  /**
   * Released by the first settling; a later resolve or reject still overwrites the fields but
   * cannot release the wait a second time.
   */
  private val settled = CountDownLatch(1)
  @Volatile private var value: Any? = null
  @Volatile private var code: String? = null

  /** The resolved value; fails when the promise was rejected. */
  fun value(): Any? {
    await()
    // On a rejection, value() fails the test with the code in its message instead of returning
    // null.
    assertNull("rejected with $code", code)
    return value
  }

  /** The code the promise was rejected with, or null when it resolved. */
  fun code(): String? {
    await()
    return code
  }

  /**
   * Waits at most 30 seconds, so a promise that never settles fails the test instead of hanging
   * it.
   */
  private fun await() = assertTrue("the promise never settled", settled.await(30, TimeUnit.SECONDS))

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  private fun fail(code: String?) {
    // A rejection without a code is recorded as E_UNSPECIFIED, so code() returns null only for a
    // resolved promise.
    this.code = code ?: "E_UNSPECIFIED"
    settled.countDown()
  }

  /**
   * Every reject overload ends up in fail and keeps only the code; messages, throwables and
   * userInfo are dropped.
   */
  override fun reject(code: String, message: String?) = fail(code)
  override fun reject(code: String, throwable: Throwable?) = fail(code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code)
  override fun reject(throwable: Throwable) = fail(null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null)
  override fun reject(code: String, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code)
  @Deprecated("as in Promise") override fun reject(message: String) = fail(null)
}
