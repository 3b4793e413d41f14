// Stand-in for React Native's application context (react-android): a ContextWrapper over the
// application that holds the current activity and the created native modules, and delivers what
// modules emit to JavaScript to a listener that the host sets.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.uimanager.UIManagerModule
import java.lang.reflect.Proxy

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null
  /** Receives each call that a module makes on a JavaScript module: its method name and arguments. */
  @Volatile var jsListener: (method: String, args: List<Any?>) -> Unit = { _, _ -> }
  private val modules = mutableListOf<NativeModule>(UIManagerModule(this))

  val nativeModules: List<NativeModule> get() = synchronized(modules) { modules.toList() }

  fun registerModules(created: List<NativeModule>) = synchronized(modules) { modules += created }

  fun <T : NativeModule> getNativeModule(type: Class<T>): T? =
    synchronized(modules) { modules.firstOrNull(type::isInstance)?.let(type::cast) }

  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = type.cast(
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      jsListener(method.name, args?.toList().orEmpty())
      null
    },
  )
}
