package com.melrebex.app

import android.content.Context
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Dispatcher

object NetworkClient {
  // Raises OkHttp's per-host concurrency limit so requests to one host don't queue.
  const val MAX_REQUESTS_PER_HOST = 16

  /**
   * The factory applies only to clients built after this call. Clients built earlier keep the
   * default dispatcher.
   */
  fun install(context: Context) {
    OkHttpClientProvider.setOkHttpClientFactory {
      OkHttpClientProvider.createClientBuilder()
        .dispatcher(Dispatcher().apply { maxRequestsPerHost = MAX_REQUESTS_PER_HOST })
        .build()
    }
    // NetworkingModule's client builder gets the disk cache of a context-built client.
    val cache = OkHttpClientProvider.createClientBuilder(context).build().cache
    // Every builder NetworkingModule makes shares this one cache instance.
    NetworkingModule.setCustomClientBuilder { it.cache(cache) }
  }
}
