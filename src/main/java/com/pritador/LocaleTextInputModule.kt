/*
 * Sets the IME hint locale of a native EditText, identified by its React tag, from a tag such as
 * "en-US" sent by JavaScript. The string is split on "-" into a language and an optional country,
 * and it is applied only if the resulting Locale equals one of the JVM's available locales.
 * Otherwise the call is only logged. The view lookup and update run in a UI block queued on the
 * UIManagerModule, then the input method is restarted so the keyboard reads the new hint. Failures
 * are logged and never reported back to JavaScript.
 */
package com.pritador

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerModule
import java.util.Locale

class LocaleTextInputModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "LocaleTextInput"
  }

  @ReactMethod
  fun setLocale(localeString: String, reactTag: Int) {
    try {
      Log.d("LocaleTextInput", "setLocale called with: $localeString and reactTag: $reactTag")

      // Convert the input localeString to a Locale
      val parts = localeString.split("-")
      val language = parts.getOrNull(0) ?: run {
        Log.w("LocaleTextInput", "Invalid locale format: $localeString. Language part missing.")
        return
      }
      // Any parts after the second are ignored.
      val country = parts.getOrNull(1) ?: ""
      val locale =
              if (country.isNotEmpty()) Locale(language, country) else Locale(language)

      // Check if the locale is available
      val availableLocales = Locale.getAvailableLocales()
      var isLocaleSupported = false
      for (availableLocale in availableLocales) {
        if (availableLocale == locale) {
          isLocaleSupported = true
          break
        }
      }

      if (!isLocaleSupported) {
        Log.w("LocaleTextInput", "Locale $localeString is not supported.")
        return
      }

      // Proceed with setting the locale if supported
      val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java)
      // The block runs later on the UI thread; if the UIManagerModule is not found, nothing
      // happens and nothing is logged.
      uiManager?.addUIBlock { nativeViewHierarchyManager ->
        // An unmounted view or a stale tag makes the lookup throw; it is logged as a missing EditText.
        val view = try { nativeViewHierarchyManager.resolveView(reactTag) } catch (_: Exception) { null }
        if (view is EditText) {
          Log.d("LocaleTextInput", "EditText found: ${view.id}")
          // setImeHintLocales requires API 26.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setImeHintLocales(LocaleList(locale))
            Log.d("LocaleTextInput", "IME hint locales set to: $localeString")
          } else {
            Log.w(
                    "LocaleTextInput",
                    "SDK version is below Oreo, IME hint locales setting may not apply."
            )
          }
          val imm =
                  reactApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as
                          InputMethodManager
          // Restarting input makes the current keyboard reread the editor's settings, which now
          // include the hint locales.
          imm.restartInput(view)
        } else {
          Log.e("LocaleTextInput", "EditText is null, locale not set.")
        }
      }
    } catch (e: Exception) {
      Log.e("LocaleTextInput", "Failed setting locale on text input in native module", e)
    }
  }
}
