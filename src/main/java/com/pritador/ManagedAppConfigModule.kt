/*
 * Returns the app restrictions that a device policy has set for this app to JavaScript as a flat
 * map of strings. With no RestrictionsManager or no restrictions, the map is empty. Each non-null
 * value is stored as its toString form, so nested bundles and arrays become text, and keys with
 * null values are left out.
 */
package com.pritador

import android.content.Context
import android.content.RestrictionsManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ManagedAppConfigModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "ManagedAppConfig"

  @ReactMethod
  fun getConfig(promise: Promise) {
    val manager = reactApplicationContext.getSystemService(Context.RESTRICTIONS_SERVICE) as? RestrictionsManager
    val restrictions = manager?.applicationRestrictions
    val result = Arguments.createMap()
    if (restrictions == null) {
      promise.resolve(result)
      return
    }

    for (key in restrictions.keySet()) {
      val value = restrictions.get(key)
      if (value != null) {
        result.putString(key, value.toString())
      }
    }
    promise.resolve(result)
  }
}
