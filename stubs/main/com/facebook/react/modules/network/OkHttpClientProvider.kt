// Stand-in for React Native's OkHttp client provider (react-android): one shared, real OkHttpClient.
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

object OkHttpClientProvider {
  /**
   * This client uses OkHttp's default timeouts, whereas React Native's provider sets no timeouts
   * and adds a cookie jar.
   */
  private val client by lazy { OkHttpClient() }

  @JvmStatic fun getOkHttpClient(): OkHttpClient = client
}
