/*
 * Starts the real MainApplication and MainActivity under Robolectric and checks four start-up
 * outcomes: the activity names the JS component, Cast is requested only once Play services is
 * installed and enabled, networking shares one client setup, and the host's packages carry the
 * app's five modules by name. Cast requests are counted as warning log lines under
 * RNGCCastContext's tag, because that class logs once for each getSharedInstance call.
 */
package com.melrebex.app

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.modules.network.CustomClientBuilder
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import com.reactnative.googlecast.api.RNGCCastContext
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  private fun castRequests() = ShadowLog.getLogsForTag(RNGCCastContext.TAG).size

  @Test
  fun appAndActivityStartAndCastStartsOnlyWithPlayServices() {
    // use closes the controller, so the first activity is destroyed before Play services is
    // installed.
    Robolectric.buildActivity(MainActivity::class.java).setup().use {
      assertEquals("MelrebexApp", it.get().reactActivityDelegate.mainComponentName)
    }
    // No Play services package exists yet, so the gate is expected to say no and no Cast log line
    // should appear.
    assertEquals(0, castRequests())

    // The package must carry an ApplicationInfo with enabled = true, because the gate reads that
    // flag and not just whether the package is present.
    shadowOf(app.packageManager).installPackage(
      PackageInfo().apply {
        packageName = "com.google.android.gms"
        applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
      },
    )
    Robolectric.buildActivity(MainActivity::class.java).setup().close()
    // Exactly one warning is expected: the second activity asked for the Cast context once.
    assertEquals(1, castRequests())
  }

  @Test
  fun startedAppSharesOneHttpSetup() {
    assertEquals(NetworkClient.MAX_REQUESTS_PER_HOST, OkHttpClientProvider.createClient().dispatcher.maxRequestsPerHost)

    // customClientBuilder is a private static field, so it is read by reflection with a null
    // receiver.
    val field = NetworkingModule::class.java.getDeclaredField("customClientBuilder").apply { isAccessible = true }
    val custom = field.get(null) as CustomClientBuilder
    // Two separate builders go through the same custom hook; getting the identical Cache object
    // back shows that every client built this way shares one cache.
    val caches = List(2) { OkHttpClient.Builder().also(custom::apply).build().cache }
    assertNotNull(caches[0])
    assertSame(caches[0], caches[1])
  }

  @Test
  fun hostPackagesGiveTheAppModules() {
    // getPackages is protected on ReactNativeHost, hence the reflective call.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
    // single() also fails the test if MelrebexPackage is listed twice or not at all.
    val names = packages.filterIsInstance<MelrebexPackage>().single()
      .createNativeModules(BridgeReactContext(app)).map { it.name }
    assertEquals(
      listOf("MelrebexSmb", "MelrebexStartup", "MelrebexTimeFormat", "MelrebexTvScroll", "MelrebexMediaStore"),
      names,
    )
  }
}
