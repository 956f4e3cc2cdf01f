package com.melrebex.app

import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.UIManagerHelper
import kotlin.math.roundToInt

// Lets JS glide a view, found by its react tag, to an offset given in dp.
class TvScrollModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = NAME

  @ReactMethod
  fun scrollTo(tag: Int, x: Double, y: Double, ms: Double) {
    // The view lookup and scrolling both run on the UI thread.
    UiThreadUtil.runOnUiThread {
      val view: View = try {
        // A tag that can't be resolved, or throws while resolving, is ignored.
        UIManagerHelper.getUIManagerForReactTag(reactApplicationContext, tag)?.resolveView(tag)
      } catch (t: Throwable) {
        null
      } ?: return@runOnUiThread
      // dp becomes px, e.g. 100 dp at density 2 gives 200 px. ms is truncated, so 125.9 becomes
      // 125.
      TvScroll.glide(
        view,
        PixelUtil.toPixelFromDIP(x).roundToInt(),
        PixelUtil.toPixelFromDIP(y).roundToInt(),
        ms.toLong(),
      )
    }
  }

  companion object {
    const val NAME = "MelrebexTvScroll"
  }
}
