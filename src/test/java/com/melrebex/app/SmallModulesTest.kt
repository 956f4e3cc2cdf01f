/*
 * Exercises TvScrollModule, StartupModule and TimeFormatModule through appModule, giving each only
 * as much React context as it needs. The scroll test uses a bridgeless context whose Fabric
 * UIManager is a dynamic proxy that resolves a single tag. The startup test shows that the module
 * acts on the context's current activity, and on nothing when there is none.
 */
package com.melrebex.app

import android.os.Looper
import android.provider.Settings
import android.view.View
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.uimanager.DisplayMetricsHolder
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SmallModulesTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  @Config(qualifiers = "xhdpi")
  fun scrollToGlidesTheViewOfTheTagInPixels() {
    // xhdpi is density 2, and DisplayMetricsHolder must hold it before the module converts dp to
    // px: 10 and 150 dp become 20 and 300 px.
    DisplayMetricsHolder.initDisplayMetrics(app)
    val view = View(app)
    // The renderer's part: the UIManager resolves react tags to the views it made.
    val renderer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UIManager::class.java)) { _, method, args ->
      if (method.name == "resolveView" && args[0] == 12) view else null
    } as UIManager
    @Suppress("OVERRIDE_DEPRECATION")
    val context = object : BridgeReactContext(app) {
      override fun isBridgeless() = true
      override fun getFabricUIManager() = renderer
    }
    val module = appModule<TvScrollModule>(TvScrollModule.NAME, context)

    module.scrollTo(12, 10.0, 150.0, 100.0)
    // Tag 14 resolves to no view, so this call is expected to change nothing.
    module.scrollTo(14, 30.0, 30.0, 100.0)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    assertEquals(20 to 300, view.scrollX to view.scrollY)
  }

  @Test
  fun reportHomeShownReachesTheCurrentActivity() {
    Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
      val activity = controller.get()
      // The default context has no current activity, so this call is expected to reach none.
      appModule<StartupModule>(StartupModule.NAME).reportHomeShown()
      shadowOf(Looper.getMainLooper()).idle()
      assertFalse(shadowOf(activity).reportFullyDrawn)

      // onHostResume makes activity the context's current activity.
      val context = BridgeReactContext(app).apply { onHostResume(activity) }
      appModule<StartupModule>(StartupModule.NAME, context).reportHomeShown()
      shadowOf(Looper.getMainLooper()).idle()
      assertTrue(shadowOf(activity).reportFullyDrawn)
    }
  }

  @Test
  fun is24HourReadsTheSettingOnEachCall() {
    val module = appModule<TimeFormatModule>(TimeFormatModule.NAME)
    for ((setting, expected) in listOf("24" to true, "12" to false)) {
      // The setting is rewritten between calls on the same module, so a value cached by the module
      // would fail the second pass.
      Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, setting)
      assertEquals(expected, TestPromise().also(module::is24Hour).value())
    }
  }
}
