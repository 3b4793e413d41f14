// Stand-in for React Native's UI manager (react-android): view managers, UI blocks that run on the
// UI thread, and the view hierarchy, where a native view's React tag is its view id.
package com.facebook.react.uimanager

import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

abstract class ViewManager<T : View, C>

fun interface UIBlock {
  fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager)
}

class NativeViewHierarchyManager(private val context: ReactApplicationContext) {
  fun resolveView(tag: Int): View = context.currentActivity?.findViewById(tag)
    ?: throw IllegalViewOperationException("Trying to resolve view with tag $tag which doesn't exist")
}

class IllegalViewOperationException(message: String) : RuntimeException(message)

class UIManagerModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "UIManager"

  fun addUIBlock(block: UIBlock) {
    // Posts each block to the main looper at once, whereas React Native runs UI blocks with the
    // next batch of view updates.
    Handler(Looper.getMainLooper()).post { block.execute(NativeViewHierarchyManager(reactApplicationContext)) }
  }
}
