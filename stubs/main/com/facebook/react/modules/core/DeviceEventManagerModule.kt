// Stand-in for React Native's device event emitter (react-android): the JavaScript module that
// native modules emit events to; ReactApplicationContext.getJSModule hands the calls to the host.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
