/*
 * Lets JavaScript set or reset the navigation bar colour and icon contrast of the current
 * activity. Both methods return silently when no activity is attached, and they change the window
 * on the UI thread. Passing true for useDarkIcons marks the bar as light so its icons are drawn
 * dark. Reset restores the navigationBarColor resource and always uses dark icons.
 */
package com.pritador

import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NavigationBarModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "NavigationBar"
  }

  @ReactMethod
  fun setColor(color: String, useDarkIcons: Boolean) {
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread {
      // An unparseable colour string leaves both the bar colour and the icons unchanged.
      val parsedColor = try {
        Color.parseColor(color)
      } catch (e: IllegalArgumentException) {
        return@runOnUiThread
      }
      activity.window.setNavigationBarColor(parsedColor)

      WindowInsetsControllerCompat(activity.window, activity.window.decorView)
      .setAppearanceLightNavigationBars(useDarkIcons)
    }
  }

  @ReactMethod
  fun resetColor() {
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread {
      val defaultColor = ContextCompat.getColor(activity, R.color.navigationBarColor)
      activity.window.setNavigationBarColor(defaultColor)

      WindowInsetsControllerCompat(activity.window, activity.window.decorView)
      .setAppearanceLightNavigationBars(true)
    }
  }
}
