// Stand-in for React Native's bridge (react-android): native modules and what JavaScript calls on
// them. Written from this project's callers; the real bridge needs the device runtime.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

/** Marks a method that JavaScript may call; the host finds these by reflection. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface JavaScriptModule

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null

  override fun invalidate() {}
}
